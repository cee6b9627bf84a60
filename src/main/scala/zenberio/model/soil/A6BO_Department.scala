/*
 * Holds a nomregion and coderegion pair, decoded from JSON as one record or as a sequence.
 */
package zenberio.model.soil

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Reads

case class A6BO_Department(nomregion: String, coderegion: String)

object A6BO_Department {
  implicit val read: Reads[A6BO_Department]  = Jsonx.formatCaseClass[A6BO_Department]
  /**
   * Reuses the single-record reader for each element of a JSON array.
   */
  implicit val reads: Reads[Seq[A6BO_Department]] = Reads.seq(read)
}
