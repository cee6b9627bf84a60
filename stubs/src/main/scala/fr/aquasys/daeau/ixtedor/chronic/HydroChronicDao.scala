// Stand-in for the maker's library fr.aquasys (not available): reading the hydrometric chronicles (chroniques_hydro).
package fr.aquasys.daeau.ixtedor.chronic

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.station.model.ChronicMeasure
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

/** The last measure of a station for a data type. */
case class HydroChronicMeasure(stationId: Int, typeId: Int, date: DateTime, value: Option[Double])

object HydroChronicMeasure {
  val parser: RowParser[HydroChronicMeasure] = Macro.parser[HydroChronicMeasure]("codestation", "typeid", "datemesure", "valeurmesure")
}

@ImplementedBy(classOf[AnormHydroChronicDao])
trait HydroChronicDao {
  /** The last measure of each of these stations for each of these types. */
  def getLastMeasures(stationIds: Seq[Int], typeIds: Seq[Int]): Seq[HydroChronicMeasure]

  /** A station's measures of this type by date, validated ones only if onlyValid, without those written by the
   * excluded job executions. */
  def getMeasures(stationId: Int, typeId: Int, onlyValid: Boolean, excludedExecutions: Seq[Long]): Seq[ChronicMeasure]
}

@Singleton
class AnormHydroChronicDao @Inject()(database: Database) extends HydroChronicDao {
  override def getLastMeasures(stationIds: Seq[Int], typeIds: Seq[Int]): Seq[HydroChronicMeasure] = database.withConnection { implicit c =>
    SQL"""SELECT DISTINCT ON (codestation, typeid) codestation, typeid, datemesure, valeurmesure FROM chroniques_hydro
          WHERE codestation IN ($stationIds) AND typeid IN ($typeIds)
          ORDER BY codestation, typeid, datemesure DESC""".as(HydroChronicMeasure.parser.*)
  }

  override def getMeasures(stationId: Int, typeId: Int, onlyValid: Boolean, excludedExecutions: Seq[Long]): Seq[ChronicMeasure] =
    database.withConnection { implicit c =>
      val valid = if (onlyValid) "AND statutmesure IS NOT NULL AND statutmesure <> 1" else ""
      val excluded = if (excludedExecutions.isEmpty) "" else "AND (jobexecutionid IS NULL OR jobexecutionid NOT IN ({excluded}))"
      SQL(s"""SELECT codestation, typeid, datemesure, coalesce(valeurmesurecorrigee, valeurmesure), NULL::double precision, statutmesure,
              qualificationmesure FROM chroniques_hydro WHERE codestation = {id} AND typeid = {typeId} $valid $excluded ORDER BY datemesure""")
        .on("id" -> stationId, "typeId" -> typeId, "excluded" -> excludedExecutions)
        .as(ChronicMeasure.parser.*)
    }
}
