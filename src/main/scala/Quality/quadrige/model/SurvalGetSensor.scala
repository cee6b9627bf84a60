/*
 * Holds one sensor's identifier, text coordinates and ParamSurval list, with a derived Play JSON
 * format to read and write it.
 */
package Quality.quadrige.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class SurvalGetSensor (
                           sensor_id: String,
                           latitude: String,
                           longitude: String,
                           params : Seq[ParamSurval]
                         )

object SurvalGetSensor {
  /**
   * JSON keys are the field names as written, such as sensor_id.
   */
  implicit val format: Format[SurvalGetSensor] = Jsonx.formatCaseClass[SurvalGetSensor]
}
