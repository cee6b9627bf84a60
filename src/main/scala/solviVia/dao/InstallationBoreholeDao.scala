/*
 * Borehole persistence contract, bound by Guice to its Anorm implementation by default.
 */
package solviVia.dao

import java.sql.Connection

import com.google.inject.ImplementedBy
import solviVia.anorms.AnormInstallationBoreholeDao
import solviVia.model._

@ImplementedBy(classOf[AnormInstallationBoreholeDao])
trait InstallationBoreholeDao {

  def insert(borehole: InstallationBorehole): Int
  /**
   * Uses the caller's implicit connection, so the insert can share a transaction with other
   * writes.
   */
  def insertWithConnection(borehole: InstallationBorehole)(implicit c: Connection): Int
  def update(borehole: InstallationBorehole): Int
  def updateWithConnection(borehole: InstallationBorehole)(implicit c: Connection): Int

  def getAllBoreholeAquifers(): Seq[InstallationBoreholeAquifer]
}
