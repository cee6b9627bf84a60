package Quality.hydrobio

import Quality.hydrobio.model.StationAlvoria
import Quality.hydrobio.model.StationAlvoria.format
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class AlvoriaStationResult(count: Int, next: Option[String], data: Seq[StationAlvoria])

object AlvoriaStationResult {
  /**
   * Needs the imported StationAlvoria format in scope to serialize the data field.
   */
  implicit val format: Format[AlvoriaStationResult] = Jsonx.formatCaseClass[AlvoriaStationResult]
}
