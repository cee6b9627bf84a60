// Stand-in for the maker's library fr.aquasys (not available): the water bodies a station belongs to
// (stations_masses_eau).
package fr.aquasys.daeau.station.links.watermass

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Singleton
import org.joda.time.DateTime

/**
 * Replaces a station's water bodies on the caller's connection by deleting, then inserting each
 * under the given idStation rather than each link's own.
 */
case class StationWatermass(idStation: Double, watermassCode: String, comment: Option[String], startDate: Option[DateTime],
                            endDate: Option[DateTime])

@ImplementedBy(classOf[AnormStationWatermassDao])
trait StationWatermassDao {
  /** Replaces the station's water bodies by these ones. */
  def setWatermassesWC(stationType: String, idStation: Int, links: Seq[StationWatermass])(implicit c: Connection): Int
}

@Singleton
class AnormStationWatermassDao extends StationWatermassDao {
  override def setWatermassesWC(stationType: String, idStation: Int, links: Seq[StationWatermass])(implicit c: Connection): Int = {
    SQL"DELETE FROM stations_masses_eau WHERE typestation = $stationType AND codestation = $idStation".executeUpdate()
    links.map(l => SQL"""INSERT INTO stations_masses_eau (typestation, codestation, codemasseeau, commentaire, datedebut, datefin)
                         VALUES ($stationType, $idStation, ${l.watermassCode}, ${l.comment}, ${l.startDate.map(_.toDate)},
                           ${l.endDate.map(_.toDate)})""".executeUpdate()).sum
  }
}
