/*
 * Pairs a site code with a station code, and gives the pair a play-json format.
 */
package ixtedor.domain.alvoriaSite

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class AlvoriaHydroSite(code_site: String, code_station: String)

object AlvoriaHydroSite {
  /**
   * The format is derived from the case-class fields, so the JSON keys are code_site and
   * code_station.
   */
  implicit val format: Format[AlvoriaHydroSite] = Jsonx.formatCaseClass[AlvoriaHydroSite]
}
