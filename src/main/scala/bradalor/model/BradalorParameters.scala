/*
 * Holds optional settings and decodes them from JSON through a macro-derived Reads, where a
 * missing field reads as None.
 */
package bradalor.model

import play.api.libs.json.{Json, Reads}

case class BradalorParameters(
  directory: Option[String],
  filter: Option[String],
  rename: Option[Boolean],
  validation: Option[Boolean] = Some(false),
  campaignId: Option[Double] = None)

object BradalorParameters {
  implicit val jsonReads: Reads[BradalorParameters] = Json.reads[BradalorParameters]
}
