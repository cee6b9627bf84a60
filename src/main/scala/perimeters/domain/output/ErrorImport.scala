/*
 * Holds one error entry (level, line, optional perimeter, city and parcel, and remark) with a Play
 * JSON Format for it.
 */
package perimeters.domain.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class ErrorImport(level: Int,
                       line: Int,
                       perimeter: Option[String],
                       city: Option[String],
                       parcel: Option[String],
                       remark: String)

object ErrorImport {
  /**
   * Jsonx derives reads and writes from the case class fields, so renaming or adding a field
   * changes the JSON shape.
   */
  implicit val format: Format[ErrorImport] = Jsonx.formatCaseClass[ErrorImport]
}
