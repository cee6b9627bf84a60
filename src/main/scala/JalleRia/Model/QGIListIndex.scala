/*
 * Id-and-name record with Play JSON reading and writing.
 */
package JalleRia.Model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class QGIListIndex(id: Int, name: String)

object QGIListIndex {
  /**
   * A Format both parses and writes JSON.
   */
  implicit val jsonReads: Format[QGIListIndex] = Jsonx.formatCaseClass[QGIListIndex]
}
