/*
 * Models a selection entry with id, name and role, decodable from JSON singly or in sequences.
 */
package zenberio.model.selection

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Reads

case class ZenbeRioSelection(id: Long, name: String, role: String)

object ZenbeRioSelection {

  implicit val read: Reads[ZenbeRioSelection] = Jsonx.formatCaseClass[ZenbeRioSelection]
  /**
   * Any malformed element fails the whole sequence.
   */
  implicit val reads: Reads[Seq[ZenbeRioSelection]] = Reads.seq(read)
}
