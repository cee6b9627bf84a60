/*
 * Defines a three-string record, with Jsonx-derived JSON conversions and an Anorm row parser that
 * builds it from the SQL columns name, format and directory.
 */
package xsd

import anorm.SqlParser._
import anorm._
import play.api.libs.json._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders._

case class xsdParam (name: String, format: String, directory: String)

object xsdParam {
  implicit val xsdParamOutput: Writes[xsdParam] = Jsonx.formatCaseClass[xsdParam]
  implicit val reads: Format[xsdParam] = Jsonx.formatCaseClass[xsdParam]

  // anorm parser
  val parser: RowParser[xsdParam] = {
    // Columns are read by label, so the query must return all three names; their order in the
    // result set does not matter.
    get[String]("name") ~
      get[String]("format") ~
      get[String]("directory") map {
      case name ~ format ~ directory =>
        xsdParam(name, format, directory)
    }
  }
  implicit val readXsdParam:Reads[xsdParam] = Jsonx.formatCaseClass[xsdParam]
}
