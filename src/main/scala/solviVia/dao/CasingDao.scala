/*
 * Casing persistence contract per installation, bound by Guice to the Anorm implementation when no
 * other binding exists.
 */
package solviVia.dao

import java.sql.Connection

import com.google.inject.ImplementedBy
import solviVia.anorms.AnormCasingDao
import solviVia.model._

@ImplementedBy(classOf[AnormCasingDao])
trait CasingDao {

  def updateAll(installationId: Int, casings: Seq[Casing]): Int
  def deleteAllWithConnection(installationId: Int)(implicit c: Connection): Int

}
