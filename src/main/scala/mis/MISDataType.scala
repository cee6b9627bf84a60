/*
 * Pairs an integer data type with a channels string, with JSON reading and writing derived from
 * the fields.
 */
package mis

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class MISDataType (dataType: Int, channels: String)
object MISDataType {
  implicit val format: Format[MISDataType] = Jsonx.formatCaseClass[MISDataType]
}
