/*
 * Defines an import-error record (level, line, optional perimeter, city and parcel, remark) with a
 * derived Play JSON format for it.
 */
package perimeters.model

import play.api.libs.json.Format

case class ErrorImport(level: Int, line: Int, perimeter: Option[String], city: Option[String], parcel: Option[String],
                       remark: String)

object ErrorImport{
  import ai.x.play.json.Encoders.encoder
  import ai.x.play.json.Jsonx

  /**
   * Being implicit, this format is found automatically wherever an ErrorImport is read from or
   * written to JSON.
   */
  implicit val format: Format[ErrorImport] = Jsonx.formatCaseClass[ErrorImport]
}
