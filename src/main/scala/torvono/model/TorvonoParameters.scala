/*
 * Holds the parameters for one station, decoded from JSON by Play's macro-generated reader.
 */
package torvono.model

import cydenix.model.CSVDataColumn
import play.api.libs.json.{Json, Reads}

case class TorvonoParameters(
    directory: Option[String],
    sheet: Option[String],
    filter: Option[String],
    stationCode: String,
    stationId: Int,
    factor: Option[Double],
    offset: Option[Double],
    data: Seq[CSVDataColumn],
    dateColumn: Option[Int],
    hourColumn: Option[Int],
    renameFile: Option[Boolean],
    conditionColumn: Option[Int],
    requiredValue: Option[String],
    nbParam: Int
)

object TorvonoParameters {
  /**
   * Option fields that are missing from the JSON become None; stationCode, stationId, data and
   * nbParam are required, and if any is missing the result is a JsError.
   */
  implicit val jsonReads: Reads[TorvonoParameters] = Json.reads[TorvonoParameters]
}
