// Stand-in for the maker's library fr.aquasys (not available): the temporal references of a station
// (stations_ref_temporelles).
package fr.aquasys.daeau.station.links.tempRef

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Singleton
import org.joda.time.DateTime

/**
 * Replaces a station's temporal references on the caller's connection by deleting its rows, then
 * inserting each; it returns the number of inserted rows only.
 */
case class StationTempRef(idStation: Int, startDate: Option[DateTime], endDate: Option[DateTime], tempRefCode: Option[Long],
                          comment: Option[String])

@ImplementedBy(classOf[AnormStationTempRefDao])
trait StationTempRefDao {
  /** Replaces the station's temporal references by these ones. */
  def setTempRefsWC(stationType: String, idStation: Int, refs: Seq[StationTempRef])(implicit c: Connection): Int
}

@Singleton
class AnormStationTempRefDao extends StationTempRefDao {
  override def setTempRefsWC(stationType: String, idStation: Int, refs: Seq[StationTempRef])(implicit c: Connection): Int = {
    SQL"DELETE FROM stations_ref_temporelles WHERE typestation = $stationType AND codestation = $idStation".executeUpdate()
    refs.map(r => SQL"""INSERT INTO stations_ref_temporelles (typestation, codestation, datedebut, datefin, coderef, commentaire)
                        VALUES ($stationType, $idStation, ${r.startDate.map(_.toDate)}, ${r.endDate.map(_.toDate)},
                          ${r.tempRefCode}, ${r.comment})""".executeUpdate()).sum
  }
}
