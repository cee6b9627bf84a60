/*
 * Defines one selection filter value as a case class, with implicit JSON readers for a single
 * value and for a sequence.
 */
package zenberio.model.selection

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Reads

case class ZenbeRioSelectionFilterValue(id: Long, filtertype_id: Long, value: String)

object ZenbeRioSelectionFilterValue {

	implicit val read: Reads[ZenbeRioSelectionFilterValue] = Jsonx.formatCaseClass[ZenbeRioSelectionFilterValue]
	/**
	 * Uses the single-value reader above, so it must stay declared after it to avoid reading an
	 * uninitialized null.
	 */
	implicit val reads: Reads[Seq[ZenbeRioSelectionFilterValue]] = Reads.seq[ZenbeRioSelectionFilterValue]
}
