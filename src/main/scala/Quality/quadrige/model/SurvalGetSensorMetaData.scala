/*
 * Wraps one SurvalGetSensor under the JSON key "sensor_metadata" so Play JSON can read and write
 * it.
 */
package Quality.quadrige.model
import play.api.libs.json._
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx


case class SurvalGetSensorMetaData(
  sensor_metadata: SurvalGetSensor
)

object SurvalGetSensorMetaData {
  /**
   * Deriving this format needs an implicit Format for SurvalGetSensor in scope.
   */
  implicit val format: Format[SurvalGetSensorMetaData] = Jsonx.formatCaseClass[SurvalGetSensorMetaData]
}
