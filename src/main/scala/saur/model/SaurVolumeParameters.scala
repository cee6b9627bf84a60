/*
 * Volume import settings (sheet, station, data line, column) read from JSON by field name.
 */
package saur.model

import play.api.libs.json._

case class SaurVolumeParameters(sheet : String, stationId : Int, stationCode : String, dataLine : Int, columnId : Int)

object SaurVolumeParameters {
  implicit val jsonReads : Reads[SaurVolumeParameters] = Json.reads[SaurVolumeParameters]
}
