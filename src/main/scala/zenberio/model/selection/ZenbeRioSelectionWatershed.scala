/*
 * Decodes JSON into a row linking a selection to a watershed, either one object or an array of
 * them.
 */
package zenberio.model.selection

import play.api.libs.json._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

case class ZenbeRioSelectionWatershed(
  id: Long,
  selectionid: Long,
  watershedid: Long
)

object ZenbeRioSelectionWatershed {
  val read: Reads[ZenbeRioSelectionWatershed] = Jsonx.formatCaseClass[ZenbeRioSelectionWatershed]

  /**
   * This must stay below `read`: object vals initialise in order, so moving it up would pass a
   * null `read`.
   */
  val reads: Reads[Seq[ZenbeRioSelectionWatershed]] =
    Reads.seq[ZenbeRioSelectionWatershed](read)
}
