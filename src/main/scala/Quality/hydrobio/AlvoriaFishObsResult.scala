/*
 * Bundles a count, an optional next value and fish observation records, with a JSON format derived
 * from its fields.
 */
package Quality.hydrobio

import Quality.hydrobio.model.FishObsAlvoria
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class AlvoriaFishObsResult(count: Int, next: Option[String], data: Seq[FishObsAlvoria])

object AlvoriaFishObsResult {

  /**
   * Derivation needs an implicit Format for FishObsAlvoria in scope.
   */
  implicit val format: Format[AlvoriaFishObsResult] = Jsonx.formatCaseClass[AlvoriaFishObsResult]

}
