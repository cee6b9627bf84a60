// Stand-in for the maker's library fr.aquasys (not available): reading the pluviometers' chronicles (chroniques_pluvio).
package fr.aquasys.daeau.pluviometry.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.pluviometry.model.PluvioChronicMeasure
import fr.aquasys.daeau.station.model.ChronicMeasure
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@ImplementedBy(classOf[AnormPluvioChronicDao])
trait PluvioChronicDao {
  /** The last measure of each of these pluviometers for each of these types. */
  def getLastMeasure(stationIds: Seq[Int], typeIds: Seq[Int]): Seq[PluvioChronicMeasure]

  /** A station's measures of this type by date, validated ones only if onlyValid, without those written by the
   * excluded job executions. */
  def getMeasures(stationId: Int, typeId: Int, onlyValid: Boolean, excludedExecutions: Seq[Long]): Seq[ChronicMeasure]
}

@Singleton
class AnormPluvioChronicDao @Inject()(database: Database) extends PluvioChronicDao {
  override def getLastMeasure(stationIds: Seq[Int], typeIds: Seq[Int]): Seq[PluvioChronicMeasure] = database.withConnection { implicit c =>
    SQL"""SELECT DISTINCT ON (codepluviometre, typeid) codepluviometre, typeid, datemesure, valeurmesure FROM chroniques_pluvio
          WHERE codepluviometre IN ($stationIds) AND typeid IN ($typeIds)
          ORDER BY codepluviometre, typeid, datemesure DESC""".as(PluvioChronicMeasure.parser.*)
  }

  override def getMeasures(stationId: Int, typeId: Int, onlyValid: Boolean, excludedExecutions: Seq[Long]): Seq[ChronicMeasure] =
    database.withConnection { implicit c =>
      val valid = if (onlyValid) "AND statutmesure IS NOT NULL AND statutmesure <> 1" else ""
      val excluded = if (excludedExecutions.isEmpty) "" else "AND (jobexecutionid IS NULL OR jobexecutionid NOT IN ({excluded}))"
      SQL(s"""SELECT codepluviometre, typeid, datemesure, coalesce(valeurmesurecorrigee, valeurmesure), NULL::double precision, statutmesure,
              qualificationmesure FROM chroniques_pluvio WHERE codepluviometre = {id} AND typeid = {typeId} $valid $excluded ORDER BY datemesure""")
        .on("id" -> stationId, "typeId" -> typeId, "excluded" -> excludedExecutions)
        .as(ChronicMeasure.parser.*)
    }
}
