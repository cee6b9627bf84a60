package rendalix 

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * @param stations  Stations
 * @param addAROMEdata  Add AROME data
 * @param addARPEGEdata  Add ARPEGE data
 * @param addECMWFdata  Add ECMWF data
 * @param addECMWFSeedsdata  Add ECMWF SEEDS ensemble data
 */
case class MF_RadarFilter (

  importMode: Option[String] = None,

  stations: Seq[Seq[String]] = List(),

  group: Option[String] = None,

  addAROMEdata: Option[Boolean] = None,

  addARPEGEdata: Option[Boolean] = None,

  addECMWFdata: Option[Boolean] = None,

  addECMWFSeedsdata: Option[Boolean] = None

)
/**
 * Keeping the Format in the companion puts it in implicit scope, so JSON reads and writes of
 * MF_RadarFilter find it without an import.
 */
object MF_RadarFilter {
  // Field names go through the default name encoder; null values are left out when writing.
  implicit val format: Format[MF_RadarFilter] = Jsonx.formatCaseClass[MF_RadarFilter]
}
