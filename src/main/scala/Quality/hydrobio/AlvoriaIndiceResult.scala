package Quality.hydrobio

import Quality.hydrobio.model.IndiceAlvoria
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class AlvoriaIndiceResult(count: Int, next: Option[String], data: Seq[IndiceAlvoria])

object AlvoriaIndiceResult {
  /**
   * Derivation needs an implicit Format for IndiceAlvoria in scope.
   */
  implicit val format: Format[AlvoriaIndiceResult] = Jsonx.formatCaseClass[AlvoriaIndiceResult]
}
