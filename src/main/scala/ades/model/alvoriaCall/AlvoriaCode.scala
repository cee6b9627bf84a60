/*
 * Pairs a required code string with an optional identifier and gives it a Play JSON format.
 */
package ades.model.alvoriaCall

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class AlvoriaCode(code_bss: String, bss_id: Option[String])

object AlvoriaCode {
  /**
   * The Jsonx macro derives reads and writes, using the field names as the JSON keys.
   */
  implicit val format: Format[AlvoriaCode] = Jsonx.formatCaseClass[AlvoriaCode]
}
