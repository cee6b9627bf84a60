/*
 * Holds one measurement-operation record for a qualitometer, with Play JSON reads and writes
 * generated from the case class fields so that records can be converted to and from JSON.
 */
package Quality.surfaceQualitometer.domain.input

import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import play.api.libs.functional.syntax._
import play.api.libs.json.{Json, Reads, Writes}

/**
 * Only codequalitometre is required, so reading JSON fails when it is missing; every other field
 * becomes None when its key is absent or null.
 */
case class QualitometerPointOperationsEnv(
  codequalitometre:Double,
  codeOperation: Option[Double] = None,
  codeCondition: Option[Double] = None,
  dteMeasure: Option[DateTime] = None,
  timeMeasure:Option[DateTime]=None,
  comment:Option[String] = None,
  qualification: Option[Double] = None,
  status: Option[Double] = None,
  method: Option[Double] = None,
  param: Option[Double] = None,
  unit: Option[String] = None,
  data:Option[Double] = None)

object QualitometerPointOperationsEnv {
  private val dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd")

  /**
   * Fields set to None are left out of the written JSON rather than written as null.
   */
  implicit val writes: Writes[QualitometerPointOperationsEnv] = Json.writes[QualitometerPointOperationsEnv]
  implicit val reads: Reads[QualitometerPointOperationsEnv] = Json.reads[QualitometerPointOperationsEnv]
}
