/*
 * Turns a tap water monitoring point and its samplings into a Qualitometer, either as a new record
 * (toQualitometer) or merged onto an existing one (updateQualitometer). Both builders get their
 * position from coordinates, which uses the samplings' shared point or else the city's position,
 * each with its own projection code. Both also turn the optional type string into a station type
 * code. The companion supplies the JSON format for the point and a reader for an envelope holding
 * licence, data and an optional fields list.
 */
package Quality.tap.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import city.model.A6BO_City
import fr.aquasys.daeau.quality.model.Qualitometer
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{Format, JsPath, Reads}

case class TapWaterMonitoringPoint(code: String, name: String, inseeCode: String, cityName: String,
                                   samplings: Seq[TapWaterSampling]){
  def toQualitometer(id: Double, installation: TapWaterInstallation, city: Option[A6BO_City], typ: Option[String])(implicit jobExecutionId: Long) = {
    // The tuple is split into three options so x, y and projection are all set or all None
    // together.
    val (x, y, p) = this.coordinates(city) match {
      case Some((x, y, p)) => (Some(x), Some(y), Some(p))
      case _ => (None, None, None)
    }

    // A missing type gives "7" and any unlisted code gives "8"; for example Some("ESU") gives "1".
    val typPoint = typ.fold("7") {
      case "DIS" => "7"
      case "EMI" => "8"
      case "ESO" => "0"
      case "ESU" => "1"
      case "MER" => "4"
      case _ => "8"
    }

    new Qualitometer(id = id, code = this.code, name = Some(this.name), nature = None, creation = None,
      close = None, x = x, y = y, projection = p, altitude = None,
      comment = None, townCode = Some(inseeCode), designation = installation.codeBSS, startDepth = None,
      endDepth = None, recommendDepth = None, finality = None, qualitometerType = TapWaterMonitoringPoint.parseNature(installation.nature),
      waterSourceType = None, address = None, fieldMode = None, stateCode = None,
      watershed = None, stationType = Some(typPoint), updateDate = Some(DateTime.now()), jobExecutionId = Some(jobExecutionId.toInt))
  }

  /**
   * Keeps the existing record's id and every field the source does not supply, and overwrites
   * code, name, position, town code, designation, both type fields, update date and job id.
   */
  def updateQualitometer(installation: TapWaterInstallation, qualitometer: Qualitometer, city: Option[A6BO_City], typ: Option[String])(implicit jobExecutionId: Long) = {
    val (x, y, p) = this.coordinates(city) match {
      case Some((x, y, p)) => (Some(x), Some(y), Some(p))
      case _ => (None, None, None)
    }
    val typPoint = typ.fold("7") {
      case "DIS" => "7"
      case "EMI" => "8"
      case "ESO" => "0"
      case "ESU" => "1"
      case "MER" => "4"
      case _ => "8"
    }
    new Qualitometer(id = qualitometer.id, code = this.code, name = Some(this.name), nature = qualitometer.nature,
      creation = qualitometer.creation, close = qualitometer.close, x = x, y = y, projection = p, altitude = qualitometer.altitude,
      comment = qualitometer.comment, townCode = Some(this.inseeCode), designation = installation.codeBSS, startDepth = qualitometer.startDepth,
      endDepth = qualitometer.endDepth, recommendDepth = qualitometer.recommendDepth,
      finality = qualitometer.finality, qualitometerType = TapWaterMonitoringPoint.parseNature(installation.nature),
      waterSourceType = qualitometer.waterSourceType, address = qualitometer.address, fieldMode = qualitometer.fieldMode,
      stateCode = qualitometer.stateCode, watershed = qualitometer.watershed, stationType = Some(typPoint), updateDate = Some(DateTime.now()),
      jobExecutionId = Some(jobExecutionId.toInt))
  }

  def coordinates(city: Option[A6BO_City]): Option[(Double, Double, Double)] = {
    // A sampling missing either coordinate is dropped.
    val coords = this.samplings.flatMap(s => (s.coord_x, s.coord_y) match {
      case (Some(x), Some(y)) => Some(x, y)
      case (_, _) => None
    })
    // Two samplings both at the same (x, y) collapse to one pair and give (x, y, 26). Differing
    // pairs or no pairs fall back to the city with 16, or None without a city.
    if (coords.distinct.length == 1) Some((coords.head._1, coords.head._2, 26))
    else city.map(c => (c.xCoodinates, c.yCoodinates, 16))
  }
}

object TapWaterMonitoringPoint {
  implicit val writes: Format[TapWaterMonitoringPoint] = Jsonx.formatCaseClass[TapWaterMonitoringPoint]
  /**
   * A missing "fields" entry reads as None, while a missing "licence" or "data" fails the read.
   */
  implicit val reads: Reads[(String, TapWaterMonitoringPoint, Option[Seq[String]])] = (
    (JsPath \ "licence").read[String] and
      (JsPath \ "data").read[TapWaterMonitoringPoint] and
      (JsPath \ "fields").readNullable[Seq[String]]
    ).tupled

  /**
   * Only ESO and ESU map to a numeric type (0 and 1); any other nature gives None.
   */
  def parseNature(nature: String): Option[Double] = {
    nature match {
      case "ESO" => Some(0)
      case "ESU" => Some(1)
      case _ => None
    }
  }
}
