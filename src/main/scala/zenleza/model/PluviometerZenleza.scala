/*
 * Builds pluviometer records either from JSON with fields id and code, or from SQL rows through
 * anorm.
 */
package zenleza.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, Reads}

case class PluviometerZenleza(id: Int, code: Option[String])

object PluviometerZenleza {
  implicit val pluviometerReads: Reads[PluviometerZenleza] = Json.reads[PluviometerZenleza]
  implicit val parser: RowParser[PluviometerZenleza] = {
    // Column codepluviometre fills id and identifiant fills code, with NULL giving None.
    get[Int]("codepluviometre") ~
    get[Option[String]]("identifiant") map {
      case id ~ code =>
        PluviometerZenleza(id, code)
    }
  }
}
