package jalrolio.model

import play.api.libs.json.{Reads, Format}
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders._

//
//      "properties": {
//        "pressure": {
//          "description": "Observed pressure in millibar",
//          "type": "integer"
//        },
//        "wind_velocity": {
//          "description": "Wind velocity in m/s, 10 min mean",
//          "type": "integer"
//        },
//        "wind_direction": {
//          "description": "Wind direction in degrees from north, 10 min mean",
//          "type": "integer"
//        },
//        "waves_height": {
//          "description": "significant wave height in m",
//          "type": "number",
//          "format": "double"
//        },
//        "waves_direction": {
//          "description": "Peak (dominant) wave direction in degrees from north",
//          "type": "integer"
//        },
//        "waves_period": {
//          "description": "Peak (dominant) wave period in s",
//          "type": "integer"
//        },
//        "current_at_surface_direction": {
//          "description": "Current at surface direction in degrees from north",
//          "type": "integer"
//        },
//        "current_at_surface_velocity": {
//          "description": "Current at surface velocity in m/s",
//          "type": "number",
//          "format": "double"
//        },
//        "datetime": {
//          "description": "Date and Time for the time series in UTC",
//          "type": "string"
//        },
//        "surge": {
//          "description": "Surge level relative to chart datum in metres",
//          "type": "number",
//          "format": "double"
//        },
//        "ssh": {
//          "description": "Uncorrected sea surface height value in metres",
//          "type": "number",
//          "format": "double"
//        }
//      },

case class ValueVariable(
    surge: Option[Double] = None,
    ssh: Option[Double] = None,
    pressure: Option[Int] = None,
    wind_velocity: Option[Int] = None,
    wind_direction: Option[Int] = None,
    waves_height: Option[Double] = None,
    waves_direction: Option[Int] = None,
    waves_period: Option[Int] = None,
    current_at_surface_direction: Option[Int] = None,
    current_at_surface_velocity: Option[Double] = None,
    datetime: String)

object ValueVariable {
  /**
   * Although named writes, this is a full Format, so it also reads single values. JSON keys are
   * the parameter names as written, so renaming a field changes the wire key. datetime is the only
   * non-Option field, so a record without it fails to parse.
   */
  implicit val writes: Format[ValueVariable] = Jsonx.formatCaseClass[ValueVariable]
  /**
   * Built from the Format above and reads a JSON array. One bad element fails the whole sequence
   * rather than being skipped.
   */
  implicit val reads: Reads[Seq[ValueVariable]] = Reads.seq[ValueVariable]
}
