/*
 * Turns one sampling XML node into an Operation for a given qualitometer. It merges the sample
 * date and hour into one date-time. It then picks the matching qualitometer point, or asks
 * StationDao to create one. Finally it fills the Operation from the OperationPrlvt child, or from
 * the sample itself when that child is absent. A Left is returned when no point is found or
 * created. Unparsable mandatory dates or a non-numeric support code throw instead.
 */
package ades.parser

import fr.aquasys.daeau.quality.model.QualitometerPoint
import util.DateUtil
import ades.dao.rpc.StationDao
import Quality.ades.model.{Operation, QualitometerPointInput}

import scala.util.Try

object OperationParser {

  def parse(xml : scala.xml.Node, qualitometer : Double, points : Seq[QualitometerPoint], contributorId : Option[Double], jobExeId : Option[Int])
           (implicit stationDao : StationDao) : Either[String, Operation] = {
    val sampleDateFound = DateUtil.dateFormater.parseDateTime((xml \ "DateDebPrelevement").text)
    val sampleHourFound = Some(DateUtil.hourFormater.parseDateTime((xml \ "HeureDebPrelevement").text))
    // getFullDate combines the parsed date and hour into a single date-time; the .get throws when
    // it yields no value.
    val sampleDate = fr.aquasys.utils.DateUtil.getFullDate(Some(sampleDateFound), sampleHourFound).get
    val sampleHour = Some(sampleDate)

    val operation = xml \ "OperationPrlvt"
    val startDepth = Try((xml \ "SiteMesureQualitometre" \ "DebProfSiteMesureQualitometre").text.toDouble).toOption
    val endDepth = Try((xml \ "SiteMesureQualitometre" \ "FinProfSiteMesureQualitometre").text.toDouble).toOption

    // Try to get the qualitometer_point at this date and with the correct start_depth and end_depth
    val point = if (points.size == 1) {
      Some(points.head)
    } else {
      // With several points, a point whose start equals the sample date wins; otherwise both
      // stored depths must equal the parsed depths, so a point lacking either depth never matches.
      points.find(p => p.start.contains(sampleDate)) match {
        case Some(point) => Some(point)
        case None => points.find(p => p.startDepth.exists(e => startDepth.contains(e)) && p.endDepth.exists(e => endDepth.contains(e)))
      }
    }

    // If no point found, create it
    val qualitoPoint = point.orElse(stationDao.createQualitometerPoints(QualitometerPointInput(codequalitometre = qualitometer, startDepth = startDepth, endDepth = endDepth, start = Some(sampleDate))))

    qualitoPoint match {
      case Some(point) =>
        // Without an OperationPrlvt child, the sample date and hour serve as both start and end of
        // the operation.
        if (operation.isEmpty) {
          Right(Operation(0, qualitometer, sampleDate,
            sampleHour, Some(sampleDate), sampleHour, None,
            Try((xml \ "ComPrelevement").text).toOption,
            point.codepoint, contributorId, None, Some((xml \ "Support" \ "CdSupport").text.toDouble),
            Some((xml \ "LieuPrecisPrelevement").text), jobexecutionid = jobExeId))
        } else {
          Right(Operation(0, qualitometer,
            DateUtil.dateFormater.parseDateTime((operation \ "DateDebOperationPrlvt").text),
            Some(DateUtil.hourFormater.parseDateTime((operation \ "HeureDebOperationPrlvt").text)),
            Try(DateUtil.dateFormater.parseDateTime((operation \ "DateFinOperationPrlvt").text)).toOption,
            Try(DateUtil.hourFormater.parseDateTime((operation \ "HeureFinOperationPrlvt").text)).toOption, None,
            Try((operation \ "ComOperationPrlvt").text).toOption,
            point.codepoint, contributorId, None, Some((xml \ "Support" \ "CdSupport").text.toDouble),
            Some((xml \ "LieuPrecisPrelevement").text), jobexecutionid = jobExeId))
        }
      case None =>
        Left("Error to get qualitometer point => number of points " + points.size)
    }
  }

}
