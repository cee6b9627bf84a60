// Stand-in for the maker's library fr.aquasys (not available): the geographic data of a station (IGN map,
// geological map, cadastral section and parcel); for installations, table lien_installations_info_geo.
package fr.aquasys.daeau.station.links.geo

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.utils.StationTypeUtil
import javax.inject.{Inject, Singleton}
import play.api.db.Database

case class GeoData(idStation: Int, ignMap: Option[String], geologicalMap: Option[String], section: Option[String],
                   parcel: Option[String])

@ImplementedBy(classOf[AnormStationGeoDataDao])
trait StationGeoDataDao {
  /** Replaces the station's geographic data. */
  def setGeoData(stationType: String, idStation: Int, data: Seq[GeoData]): Int
}

@Singleton
class AnormStationGeoDataDao @Inject()(database: Database) extends StationGeoDataDao {
  override def setGeoData(stationType: String, idStation: Int, data: Seq[GeoData]): Int = stationType match {
    case StationTypeUtil.INSTALLATION => database.withTransaction { implicit c =>
      SQL"DELETE FROM lien_installations_info_geo WHERE codeinstallation = $idStation".executeUpdate()
      data.map(d =>
        SQL"""INSERT INTO lien_installations_info_geo (codeinstallation, carteign, cartegeologique, parcelle, section)
              VALUES ($idStation, ${d.ignMap}, ${d.geologicalMap}, ${d.parcel}, ${d.section})""".executeUpdate()
      ).sum
    }
    case other => throw new IllegalArgumentException(s"No geographic data for the station type $other")
  }
}
