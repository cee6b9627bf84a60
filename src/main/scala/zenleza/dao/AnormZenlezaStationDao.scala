/*
 * Finds pluviometers and hydrometric stations by their code, and creates or updates pluviometers,
 * through the injected database.
 */
package zenleza.dao

import javax.inject.Inject

import anorm._
import org.joda.time.DateTime
import play.api.db.Database
import zenleza.domain.ZenlezaStationInput
import zenleza.model.{HydrometerZenleza, PluviometerZenleza}

class AnormZenlezaStationDao @Inject()(database: Database) extends ZenlezaStationDao {

  override def getZenlezaStation(code: String): Option[PluviometerZenleza] = database.withConnection { implicit c =>
    // singleOpt returns None when no row has this identifier and fails when several do.
    SQL"select codepluviometre, identifiant from pluviometres where identifiant = $code".as(PluviometerZenleza.parser.singleOpt)
  }

  /**
   * Runs a separate lookup on stations_hydro by codehydro and returns its station number.
   */
  override def getZenlezaStationHydro(code: String): Option[HydrometerZenleza] = database.withConnection { implicit c =>
    SQL"select codestation, codehydro from stations_hydro where codehydro = $code".as(HydrometerZenleza.parser.singleOpt)
  }

  /**
   * The exclusive lock is held until this transaction ends. Concurrent creations and all other
   * writes on pluviometres wait, while plain selects still run, so max plus one stays unique.
   */
  override def createZenlezaStation(station: ZenlezaStationInput, user: Option[String]): Int = database.withTransaction { implicit c =>
    // next pluviometer id: highest existing one plus one
    SQL"lock table pluviometres in exclusive mode".execute()
    val id = SQL"select coalesce(max(codepluviometre), 0) + 1 from pluviometres".as(SqlParser.scalar[Int].single)
    SQL"""insert into pluviometres (codepluviometre, identifiant, nom, x, y, altitude, datecreation, loginmaj, datemaj)
          values ($id, ${station.code}, ${station.name}, ${station.xCoordinate}, ${station.yCoordinate}, ${station.altitude},
          ${new DateTime().toDate}, $user, ${new DateTime().toDate})""".executeUpdate()
    // Returns the new id. If the insert throws, withTransaction rolls back, which also releases
    // the lock.
    id
  }

  /**
   * Returns the number of updated rows, which is 0 for an unknown id, and leaves datecreation
   * unchanged.
   */
  override def updateZenlezaStation(id: Int, station: ZenlezaStationInput, user: Option[String]): Int = database.withConnection { implicit c =>
    SQL"""update pluviometres set identifiant = ${station.code}, nom = ${station.name}, x = ${station.xCoordinate},
          y = ${station.yCoordinate}, altitude = ${station.altitude}, loginmaj = $user, datemaj = ${new DateTime().toDate}
          where codepluviometre = $id""".executeUpdate()
  }
}
