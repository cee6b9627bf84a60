/*
 * Supplies implicit JSON readers for the filter-to-selection link record, both for one object and
 * for a JSON array of them.
 */
package zenberio.model.selection

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Reads

// Links a filter to a selection.
case class ZenbeRioSelectionFilter (
  id: Long,
  filter_id: Long,
  selection_id: Long
)

object ZenbeRioSelectionFilter {
  implicit val read: Reads[ZenbeRioSelectionFilter] = Jsonx.formatCaseClass[ZenbeRioSelectionFilter]
  /**
   * Reuses the single-record reader, so `read` must stay declared above: object vals initialize in
   * order.
   */
  implicit val reads: Reads[Seq[ZenbeRioSelectionFilter]] = Reads.seq[ZenbeRioSelectionFilter](read)
}
