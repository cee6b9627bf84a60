/*
 * Stores an installation's casing rows in tubages_forages through Anorm and a Play Database.
 * updateAll replaces the installation's whole set in one transaction: it deletes the old rows,
 * then inserts each casing, and both steps share the implicit connection.
 */
package solviVia.anorms

import java.sql.Connection
import javax.inject.Inject

import anorm._
import solviVia.dao.CasingDao
import solviVia.model.Casing
import play.api.db.Database

class AnormCasingDao @Inject()(database: Database) extends CasingDao {

  /**
   * Only inserted rows are counted: three casings give 3, and an empty Seq clears the installation
   * and returns 0. If any insert throws, the transaction also rolls back the delete.
   */
  override def updateAll(installationId: Int, casings: Seq[Casing]): Int = database.withTransaction { implicit c =>
    deleteAllWithConnection(installationId)
    casings.map(insert).sum
  }

  private def insert(casing: Casing)(implicit c: Connection) =
    SQL"""INSERT INTO tubages_forages (codeinstallation, ordre, profondeurdebut, profondeurfin, codeaquifere,
            toitaquifere, fondaquifere, diametretubageinterne, diametretubageexterne, crepine, codematerieau, cimentation, numcolonne)
        VALUES (
           ${casing.installationId},
           ${casing.order},
           ${casing.startDepth},
           ${casing.endDepth},
           ${casing.aquiferCode},
           ${casing.aquiferRoof},
           ${casing.aquiferFloor},
           ${casing.internalCasingDiameter},
           ${casing.externalCasingDiameter},
           ${casing.strainers},
           ${casing.materialCode},
           ${casing.cementing},
           ${casing.column}
        )""".executeUpdate()

  /**
   * This uses the caller's connection, so the delete joins the caller's transaction. It returns
   * the number of deleted rows.
   */
  override def deleteAllWithConnection(installationId: Int)(implicit c: Connection) =
    SQL"""DELETE FROM tubages_forages WHERE codeinstallation = $installationId""".executeUpdate()

}
