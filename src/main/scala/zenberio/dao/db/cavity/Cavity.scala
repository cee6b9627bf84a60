/*
 * Represents one cavity record read from the database as a case class with twelve optional fields.
 * The companion object provides a JSON format for the class and an Anorm row parser that builds an
 * instance from a result row. The parser reads columns by name, so a query only needs to select
 * these twelve columns.
 */
package zenberio.dao.db.cavity

import ai.x.play.json.Jsonx
import org.joda.time.DateTime
import play.api.libs.json._
import ai.x.play.json.Encoders.encoder
import anorm.{RowParser, SqlParser}
import anorm.~
import fr.aquasys.utils.DateTimeFormatUtil._

/**
 * Every field is an Option, so a NULL or absent value becomes None rather than failing.
 */
case class Cavity(
                      id                    : Option[Int],
                      typeCode                 : Option[Int],
                      nature                  : Option[Int],
                      confidentiality         : Option[Boolean],
                      confidentialityCompany  : Option[String],
                      startDate               : Option[DateTime],
                      author                  : Option[String],
                      updateAuthor            : Option[String],
                      validityDate            : Option[DateTime],
                      validityAuthor          : Option[String],
                      broadcastAuthor         : Option[String],
                      location                : Option[String]
                    )

object Cavity {
  /**
   * The JSON format is derived from the fields, so renaming a field changes the JSON keys it reads
   * and writes.
   */
  implicit val format: Format[Cavity] = Jsonx.formatCaseClass[Cavity]

  /**
   * The id field is read from the codeinstallation column and location from positionnement. A
   * column missing from the selected row makes parsing fail.
   */
  val parser: RowParser[Cavity] = {
    SqlParser.get[Option[Int]]("codeinstallation") ~
    SqlParser.get[Option[Int]]("codetype") ~
    SqlParser.get[Option[Int]]("codenature") ~
    SqlParser.get[Option[Boolean]]("confidentialite") ~
    SqlParser.get[Option[String]]("entrepriseconfidentialite") ~
    SqlParser.get[Option[DateTime]]("datecreation") ~
    SqlParser.get[Option[String]]("auteur") ~
    SqlParser.get[Option[String]]("auteurmodification") ~
    SqlParser.get[Option[DateTime]]("datevalidation") ~
    SqlParser.get[Option[String]]("auteurvalidation") ~
    SqlParser.get[Option[String]]("auteurdiffusion") ~
    SqlParser.get[Option[String]]("positionnement") map {
      // The ~ pattern binds by position, so this order must follow both the column chain above and
      // the constructor's parameter order. Swapping two same-typed entries, such as author and
      // updateAuthor, still compiles but silently exchanges their values.
      case id ~  typeCode ~ nature ~ confidentiality ~ confidentialityCompany ~ startDate ~ author ~
        updateAuthor ~ validityDate ~ validityAuthor ~ broadcastAuthor ~ localisation =>
        Cavity(id, typeCode, nature, confidentiality, confidentialityCompany, startDate, author,
          updateAuthor, validityDate, validityAuthor, broadcastAuthor, localisation)
    }
  }
}
