/*
 * Holds one station record with a numeric id, an optional code and an optional creation date, and
 * can build it either from a database result row or from JSON.
 */
package ixtedor.model

import anorm.{~, RowParser}
import anorm.SqlParser._
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import play.api.libs.json._
import org.joda.time.DateTime

case class IxtedorStation(id: Double, stationCode: Option[String], creationDate: Option[DateTime])

object IxtedorStation {
  /**
   * Reads the columns codestation, codehydro and datecreation; a null codehydro or datecreation
   * becomes None, but codestation is not optional, so it must be non-null.
   */
  implicit val parser: RowParser[IxtedorStation] = {
    get[Double]("codestation") ~
      get[Option[String]]("codehydro") ~
      get[Option[DateTime]]("datecreation") map {
      case id ~ stationCode ~ creationDate => IxtedorStation(id, stationCode, creationDate)
    }
  }
  implicit val reads: Reads[IxtedorStation] = Json.reads[IxtedorStation]
}
