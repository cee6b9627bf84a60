/*
 * Builds hydrometer records either from JSON with fields id and code, or from SQL rows through
 * anorm.
 */
package zenleza.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, Reads}

case class HydrometerZenleza(id: Int, code: Option[String])

object HydrometerZenleza {
  implicit val hydrometerReads: Reads[HydrometerZenleza] = Json.reads[HydrometerZenleza]
  implicit val parser: RowParser[HydrometerZenleza] = {
    // Column codestation fills id, and a NULL codehydro becomes None.
    get[Int]("codestation") ~
    get[Option[String]]("codehydro") map {
      case id ~ code =>
        HydrometerZenleza(id, code)
    }
  }
}
