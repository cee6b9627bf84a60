/*
 * Station record with an optional id, decodable from JSON only.
 */
package Quality.ades.model

import play.api.libs.json.Json

case class Station(id:Option[Long])
object Station {
  /**
   * A missing or null id reads as None.
   */
  implicit val reads = Json.reads[Station]
}
