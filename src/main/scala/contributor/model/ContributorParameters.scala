/*
 * Models optional contributor filters and flags, with a macro-derived JSON reader that maps absent
 * keys to None.
 */
package contributor.model

import play.api.libs.json.{Json, Reads}

case class ContributorParameters(field: Option[String], user: Option[String], create: Option[Boolean] = Some(false), coord: Option[Boolean] = Some(false))

object ContributorParameters {
  implicit val jsonReads: Reads[ContributorParameters] = Json.reads[ContributorParameters]
}
