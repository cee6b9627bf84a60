// Stand-in for the maker's library fr.aquasys (not available): the landmarks (repères) of a station (reperes); the
// altimetric reference of a landmark is its nature and start date.
package fr.aquasys.daeau.station.links.landmark

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

/**
 * Landmarks are read through the column-named parser, in datedebut order, on their own connection.
 * They are replaced on the caller's connection by deleting the station's rows, then inserting
 * each, and the count returned is the number of inserted rows.
 */
case class Landmark(idStation: Int, startDate: Option[DateTime], endDate: Option[DateTime], height: Option[Double],
                    altimetricNature: Option[Int], comment: Option[String], altimetricNature2: Option[Int],
                    altimetricStartDate: Option[DateTime])

object Landmark {
  val parser: RowParser[Landmark] = Macro.parser[Landmark]("codestation", "datedebut", "datefin", "hauteur", "naturereference",
    "commentaire", "naturereference2", "datedebutreference")
}

@ImplementedBy(classOf[AnormStationLandmarkDao])
trait StationLandmarkDao {
  def getLandmarks(stationType: String, idStation: Int): Seq[Landmark]

  /** Replaces the station's landmarks by these ones. */
  def setLandmarksWC(stationType: String, idStation: Int, landmarks: Seq[Landmark])(implicit c: Connection): Int
}

@Singleton
class AnormStationLandmarkDao @Inject()(database: Database) extends StationLandmarkDao {
  override def getLandmarks(stationType: String, idStation: Int): Seq[Landmark] = database.withConnection { implicit c =>
    SQL"""SELECT codestation, datedebut, datefin, hauteur, naturereference, commentaire, naturereference2, datedebutreference
          FROM reperes WHERE typestation = $stationType AND codestation = $idStation ORDER BY datedebut""".as(Landmark.parser.*)
  }

  override def setLandmarksWC(stationType: String, idStation: Int, landmarks: Seq[Landmark])(implicit c: Connection): Int = {
    SQL"DELETE FROM reperes WHERE typestation = $stationType AND codestation = $idStation".executeUpdate()
    landmarks.map { l =>
      SQL"""INSERT INTO reperes (typestation, codestation, datedebut, datefin, hauteur, naturereference, commentaire,
              naturereference2, datedebutreference)
            VALUES ($stationType, $idStation, ${l.startDate.map(_.toDate)}, ${l.endDate.map(_.toDate)}, ${l.height},
              ${l.altimetricNature}, ${l.comment}, ${l.altimetricNature2}, ${l.altimetricStartDate.map(_.toDate)})""".executeUpdate()
    }.sum
  }
}
