// Stand-in for the maker's library fr.aquasys (not available): the hydrometric stations (stations_hydro).
package fr.aquasys.daeau.ixtedor.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.station.model.StationCode
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@ImplementedBy(classOf[AnormHydrologicalStationDao])
trait HydrologicalStationDao {
  def getCodes(): Seq[StationCode]
}

@Singleton
class AnormHydrologicalStationDao @Inject()(database: Database) extends HydrologicalStationDao {
  override def getCodes(): Seq[StationCode] = database.withConnection { implicit c =>
    SQL"SELECT codestation::integer, codehydro, nom FROM stations_hydro WHERE codehydro IS NOT NULL ORDER BY codestation"
      .as(StationCode.parser.*)
  }
}
