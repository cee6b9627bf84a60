/*
 * Persistence contract for an installation's cartography data; Guice binds it to the Anorm
 * implementation unless another binding is given.
 */
package solviVia.dao

import java.sql.Connection

import com.google.inject.ImplementedBy
import solviVia.anorms.AnormCartographyDataDao
import solviVia.model.CartographyData

@ImplementedBy(classOf[AnormCartographyDataDao])
trait CartographyDataDao {

  def updateAll(installationId: Int, cartographyDatas: Seq[CartographyData]): Int
  def deleteAllWithConnection(installationId: Int)(implicit c: Connection): Int

}
