/*
 * Holds a private owner's identity, birth, address and property-type details as optional fields,
 * with a Play JSON Format derived for reading and writing them.
 */
package perimeters.domain.input

import ai.x.play.json._
import ai.x.play.json.Encoders.encoder
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

case class PrivateOwnerInput(
  id: Option[Int],
  contactCode: Option[Int],
  name: Option[String],
  firstname: Option[String],
  comment: Option[String],
  dateOfBirth: Option[DateTime],
  placeOfBirth: Option[String],
  address: Option[String],
  additionalAddress: Option[String],
  postalCode: Option[String],
  cityCode: Option[String],
  usualCityName: Option[String],
  propertyType: Option[Int]
)

object PrivateOwnerInput{
  /**
   * Builds the Format from the case class fields at compile time, so adding or renaming a field
   * changes the JSON keys; the DateTime field needs an implicit Format in scope.
   */
  implicit val format: Format[PrivateOwnerInput] = Jsonx.formatCaseClass[PrivateOwnerInput]
}
