/*
 * Holds one surface water monitoring station as read from JSON through the companion's Format, and
 * turns it into a Qualitometer. The caller supplies the id, job execution id, watershed and type.
 * Other Qualitometer fields come from the station's own values or from fixed constants.
 */
package Quality.surfaceQualitometer.domain.input

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import fr.aquasys.daeau.quality.model.Qualitometer
import org.joda.time.DateTime
import play.api.libs.json.Format

case class SurfaceQualitometerStationInput(stationCode: String, stationName: Option[String] = None,
                                           xCoordinate: Option[Double] = None, yCoordinate: Option[Double] = None,
                                           cityCode: Option[String] = None, cityName: Option[String] = None,
                                           departmentCode: Option[String] = None, departmentName: Option[String] = None,
                                           regionCode: Option[String] = None, regionName: Option[String] = None,
                                           waterStreamCode: Option[String] = None, waterStreamName: Option[String] = None,
                                           waterMassCode: Option[String] = None, waterMassEuCode: Option[String] = None,
                                           waterMassName: Option[String] = None, underBasinEuCode: Option[String] = None,
                                           underBasinName: Option[String] = None, basinCode: Option[String] = None,
                                           basinEuCode: Option[String] = None, basinName: Option[String] = None,
                                           hydroEntityType: Option[Double] = None, creationDate: Option[DateTime] = None,
                                           stopDate: Option[DateTime] = None,
                                           updateStationDate: Option[DateTime] = None, finality: Option[String] = None,
                                           nature: Option[String] = None, location: Option[String] = None,
                                           altitude_point: Option[Double] = None) {

 /**
  * Many station fields, such as the names, the department, region and basin codes, and
  * hydroEntityType, are not carried over. The Qualitometer gets a fixed 31.0 in the slot after the
  * coordinates and state "1". A missing typQualito becomes Some(1.0). The job execution id is
  * narrowed with toInt, so a Long outside Int range wraps instead of failing.
  */
 def toQualitometer(id : Double, jobExecutionId : Option[Long],
                    bassinId : Option[Double], typQualito : Option[Double]) = {

   // The Try wrapper turns a non-numeric nature into None instead of throwing: "12" gives
   // Some(12.0), "abc" gives None.
   Qualitometer(id, stationCode, stationName, scala.util.Try(nature.map(_.toDouble)).toOption.flatten,
     creationDate, stopDate, xCoordinate, yCoordinate, Some(31.0), altitude_point, None, cityCode,
     None, None, None, None, finality, if(typQualito.isDefined) typQualito else Some(1.0), None, None, None, None,
     watershed = bassinId, state = Some("1"), updateDate = updateStationDate, location = location,
     jobExecutionId = jobExecutionId.map { jobExecId => jobExecId.toInt})
 }
}

object SurfaceQualitometerStationInput {
  /**
   * Jsonx.formatCaseClass handles case classes with more than 22 fields, and this one has 28. The
   * resulting Format both reads and writes, despite the val's name.
   */
  implicit val writes: Format[SurfaceQualitometerStationInput] = Jsonx.formatCaseClass[SurfaceQualitometerStationInput]
}
