// Stand-in for the maker's library fr.aquasys (not available): the altimetry systems of a station
// (systemes_altimetriques).
package fr.aquasys.daeau.station.links.altimetrySystem

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

case class AltimetrySystem(idStation: Int, natureCode: Option[Int], startDate: Option[DateTime], endDate: Option[DateTime],
                           altitude: Option[Double], altimetricSystem: Option[Int], productionMode: Option[Int],
                           comment: Option[String])

object AltimetrySystem {
  val parser: RowParser[AltimetrySystem] = Macro.parser[AltimetrySystem]("codestation", "nature", "datedebut", "datefin",
    "altitude", "systemealtimetrique", "modeobtention", "commentaire")
}

@ImplementedBy(classOf[AnormStationAltimetrySystemDao])
trait StationAltimetrySystemDao {
  def getAltimetrySystems(stationType: String, idStation: Int): Seq[AltimetrySystem]

  /** Replaces the station's altimetry systems by these ones. */
  def setAltimetrySystemsWC(stationType: String, idStation: Int, systems: Seq[AltimetrySystem])(implicit c: Connection): Int
}

@Singleton
class AnormStationAltimetrySystemDao @Inject()(database: Database) extends StationAltimetrySystemDao {
  override def getAltimetrySystems(stationType: String, idStation: Int): Seq[AltimetrySystem] = database.withConnection { implicit c =>
    SQL"""SELECT codestation, nature, datedebut, datefin, altitude, systemealtimetrique, modeobtention, commentaire
          FROM systemes_altimetriques WHERE typestation = $stationType AND codestation = $idStation ORDER BY datedebut"""
      .as(AltimetrySystem.parser.*)
  }

  override def setAltimetrySystemsWC(stationType: String, idStation: Int, systems: Seq[AltimetrySystem])(implicit c: Connection): Int = {
    SQL"DELETE FROM systemes_altimetriques WHERE typestation = $stationType AND codestation = $idStation".executeUpdate()
    systems.map { s =>
      SQL"""INSERT INTO systemes_altimetriques (typestation, codestation, nature, datedebut, datefin, altitude,
              systemealtimetrique, modeobtention, commentaire)
            VALUES ($stationType, $idStation, ${s.natureCode}, ${s.startDate.map(_.toDate)}, ${s.endDate.map(_.toDate)},
              ${s.altitude}, ${s.altimetricSystem}, ${s.productionMode}, ${s.comment})""".executeUpdate()
    }.sum
  }
}
