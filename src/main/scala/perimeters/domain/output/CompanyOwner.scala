/*
 * Reads an owner record from a database row with French column names and converts it to and from
 * JSON, where only the id is required.
 */
package perimeters.domain.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{RowParser, SqlParser, ~}
import play.api.libs.json.Format

case class CompanyOwner(id: Int, contributorCode: Option[Int], name: Option[String], comment: Option[String],
                        address: Option[String], additionalAddress: Option[String], postalCode: Option[String],
                        cityCode: Option[String], usualCityName: Option[String], propertyType: Option[Int],
                        siret: Option[String])

object CompanyOwner {
  /**
   * Jsonx builds this from the case class fields, so JSON keys follow the Scala field names rather
   * than the column names.
   */
  implicit val format: Format[CompanyOwner] = Jsonx.formatCaseClass[CompanyOwner]

  val parser: RowParser[CompanyOwner] = {
    // Only idproprietaire is read as a plain Int, so a NULL there fails the parse; every other
    // column turns NULL into None.
    SqlParser.get[Int]("idproprietaire") ~
    SqlParser.get[Option[Int]]("codeintervenant") ~
    SqlParser.get[Option[String]]("nom") ~
    SqlParser.get[Option[String]]("commentaire") ~
    SqlParser.get[Option[String]]("adresse") ~
    SqlParser.get[Option[String]]("complementadresse") ~
    SqlParser.get[Option[String]]("codepostal") ~
    SqlParser.get[Option[String]]("codecommune") ~
    SqlParser.get[Option[String]]("nomcommuneusuel") ~
    SqlParser.get[Option[Int]]("typepropriete") ~
    SqlParser.get[Option[String]]("siret") map { case id ~ contributorCode ~ name ~ comment ~ address ~
      additionalAddress ~ postalCode ~ cityCode ~ cityName ~ propertyType ~ siret =>
      // Arguments follow the order of the ~ chain, so nomcommuneusuel, bound as cityName, fills
      // usualCityName.
      CompanyOwner(id, contributorCode, name, comment, address, additionalAddress, postalCode, cityCode,
        cityName, propertyType, siret)
    }
  }
}
