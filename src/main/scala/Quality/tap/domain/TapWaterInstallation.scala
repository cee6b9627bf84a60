/*
 * Models a tap water installation with its monitoring points, and gives it JSON support: a derived
 * format for the bare record, plus a reader for an envelope holding a licence, the record and
 * optional field names.
 */
package Quality.tap.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._
import play.api.libs.functional.syntax._

case class TapWaterInstallation(
    departmentCode: String,
    code: String,
    name: String,
    `type`: String,
    nature: String,
    codeBRGM: Option[String],
    codeBSS: Option[String],
    inseecommune: Option[String],
    coord_x: Option[String],
    coord_y: Option[String],
    points: Seq[TapWaterMonitoringPoint]
)

object TapWaterInstallation {
  /**
   * The envelope reader below passes this format explicitly to parse "data".
   */
  implicit val writes: Format[TapWaterInstallation] = Jsonx.formatCaseClass[TapWaterInstallation]
  /**
   * Missing "licence" or "data" fails the whole read; an absent or null "fields" gives None.
   */
  implicit val reads: Reads[(String, TapWaterInstallation, Option[Seq[String]])] = (
    (JsPath \ "licence").read[String] and
    (JsPath \ "data").read[TapWaterInstallation](writes) and
    (JsPath \ "fields").readNullable[Seq[String]]
  ).tupled
}
