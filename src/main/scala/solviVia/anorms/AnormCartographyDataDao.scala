/*
 * Replaces the map and parcel links of one installation in table lien_installations_info_geo.
 * updateAll deletes every existing row for that installation, then inserts each given row, all
 * inside one transaction.
 */
package solviVia.anorms

import javax.inject.Inject

import solviVia.dao.CartographyDataDao
import solviVia.model.CartographyData
import play.api.db.Database

import anorm._

class AnormCartographyDataDao  @Inject() (database: Database) extends CartographyDataDao {

  override def updateAll(installationId: Int, cartographyDatas: Seq[CartographyData]): Int = {
    // The delete and inserts share one transaction, so an exception from any insert rolls back the
    // delete too.
    database.withTransaction { implicit c =>
      deleteAllWithConnection(installationId)

      // Returns the summed insert counts, e.g. three rows give 3. The delete's count is excluded,
      // so an empty list clears the rows and returns 0.
      cartographyDatas.map { cd => insert(cd) }.sum
    }
  }

  private def insert(cartographyData: CartographyData)(implicit c: java.sql.Connection): Int = {
    SQL"""INSERT INTO lien_installations_info_geo (codeinstallation, carteign, cartegeologique, parcelle, section)
        VALUES (
           ${cartographyData.installationId},
           ${cartographyData.ignMap},
           ${cartographyData.geologicalMap},
           ${cartographyData.parcel},
           ${cartographyData.section}
        )""".executeUpdate()
  }

  /**
   * Takes the caller's connection so it runs inside the caller's transaction, as updateAll relies
   * on.
   */
  override def deleteAllWithConnection(installationId: Int)(implicit c: java.sql.Connection): Int = {
    SQL"""DELETE FROM lien_installations_info_geo WHERE codeinstallation = $installationId""".executeUpdate()
  }

}
