/*
 * Finds, creates and updates rows of the pluviometres table by their identifier.
 */
package synop.dao

import javax.inject.Inject

import anorm._
import org.joda.time.DateTime
import play.api.db.Database
import synop.domain.SynopStationInput
import synop.model.Pluviometer

class AnormSynopStationDao @Inject()(database: Database) extends SynopStationDao {

  override def getSynopStation(code: String): Option[Pluviometer] = database.withConnection { implicit c =>
    // singleOpt returns None when no pluviometer has this identifier and fails when several do.
    SQL"select codepluviometre, identifiant from pluviometres where identifiant = $code".as(Pluviometer.parser.singleOpt)
  }

  override def createSynopStation(station: SynopStationInput, user: Option[String]): Int = database.withTransaction { implicit c =>
    // This lock mode conflicts with itself, so concurrent creations wait for each other until
    // commit and cannot read the same max. Plain reads still go through.
    SQL"lock table pluviometres in share row exclusive mode".execute()
    // next pluviometer id: highest existing one plus one
    val id = SQL"select coalesce(max(codepluviometre), 0) + 1 from pluviometres".as(SqlParser.scalar[Int].single)
    // The creation and update dates come from two separate DateTime calls, so they can differ by a
    // few milliseconds.
    SQL"""insert into pluviometres (codepluviometre, identifiant, nom, x, y, altitude, datecreation, loginmaj, datemaj)
          values ($id, ${station.code}, ${station.name}, ${station.xCoordinate}, ${station.yCoordinate}, ${station.altitude},
          ${new DateTime().toDate}, $user, ${new DateTime().toDate})""".executeUpdate()
    id
  }

  /**
   * Returns the number of updated rows, which is 0 for an unknown id. datecreation is left
   * unchanged.
   */
  override def updateSynopStation(id: Int, station: SynopStationInput, user: Option[String]): Int = database.withConnection { implicit c =>
    SQL"""update pluviometres set identifiant = ${station.code}, nom = ${station.name}, x = ${station.xCoordinate},
          y = ${station.yCoordinate}, altitude = ${station.altitude}, loginmaj = $user, datemaj = ${new DateTime().toDate}
          where codepluviometre = $id""".executeUpdate()
  }
}
