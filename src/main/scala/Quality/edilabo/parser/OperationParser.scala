/*
 * Turns an XML sampling element into an Operation linked to a qualitometer point. It first tries
 * to match an existing point, and if none matches it asks the station DAO to create one; a Left
 * carrying the point count comes back only when neither yields a point.
 */
package Quality.edilabo.parser

import Quality.ades.model._
import ades.dao.rpc.StationDao
import fr.aquasys.daeau.quality.model.QualitometerPoint
import org.joda.time.DateTime
import util.DateUtil

import scala.util.Try
import scala.xml.Node

object OperationParser {

  def parse(xml: Node, qualitometer: Double, points: Seq[QualitometerPoint],
            contributorId: Option[Double])(implicit stationDao: StationDao): Either[String, Operation] = {
    val sampleDate: DateTime = DateUtil.dateFormater.parseDateTime((xml \ "DatePrel").text)
    // Joins the first 10 and last 8 characters of HeurePrel; any parse failure gives None.
    val sampleHour = Try(DateUtil.quesuDatehourFormater.parseDateTime(
      (xml \ "HeurePrel").text.take(10) + " " + (xml \ "HeurePrel").text.takeRight(8))).toOption
    val operation = xml
    val depth: Option[Double] = Try((xml \ "ProfondeurPrel").text.toDouble).toOption
    // A single point is used as is; otherwise match on the sample date, then on the depth
    val point = points.size match {
      case 1 => Some(points.head)
      case _ => points.find(p => p.start.contains(sampleDate)) match {
        case Some(p) => Some(p)
        // Both startDepth and endDepth must equal the sample depth, so a missing depth never
        // matches.
        case _ => points.find(p => p.startDepth.exists(depth.contains) && p.endDepth.exists(depth.contains))
      }
    }
    val qualitoPoint = if(point.isDefined) point else {
      // The new point spans the sample depth on both bounds and starts at the sample date.
      stationDao.createQualitometerPoints(QualitometerPointInput(
        codequalitometre = qualitometer, startDepth = depth, endDepth = depth, start = Some(sampleDate)))
    }
    qualitoPoint match {
      case Some(p) => Right(Operation(0, qualitometer, sampleDate, sampleHour, Some(sampleDate), sampleHour, None,
        (xml \ "CommentairesPrel").headOption.map(_.text),
        p.codepoint, contributorId, None, Try((xml \ "Support" \ "CdSupport").text.toDouble).toOption,
        if ((xml \ "LocalExactePrel").nonEmpty) Some((xml \ "LocalExactePrel").text) else Some((xml \ "CdPrelevement").text)))
      case None => Left("Error to get qualitometer point => number of points " + points.size)
    }
  }
}
