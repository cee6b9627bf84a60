// Stand-in for the maker's library fr.aquasys (not available): the thresholds of the stations (seuils_stations).
package fr.aquasys.daeau.station.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.station.threshold.StationThreshold
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@ImplementedBy(classOf[AnormStationThresholdDao])
trait StationThresholdDao {
  def get(stationId: String, stationType: String): Seq[StationThreshold]

  /** Replaces the station's thresholds of that data type by these ones; the number written. */
  def updateWithDataType(stationId: String, stationType: String, dataType: Int, thresholds: Seq[StationThreshold]): Int
}

@Singleton
class AnormStationThresholdDao @Inject()(database: Database) extends StationThresholdDao {
  override def get(stationId: String, stationType: String): Seq[StationThreshold] = database.withConnection { implicit c =>
    SQL"""SELECT nom, valeur, typedonnee, depassement, statut, unite FROM seuils_stations
          WHERE typestation = $stationType AND codestation = $stationId ORDER BY id""".as(StationThreshold.parser.*)
  }

  override def updateWithDataType(stationId: String, stationType: String, dataType: Int, thresholds: Seq[StationThreshold]): Int =
    database.withTransaction { implicit c =>
      SQL"""DELETE FROM seuils_stations WHERE typestation = $stationType AND codestation = $stationId
            AND typedonnee = ${dataType.toString}""".executeUpdate()
      thresholds.map { t =>
        SQL"""INSERT INTO seuils_stations (typestation, codestation, nom, valeur, typedonnee, depassement, statut, unite)
              VALUES ($stationType, $stationId, ${t.name}, ${t.value}, ${dataType.toString}, ${t.isOverrunThreshold}, ${t.status},
                ${t.unit})""".executeUpdate()
      }.sum
    }
}
