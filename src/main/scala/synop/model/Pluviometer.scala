/*
 * Builds Pluviometer values from SQL rows through an Anorm parser, or from JSON objects.
 */
package synop.model

import anorm.SqlParser._
import anorm.~
import play.api.libs.functional.syntax._
import play.api.libs.json.{Json, Reads}

case class Pluviometer (id: Int, code: Option[String])

object Pluviometer {
  implicit val parser = {
    get[Int]("codepluviometre") ~
      get[Option[String]]("identifiant") map {
      case id ~ code => Pluviometer(id, code)
    }
  }

  implicit val pluviometerReads: Reads[Pluviometer] = Json.reads[Pluviometer]
}
