// Stand-in for the maker's library fr.aquasys (not available): the hydrogeological entities a station belongs to
// (stations_entites_hydro; the entities themselves are the project's entites_hydrogeologiques).
package fr.aquasys.daeau.station.links.hydroEntity

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Singleton
import org.joda.time.DateTime

/**
 * Replaces a station's hydrogeological entities on the caller's connection by deleting, then
 * inserting. The entity code written is idHydroEntity, or else idEntiteHydro, and id is never
 * written.
 */
case class StationHydroEntity(idStation: Int, id: Option[Int] = None, begin: Option[DateTime] = None, end: Option[DateTime] = None,
                              quality: Option[Int] = None, mapAttributionContributorId: Option[Int] = None,
                              comment: Option[String] = None, idHydroEntity: Option[Int] = None, idEntiteHydro: Option[Int] = None)

@ImplementedBy(classOf[AnormStationHydroEntityDao])
trait StationHydroEntityDao {
  /** Replaces the station's hydrogeological entities by these ones. */
  def setHydroEntitiesWC(stationType: String, idStation: Int, entities: Seq[StationHydroEntity])(implicit c: Connection): Int
}

@Singleton
class AnormStationHydroEntityDao extends StationHydroEntityDao {
  override def setHydroEntitiesWC(stationType: String, idStation: Int, entities: Seq[StationHydroEntity])(implicit c: Connection): Int = {
    SQL"DELETE FROM stations_entites_hydro WHERE typestation = $stationType AND codestation = $idStation".executeUpdate()
    entities.map(e => SQL"""INSERT INTO stations_entites_hydro (typestation, codestation, codeentitehydro, datedebut, datefin,
                              qualite, codeintervenant, commentaire)
                            VALUES ($stationType, $idStation, ${e.idHydroEntity.orElse(e.idEntiteHydro)}, ${e.begin.map(_.toDate)},
                              ${e.end.map(_.toDate)}, ${e.quality}, ${e.mapAttributionContributorId}, ${e.comment})""".executeUpdate()).sum
  }
}
