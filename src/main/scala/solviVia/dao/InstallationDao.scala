/*
 * Installation lookup and write contract, bound by Guice to its Anorm implementation by default.
 */
package solviVia.dao

import java.sql.Connection

import com.google.inject.ImplementedBy
import solviVia.anorms.AnormInstallationDao
import solviVia.model.{Installation, InstallationInput, InstallationJobIdOutput}

@ImplementedBy(classOf[AnormInstallationDao])
trait InstallationDao {
  def get(code: String): Option[Installation]
  def getAllJobIds(): Seq[InstallationJobIdOutput]
  def getAll(codes: Seq[String]): Seq[Installation]

  def insert(installation: InstallationInput): (Int, Int)
  def update(installation: Installation): Int
  /**
   * Runs on the caller's implicit connection, so it can join an outer transaction.
   */
  def updateWithConnection(installation: Installation)(implicit c: Connection): Int
}
