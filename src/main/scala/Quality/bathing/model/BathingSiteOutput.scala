package Quality.bathing.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/** Represents a bathing Site with a less information and a relative heavy
  * generated label / title for flat results (CSV or spreadsheets)
  *
  * @param objectId an id field.
  * @param departmentCode the code of the department.
  * @param cityCode the ID of the city.
  * @param cityName the name of the city.
  * @param label a generated label.
  * @param xCoordinate the x coordinate.
  * @param yCoordinate the y coordinate.
  */
case class BathingSiteOutput(
    objectId: String,
    departmentCode: String,
    cityCode: String,
    cityName: String,
    label: String,
    xCoordinate: Option[Double] = None,
    yCoordinate: Option[Double] = None)

object BathingSiteOutput {
  /**
   * Despite its name this is a full Format, used for both reading and writing; as an implicit in
   * the companion, Play JSON finds it without an import.
   */
  implicit val writes: Format[BathingSiteOutput] =
    Jsonx.formatCaseClass[BathingSiteOutput]
}
