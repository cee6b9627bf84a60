// Stand-in for the maker's library fr.aquasys (not available): the pluviometers (pluviometres).
package fr.aquasys.daeau.pluviometry.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.station.model.StationCode
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@ImplementedBy(classOf[AnormPluviometerDao])
trait PluviometerDao {
  def getCodes(): Seq[StationCode]
}

@Singleton
class AnormPluviometerDao @Inject()(database: Database) extends PluviometerDao {
  override def getCodes(): Seq[StationCode] = database.withConnection { implicit c =>
    SQL"SELECT codepluviometre, identifiant, nom FROM pluviometres WHERE identifiant IS NOT NULL ORDER BY codepluviometre"
      .as(StationCode.parser.*)
  }
}
