/*
 * Models a tap-water sampling record with its analysis results and maps it onto a quality
 * Operation. The companion object supplies a JSON format for the record and a reader for an
 * envelope holding a licence, the sampling under "data" and optional field names.
 */
package Quality.tap.domain

import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}
import org.joda.time.DateTime
import play.api.libs.json._
import Quality.ades.model.Operation
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.functional.syntax._

case class TapWaterSampling(refprel: String, time: DateTime, finalite: String,
                            representativite: Option[String], conclusion: String, waterType: String, opCode: String,
                            opName: String, opSiret:Option[String], samplerSiret:Option[String], dmajplv:Option[DateTime],
                            dmodifplv:Option[DateTime], dmodifins:Option[DateTime], coord_x:Option[Double],
                            coord_y:Option[Double], results: Seq[TapWaterAnalysis]) {
  /**
   * Only time, conclusion and the passed-in values reach the Operation; results and the other
   * sampling fields are not carried over.
   */
  def toOperation(id: Double, support: Option[Double], sampler: Option[Double], optJobExecutionId: Option[Int],
                  defaultProducer: Option[Double], myPoint: Option[Double]): Operation =
    // Missing support or point fall back to fixed defaults, so support None becomes Some(3) while
    // Some(5) stays Some(5).
    Operation(0, id, time, hourStart = Some(time), comment = Some(conclusion), support = support.orElse(Some(3)),
      sampler = sampler, producer = defaultProducer, jobexecutionid = optJobExecutionId,
      point = myPoint.orElse(Some(31)))
}

object TapWaterSampling {
  implicit val writes: Format[TapWaterSampling] = Jsonx.formatCaseClass[TapWaterSampling]
  /**
   * Reading "data" uses the explicit writes Format; a missing licence or data fails the read,
   * while absent or null fields give None.
   */
  implicit val reads: Reads[(String, TapWaterSampling, Option[Seq[String]])] = (
    (JsPath \ "licence").read[String] ~
      (JsPath \ "data").read[TapWaterSampling](writes) ~
      (JsPath \ "fields").readNullable[Seq[String]]
    ).tupled
}
