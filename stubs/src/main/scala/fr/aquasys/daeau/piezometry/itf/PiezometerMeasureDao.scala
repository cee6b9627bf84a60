// Stand-in for the maker's library fr.aquasys (not available): the piezometers' measures (chroniques_brutes).
package fr.aquasys.daeau.piezometry.itf

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormPiezometerMeasureDao])
trait PiezometerMeasureDao {
  /** The date of the last measure of each station (of that type, any type for -1; only validated ones if asked). */
  def getLastDates(stationIds: Seq[Int], typeId: Int, onlyValid: Option[Boolean] = None): Seq[(Int, DateTime)]
}

@Singleton
class AnormPiezometerMeasureDao @Inject()(database: Database) extends PiezometerMeasureDao {
  override def getLastDates(stationIds: Seq[Int], typeId: Int, onlyValid: Option[Boolean]): Seq[(Int, DateTime)] =
    if (stationIds.isEmpty) Nil else database.withConnection { implicit c =>
      SQL"""SELECT codepiezometre, max(datemesure) FROM chroniques_brutes WHERE codepiezometre IN ($stationIds)
            AND ($typeId = -1 OR typeid = $typeId) AND (${!onlyValid.contains(true)} OR statutmesure IN (2, 3))
            GROUP BY codepiezometre""".as((int(1) ~ get[DateTime](2)).map { case id ~ date => (id, date) }.*)
    }
}
