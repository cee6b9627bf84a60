/*
 * Turns one sampling XML node into an Operation. It reads the sample date, hour and depth, then
 * picks a qualitometer point from the given points. If none matches, it creates one through the
 * station DAO. It returns Left with the point count if still no point exists.
 */
package Quality.rsde.parser

import Quality.ades.model.{Operation, QualitometerPointInput}
import ades.dao.rpc.StationDao
import fr.aquasys.daeau.quality.model.QualitometerPoint
import util.DateUtil._
import scala.util.Try
import scala.xml.Node

object OperationParser {
  def parse(xml: Node, qualitometer: Double, points: Seq[QualitometerPoint], contributorId: Option[Double]
           )(implicit stationDao: StationDao): Either[String, Operation] = {
    val sampleDate = dateFormater.parseDateTime((xml \ "DatePrel").text)
    // The hour joins the first 10 and last 8 characters of HeurePrel with a space, e.g.
    // "2020-01-01T10:30:00" gives "2020-01-01 10:30:00".
    val sampleHour = Some(quesuDatehourFormater.parseDateTime((xml \ "HeurePrel").text.take(10) + " " +
      (xml \ "HeurePrel").text.takeRight(8)))
    val Depth = Try((xml \ "ProfondeurPrel").text.toDouble).toOption
    // A single point is used whatever its date or depth. Otherwise the first point starting on the
    // sample date wins, then one whose start and end depths both equal the parsed depth.
    val point = points.size match {
      case 1 => Some(points.head)
      case _ =>
        points.find(_.start.contains(sampleDate)) match {
          case Some(p) => Some(p)
          case _ => points.find(point => point.startDepth.exists(elem => Depth.contains(elem)) &&
                                          point.endDepth.exists(elem => Depth.contains(elem)))
        }
    }

    val qualitoPoint = point match {
      case Some(p) => point
      case _ => stationDao.createQualitometerPoints(QualitometerPointInput(codequalitometre = qualitometer,
        startDepth = Depth, endDepth = Depth, start = Some(sampleDate)))
    }

    qualitoPoint match {
      case Some(p) =>
        Right(Operation(0d, qualitometer, sampleDate, sampleHour, Some(sampleDate), sampleHour, None,
          Try((xml \ "CommentairesPrel").text).toOption, p.codepoint, contributorId, None,
          Try((xml \ "Support" \ "CdSupport").text.toDouble).toOption, Some((xml \ "CdPrelevement").text)))
      case None => Left("Error to get qualitometer point => number of points " + points.size)
    }
  }
}
