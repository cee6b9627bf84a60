/*
 * A station record with a numeric id, a code and a creation time, which can be built from an SQL
 * row through an Anorm parser or from JSON through a derived Reads.
 */
package jalrolio.model

import anorm.SqlParser._
import anorm._
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Reads._
import play.api.libs.json._
import play.api.libs.functional.syntax._

case class JalroLioStation(id: Double,
                            code: String,
                            datecreation: DateTime)

object JalroLioStation {
  implicit val parser: RowParser[JalroLioStation] = {
    // The SQL columns codestation and codehydro fill id and code, while the JSON Reads expects the
    // case-class field names id, code and datecreation.
    get[Double]("codestation") ~
      get[String]("codehydro") ~
      get[DateTime]("datecreation") map {
      case id ~ code ~ datecreation =>
        JalroLioStation(id, code, datecreation)
    }
  }
  implicit val reads: Reads[JalroLioStation] = Json.reads[JalroLioStation]
}
