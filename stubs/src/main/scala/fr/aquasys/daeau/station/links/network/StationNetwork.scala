// Stand-in for the maker's library fr.aquasys (not available): the networks a station belongs to (the project's
// lien_qualito_reseaux and lien_piezo_reseaux).
package fr.aquasys.daeau.station.links.network

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.utils.StationTypeUtil
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

/**
 * Lists one network's stations from the quality link table when the type is QUALITY, or else from
 * the piezometry one, ordered by station.
 */
case class StationNetwork(idStation: Int, idNetwork: Option[Int], startDate: Option[DateTime], endDate: Option[DateTime])

@ImplementedBy(classOf[AnormStationNetworkDao])
trait StationNetworkDao {
  /** The station links of one network. */
  def getStations(stationType: String, idNetwork: Int): Seq[StationNetwork]
}

@Singleton
class AnormStationNetworkDao @Inject()(database: Database) extends StationNetworkDao {
  override def getStations(stationType: String, idNetwork: Int): Seq[StationNetwork] = database.withConnection { implicit c =>
    val (table, station) = if (stationType == StationTypeUtil.QUALITY) ("lien_qualito_reseaux", "codequalitometre")
    else ("lien_piezo_reseaux", "codepiezometre")
    SQL(s"SELECT $station, codereseau, datedebut, datefin FROM $table WHERE codereseau = {network} ORDER BY $station")
      .on("network" -> idNetwork)
      .as((get[Double](1) ~ get[Option[Int]](2) ~ get[Option[DateTime]](3) ~ get[Option[DateTime]](4)).map {
        case s ~ n ~ start ~ end => StationNetwork(s.toInt, n, start, end)
      }.*)
  }
}
