/*
 * Decodes JSON objects carrying string fields nomregion and coderegion into region records, singly
 * or as arrays.
 */
package zenberio.model
package soil

import play.api.libs.json._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

case class A6BO_Region(
  nomregion : String,
  coderegion: String
)

object A6BO_Region {
  val read: Reads[A6BO_Region] = Jsonx.formatCaseClass[A6BO_Region]
  /**
   * Any element that fails to decode makes the whole sequence fail.
   */
  val reads: Reads[Seq[A6BO_Region]] = Reads.seq[A6BO_Region](read)
}
