// Stand-in for the maker's library fr.aquasys (not available): the measures computed or forecast for the stations
// (mesures_calculees), by model (-1: none).
package fr.aquasys.daeau.iaeau.dao

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.iaeau.model.CalculatedMeasure
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormCalculatedMeasureDao])
trait CalculatedMeasureDao {
  /** Replaces the station's measures of that model at these measures' types and dates by them; the number written. */
  def setMeasures(idStation: Int, idModel: Int, stationType: String, measures: Seq[CalculatedMeasure]): Int
}

@Singleton
class AnormCalculatedMeasureDao @Inject()(database: Database) extends CalculatedMeasureDao {
  override def setMeasures(idStation: Int, idModel: Int, stationType: String, measures: Seq[CalculatedMeasure]): Int =
    database.withTransaction { implicit c =>
      measures.map { m =>
        SQL"""DELETE FROM mesures_calculees WHERE typestation = $stationType AND codestation = $idStation AND idmodele = $idModel
              AND typeid = ${m.typeId} AND datemesure = ${m.date.toDate}""".executeUpdate()
        SQL"""INSERT INTO mesures_calculees (typestation, codestation, idmodele, typeid, datemesure, valeur, datemaj)
              VALUES ($stationType, $idStation, $idModel, ${m.typeId}, ${m.date.toDate}, ${m.value}, ${new DateTime().toDate})"""
          .executeUpdate()
      }.sum
    }
}
