/*
 * Holds a batch of FishAlvoria records with a count and an optional next value, converted to and
 * from JSON.
 */
package Quality.hydrobio

import Quality.hydrobio.model.FishAlvoria
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class AlvoriaFishResult(count: Int, next: Option[String], data: Seq[FishAlvoria])

object AlvoriaFishResult {
  /**
   * Jsonx derives JSON keys from the field names count, next and data.
   */
  implicit val format: Format[AlvoriaFishResult] = Jsonx.formatCaseClass
}
