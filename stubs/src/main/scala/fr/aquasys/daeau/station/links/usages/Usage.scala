// Stand-in for the maker's library fr.aquasys (not available): the water usages of a station over time
// (stations_usages).
package fr.aquasys.daeau.station.links.usages

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Singleton
import org.joda.time.DateTime

case class Usage(idStation: Int, startDate: Option[DateTime], endDate: Option[DateTime], usageCode: Option[Int], comment: Option[String])

@ImplementedBy(classOf[AnormStationUsageDao])
trait StationUsageDao {
  /** Replaces the station's usages by these ones. */
  def setUsagesWC(stationType: String, idStation: Int, usages: Seq[Usage])(implicit c: Connection): Int
}

@Singleton
class AnormStationUsageDao extends StationUsageDao {
  override def setUsagesWC(stationType: String, idStation: Int, usages: Seq[Usage])(implicit c: Connection): Int = {
    SQL"DELETE FROM stations_usages WHERE typestation = $stationType AND codestation = $idStation".executeUpdate()
    usages.map(u => SQL"""INSERT INTO stations_usages (typestation, codestation, datedebut, datefin, codeusage, commentaire)
                          VALUES ($stationType, $idStation, ${u.startDate.map(_.toDate)}, ${u.endDate.map(_.toDate)},
                            ${u.usageCode}, ${u.comment})""".executeUpdate()).sum
  }
}
