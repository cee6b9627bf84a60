/*
 * Site type record, with JSON readers for a single object or for an array of them.
 */
package zenberio.model.selection

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Reads

case class ZenbeRioSiteType(id: Long, parameter: String)

object ZenbeRioSiteType {
  implicit val read: Reads[ZenbeRioSiteType] = Jsonx.formatCaseClass[ZenbeRioSiteType]

  /**
   * Reads each array element through read; one invalid element fails the whole array.
   */
  implicit val reads: Reads[Seq[ZenbeRioSiteType]] = Reads.seq[ZenbeRioSiteType]
}
