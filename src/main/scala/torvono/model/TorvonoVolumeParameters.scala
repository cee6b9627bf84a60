/*
 * Holds one parameter set as a case class and supplies a Play JSON Reads so the set can be parsed
 * from a JSON object.
 */
package torvono.model

import play.api.libs.json.{Json, Reads}

case class TorvonoVolumeParameters(
                                         sheet: String,
                                         filter: Option[String],
                                         dateColumn: Int,
                                         renameFile: Option[Boolean],
                                         stationId: Int,
                                         stationCode: String,
                                         firstLine: Int,
                                         columnId: Int
                                       )

object TorvonoVolumeParameters {
  /**
   * The macro matches JSON keys to field names; a missing or null filter or renameFile becomes
   * None, while any other missing or mistyped field makes the read fail with a JsError.
   */
  implicit val jsonReads: Reads[TorvonoVolumeParameters] = Json.reads
}
