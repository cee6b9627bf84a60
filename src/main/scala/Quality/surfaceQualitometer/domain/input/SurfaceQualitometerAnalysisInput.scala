/*
 * Holds one analysis line of an operation with 22 fields, of which only parameterCode is required.
 * reads builds it from a JSON array whose positions 0 to 21 follow the field order. The implicit
 * format instead reads and writes a JSON object keyed by field names. The two are separate:
 * writing with format produces an object, which the positional reads does not accept.
 */
package Quality.surfaceQualitometer.domain.input

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{Format, JsPath, Reads}

/**
 * One analysis of an operation from the back office, read from a positional JSON array like its operation (the
 * measure date in epoch milliseconds).
 */
case class SurfaceQualitometerAnalysisInput(parameterCode: String,
                                            measureDate: Option[DateTime] = None,
                                            measure: Option[Double] = None,
                                            quantificationLimit: Option[Double] = None,
                                            detectionLimit: Option[Double] = None,
                                            saturationLimit: Option[Double] = None,
                                            unitCode: Option[String] = None,
                                            laboratoryCode: Option[String] = None,
                                            laboratoryRef: Option[String] = None,
                                            numLabo: Option[String] = None,
                                            extractionMethodCode: Option[String] = None,
                                            analysisComment: Option[String] = None,
                                            resultComment: Option[String] = None,
                                            remarkCode: Option[Int] = None,
                                            insituCode: Option[Int] = None,
                                            qualificationCode: Option[Int] = None,
                                            statusCode: Option[Int] = None,
                                            fractionCode: Option[Int] = None,
                                            supportCode: Option[Int] = None,
                                            methodCode: Option[Int] = None,
                                            accreditationCode: Option[Int] = None,
                                            jobexecutionid: Option[Long] = None)

/**
 * Only format is implicit, so reads has to be passed explicitly wherever the positional array form
 * is parsed.
 */
object SurfaceQualitometerAnalysisInput {
  /**
   * Position 0 must be a string, or the read fails. The other positions give None when they are
   * missing or null, but a wrong type still fails. Position 1 is epoch milliseconds turned into a
   * DateTime. For example ["1340", 0, 2.5] gives parameterCode "1340", the epoch start as
   * measureDate and 2.5 as measure, with all other fields None. Elements after position 21 are
   * ignored.
   */
  val reads: Reads[SurfaceQualitometerAnalysisInput] = (
    (JsPath \ 0).read[String] and
      (JsPath \ 1).readNullable[Long].map(_.map(new DateTime(_))) and
      (JsPath \ 2).readNullable[Double] and
      (JsPath \ 3).readNullable[Double] and
      (JsPath \ 4).readNullable[Double] and
      (JsPath \ 5).readNullable[Double] and
      (JsPath \ 6).readNullable[String] and
      (JsPath \ 7).readNullable[String] and
      (JsPath \ 8).readNullable[String] and
      (JsPath \ 9).readNullable[String] and
      (JsPath \ 10).readNullable[String] and
      (JsPath \ 11).readNullable[String] and
      (JsPath \ 12).readNullable[String] and
      (JsPath \ 13).readNullable[Int] and
      (JsPath \ 14).readNullable[Int] and
      (JsPath \ 15).readNullable[Int] and
      (JsPath \ 16).readNullable[Int] and
      (JsPath \ 17).readNullable[Int] and
      (JsPath \ 18).readNullable[Int] and
      (JsPath \ 19).readNullable[Int] and
      (JsPath \ 20).readNullable[Int] and
      (JsPath \ 21).readNullable[Long]) (SurfaceQualitometerAnalysisInput.apply _)

  /**
   * The DateTime fields use the formats brought in by the DateTimeFormatUtil import, and field
   * names serve as JSON keys.
   */
  implicit val format: Format[SurfaceQualitometerAnalysisInput] = Jsonx.formatCaseClass[SurfaceQualitometerAnalysisInput]
}
