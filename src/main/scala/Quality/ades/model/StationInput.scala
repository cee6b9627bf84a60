/*
 * Optional qualitometer and piezometer ids, read from JSON through a macro-derived Reads.
 */
package Quality.ades.model

import play.api.libs.json.Reads
import play.api.libs.json.Json

case class StationInput(qualitometer: Option[Int], piezometer: Option[Int])

object StationInput {
  implicit val reads: Reads[StationInput] = Json.reads[StationInput]
}
