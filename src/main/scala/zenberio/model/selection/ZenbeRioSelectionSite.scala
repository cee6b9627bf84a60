/*
 * Holds a link between a site id and a selection id, read from JSON as one object or as an array.
 */
package zenberio.model.selection

import play.api.libs.json.Reads
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx

case class ZenbeRioSelectionSite(
  id: Long, 
  site_id: Long, 
  selection_id: Long
)

object ZenbeRioSelectionSite {
  implicit val read: Reads[ZenbeRioSelectionSite] = Jsonx.formatCaseClass[ZenbeRioSelectionSite]
  /**
   * Wraps the single-record reader so a JSON array parses to a Seq, failing if any element fails.
   */
  implicit val reads = Reads.seq(read)
}
