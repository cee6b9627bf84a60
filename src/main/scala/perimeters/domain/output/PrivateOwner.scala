/*
 * Describes a private property owner, with JSON conversion for the case class and an Anorm row
 * parser that turns a database row into one owner.
 */
package perimeters.domain.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm.{RowParser, ~}
import play.api.libs.json.Format
import org.joda.time.DateTime
import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}

case class PrivateOwner (
  id: Int,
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
  propertyType: Option[Int])

object PrivateOwner {
  /**
   * Reads and writes are derived from the case class field names. The DateTime values rely on the
   * imported implicit formats being in scope.
   */
  implicit val format: Format[PrivateOwner] = Jsonx.formatCaseClass[PrivateOwner]

  val parser: RowParser[PrivateOwner] = {
      // Only the owner id is a plain Int, so a NULL id makes the row fail to parse. Every other
      // column maps NULL to None.
      get[Int]("idproprietaire") ~
      get[Option[Int]]("codecontact") ~
      get[Option[String]]("nom") ~
      get[Option[String]]("prenoms") ~
      get[Option[String]]("commentaire") ~
      get[Option[DateTime]]("datenaissance") ~
      get[Option[String]]("lieunaissance") ~
      get[Option[String]]("adresse") ~
      get[Option[String]]("complementadresse") ~
      get[Option[String]]("codepostal") ~
      get[Option[String]]("codecommune") ~
      get[Option[String]]("nomcommuneusuel") ~
      get[Option[Int]]("typepropriete") map {
        // Values bind by position in the chain above, not by name. Reordering one side alone would
        // silently swap same-typed fields such as name and firstname.
        case id ~codeContact ~name ~firstname ~comment ~dateOfBirth ~placeOfBirth ~address ~additionalAddress ~postalCode ~
          cityCode ~usualCityName ~propertyType => PrivateOwner(id, codeContact, name, firstname, comment, dateOfBirth,
          placeOfBirth, address, additionalAddress, postalCode, cityCode, usualCityName, propertyType)
      }
  }
}
