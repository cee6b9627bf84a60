package Quality.quadrige

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import Quality.quadrige.model.LieuSurveillanceAlvoria
import play.api.libs.json._

case class AlvoriaLieuSurveillanceResult(count: Int, next: Option[String], last: Option[String], data: Seq[LieuSurveillanceAlvoria])

object AlvoriaLieuSurveillanceResult {

  /**
   * Compiles only with an implicit Format for LieuSurveillanceAlvoria in scope, used for data.
   */
  implicit val format : Format[AlvoriaLieuSurveillanceResult] = Jsonx.formatCaseClass[AlvoriaLieuSurveillanceResult]
}
