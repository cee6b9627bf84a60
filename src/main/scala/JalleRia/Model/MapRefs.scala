/*
 * Pairs a column number with a reference string and converts it to and from JSON.
 */
package JalleRia.Model

import play.api.libs.json.Format
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

case class MapRefs(column: Int, reference: String)

object MapRefs {
  /**
   * A Format both reads and writes JSON, using the field names column and reference.
   */
  implicit val jsonReads: Format[MapRefs] = Jsonx.formatCaseClass[MapRefs]
}
