/*
 * Models a station record with an integer id, a code, an optional name and optional idWM, plus
 * JSON conversion.
 */
package galriLor

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * WMStation class
 * Example:{"id":107,"idWM":83451,"code":"clbl","name":"Castel Volturno (CE)"}
 */
case class WMStation
(
  id: Int,
  code: String,
  name: Option[String],
  idWM: Option[Int]
)

object WMStation {
  /**
   * Jsonx derives reading and writing from the case class fields, so the JSON keys match the field
   * names.
   */
  implicit val format: Format[WMStation] = Jsonx.formatCaseClass[WMStation]
}
