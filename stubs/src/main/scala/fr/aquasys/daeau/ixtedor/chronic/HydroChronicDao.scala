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
    database.withConnection(implicit c => ChronicMeasure.read("chroniques_hydro", "codestation", "NULL::double precision", stationId, typeId, onlyValid, excludedExecutions))
}
