// Stand-in for the maker's library fr.aquasys (not available): the functions (uses) of a station over time
// (stations_fonctions).
package fr.aquasys.daeau.station.links.functions

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Singleton
import org.joda.time.DateTime

/**
 * Replaces a station's functions on the caller's connection by deleting its rows, then inserting
 * each one; it returns the number of inserted rows only.
 */
case class StationFunction(idStation: Int, startDate: Option[DateTime], endDate: Option[DateTime], functionCode: Option[Double],
                           comment: Option[String])

@ImplementedBy(classOf[AnormStationFunctionDao])
trait StationFunctionDao {
  /** Replaces the station's functions by these ones. */
  def setFunctionsWC(stationType: String, idStation: Int, functions: Seq[StationFunction])(implicit c: Connection): Int
}

@Singleton
class AnormStationFunctionDao extends StationFunctionDao {
  override def setFunctionsWC(stationType: String, idStation: Int, functions: Seq[StationFunction])(implicit c: Connection): Int = {
    SQL"DELETE FROM stations_fonctions WHERE typestation = $stationType AND codestation = $idStation".executeUpdate()
    functions.map(f => SQL"""INSERT INTO stations_fonctions (typestation, codestation, datedebut, datefin, codefonction, commentaire)
                             VALUES ($stationType, $idStation, ${f.startDate.map(_.toDate)}, ${f.endDate.map(_.toDate)},
                               ${f.functionCode}, ${f.comment})""".executeUpdate()).sum
  }
}
