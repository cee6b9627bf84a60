/*
 * Describes a company owner record read from input, with every field optional, and supplies the
 * Play JSON format that reads and writes it.
 */
package perimeters.domain.input

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

case class CompanyOwnerInput(
  id: Option[Int],
  contributorCode: Option[Int],
  name: Option[String],
  comment: Option[String],
  address: Option[String],
  additionalAddress: Option[String],
  postalCode: Option[String],
  cityCode: Option[String],
  usualCityName: Option[String],
  propertyType: Option[Int]
)

object CompanyOwnerInput {
  /**
   * Jsonx derives the format from the case class fields at compile time, using the imported
   * encoder implicit.
   */
  implicit val format: Format[CompanyOwnerInput] = Jsonx.formatCaseClass[CompanyOwnerInput]
}
