/*
 * Pairs a user string with a selection string, read and written as JSON through Play.
 */
package zenberio.model.selection

case class ZenbeRioSelectionInput(
  user: String,
  selection: String
)

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

object ZenbeRioSelectionInput {
  /**
   * Derived from the case class fields, so the JSON keys are user and selection.
   */
  implicit val format: Format[ZenbeRioSelectionInput] = Jsonx.formatCaseClass[ZenbeRioSelectionInput]
}
