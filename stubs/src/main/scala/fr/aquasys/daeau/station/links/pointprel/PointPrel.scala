// Stand-in for the maker's library fr.aquasys (not available): the sampling points of a station (points_prelevement);
// the chronicle tables refer to them by their column codepoint.
package fr.aquasys.daeau.station.links.pointprel

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

/**
 * Points are read in codepoint order and replaced on the caller's connection by deleting the
 * station's rows, then inserting each. getDefaultPoint reads on its own connection and gives the
 * lowest-codepoint point of the asked typeId, or None.
 */
case class PointPrel(idStation: Int, point: Int, typeId: Int, code: String, name: String,
                     startDate: Option[DateTime] = None, endDate: Option[DateTime] = None, comment: Option[String] = None,
                     startDepth: Option[Double] = None, endDepth: Option[Double] = None, x: Option[Double] = None,
                     y: Option[Double] = None, active: Int = 1)

object PointPrel {
  val parser: RowParser[PointPrel] = Macro.parser[PointPrel]("codestation", "codepoint", "typeid", "code", "nom", "datedebut",
    "datefin", "commentaire", "profdebut", "proffin", "x", "y", "actif")
}

@ImplementedBy(classOf[AnormPointPrelDao])
trait PointPrelDao {
  def getPoints(stationType: String, idStation: Int): Seq[PointPrel]

  def getPointsWC(stationType: String, idStation: Int)(implicit c: Connection): Seq[PointPrel]

  /** Replaces the station's points by these ones. */
  def setPointsWC(stationType: String, idStation: Int, points: Seq[PointPrel])(implicit c: Connection): Int

  /** The first point of that type. */
  def getDefaultPoint(stationType: String, idStation: Int, typeId: Int): Option[PointPrel]
}

@Singleton
class AnormPointPrelDao @Inject()(database: Database) extends PointPrelDao {
  override def getPoints(stationType: String, idStation: Int): Seq[PointPrel] =
    database.withConnection(implicit c => getPointsWC(stationType, idStation))

  override def getPointsWC(stationType: String, idStation: Int)(implicit c: Connection): Seq[PointPrel] =
    SQL"""SELECT codestation, codepoint, typeid, code, nom, datedebut, datefin, commentaire, profdebut, proffin, x, y, actif
          FROM points_prelevement WHERE typestation = $stationType AND codestation = $idStation ORDER BY codepoint"""
      .as(PointPrel.parser.*)

  override def setPointsWC(stationType: String, idStation: Int, points: Seq[PointPrel])(implicit c: Connection): Int = {
    SQL"DELETE FROM points_prelevement WHERE typestation = $stationType AND codestation = $idStation".executeUpdate()
    points.map { p =>
      SQL"""INSERT INTO points_prelevement (typestation, codestation, codepoint, typeid, code, nom, datedebut, datefin,
              commentaire, profdebut, proffin, x, y, actif)
            VALUES ($stationType, $idStation, ${p.point}, ${p.typeId}, ${p.code}, ${p.name}, ${p.startDate.map(_.toDate)},
              ${p.endDate.map(_.toDate)}, ${p.comment}, ${p.startDepth}, ${p.endDepth}, ${p.x}, ${p.y}, ${p.active})""".executeUpdate()
    }.sum
  }

  override def getDefaultPoint(stationType: String, idStation: Int, typeId: Int): Option[PointPrel] =
    getPoints(stationType, idStation).sortBy(_.typeId).find(_.typeId == typeId)
}
