/*
 * Models a code with an optional label and provides JSON readers for single values and sequences.
 */
package zenberio.model.basias

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Reads

case class NafCode(code: String, label: Option[String] = None)

object NafCode {
  implicit val read: Reads[NafCode] = Jsonx.formatCaseClass[NafCode]
  /**
   * Reads a JSON array by applying read to each element, failing if any element fails.
   */
  implicit val reads: Reads[Seq[NafCode]] = Reads.seq(read)
}
