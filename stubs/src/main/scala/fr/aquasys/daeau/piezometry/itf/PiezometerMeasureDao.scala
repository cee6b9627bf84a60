// Stand-in for the maker's library fr.aquasys (not available): the piezometers' measures (chroniques_brutes).
package fr.aquasys.daeau.piezometry.itf

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.station.model.ChronicMeasure
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormPiezometerMeasureDao])
trait PiezometerMeasureDao {
  /** The last measure date of each station that has measures of this type; onlyValid: validated measures only
   * (a status other than raw data). */
  def getLastDates(stationIds: Seq[Int], typeId: Int, onlyValid: Option[Boolean] = None): Seq[(Int, DateTime)]

  /** A station's measures of this type by date (NGF: the level), validated ones only if onlyValid, without those
   * written by the excluded job executions. */
  def getMeasures(stationId: Int, typeId: Int, onlyValid: Boolean, excludedExecutions: Seq[Long]): Seq[ChronicMeasure]
}

@Singleton
class AnormPiezometerMeasureDao @Inject()(database: Database) extends PiezometerMeasureDao {
  override def getLastDates(stationIds: Seq[Int], typeId: Int, onlyValid: Option[Boolean] = None): Seq[(Int, DateTime)] =
    if (stationIds.isEmpty) Nil else database.withConnection { implicit c =>
      val valid = if (onlyValid.contains(true)) "AND statutmesure IS NOT NULL AND statutmesure <> 1" else ""
      SQL(s"""SELECT codepiezometre, max(datemesure) FROM chroniques_brutes
              WHERE codepiezometre IN ({ids}) AND typeid = {typeId} $valid GROUP BY codepiezometre ORDER BY codepiezometre""")
        .on("ids" -> stationIds, "typeId" -> typeId)
        .as((int(1) ~ get[DateTime](2)).map { case id ~ date => (id, date) }.*)
    }

  override def getMeasures(stationId: Int, typeId: Int, onlyValid: Boolean, excludedExecutions: Seq[Long]): Seq[ChronicMeasure] =
    database.withConnection(implicit c => ChronicMeasure.read("chroniques_brutes", "codepiezometre", "coalesce(valeurngfcorrigee, valeurngf)", stationId, typeId, onlyValid, excludedExecutions))
}
