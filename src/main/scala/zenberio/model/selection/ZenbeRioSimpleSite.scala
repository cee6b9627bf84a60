/*
 * Defines a site record and its JSON readers, which decode one object or an array of objects into
 * sites.
 */
package zenberio.model.selection

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Reads

case class ZenbeRioSimpleSite(
   id: Long,
   code: String,
   name: Option[String],
   typeid: Long,
   ispiezometer: String,
   isqualitometer: String
)

object ZenbeRioSimpleSite {
  implicit val read: Reads[ZenbeRioSimpleSite] = Jsonx.formatCaseClass[ZenbeRioSimpleSite]
  /**
   * Applies the single-site reader to each array element, so one malformed element makes the whole
   * sequence fail.
   */
  implicit val reads: Reads[Seq[ZenbeRioSimpleSite]] = Reads.seq(read)
}
