/*
 * Carries a contributor record of optional id, name, siret, sandre and error fields, with Play
 * JSON conversion both ways.
 */
package ades.model

import play.api.libs.json._

case class ContributorInput(
                             id: Option[Int],
                             name: Option[String],
                             siret: Option[String] = None,
                             sandre: Option[String] = None,
                             error: Option[Int] = None
                           )

object ContributorInput {
  /**
   * Every field is an Option, so an absent or null JSON key reads as None.
   */
  implicit val reads: Reads[ContributorInput] = Json.reads[ContributorInput]
  /**
   * None fields are left out of the written JSON object.
   */
  implicit val writes: Writes[ContributorInput] = Json.writes[ContributorInput]
}
