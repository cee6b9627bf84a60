/*
 * Groups optional import settings decoded from JSON by the companion's macro-derived Reads; absent
 * fields become None.
 */
package Quality.quesu.model

import play.api.libs.json.{Json, Reads}

object QuesuParameters {
  implicit val jsonReads: Reads[QuesuParameters] = Json.reads[QuesuParameters]
}
case class QuesuParameters(directory: Option[String], filter: Option[String], rename: Option[Boolean],
                           validation: Option[Boolean] = Some(false),
                           campaignId: Option[Double])
