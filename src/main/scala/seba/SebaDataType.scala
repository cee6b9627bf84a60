/*
 * Holds an integer id with a channels string, readable and writable as JSON.
 */
package seba
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class SebaDataType(id: Int, channels: String)

object SebaDataType {
  /**
   * Implicit in the companion, so Play JSON calls find it without imports.
   */
  implicit val format: Format[SebaDataType] = Jsonx.formatCaseClass[SebaDataType]
}
