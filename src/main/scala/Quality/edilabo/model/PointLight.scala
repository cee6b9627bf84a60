/*
 * Models a record of five string fields and derives JSON Reads and Format instances for it with
 * the Jsonx case-class macro.
 */
package Quality.edilabo.model

import play.api.libs.json._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

case class PointLight(code: String, name: String, inseeCode: String, cityName: String, cdreseau: String)
object PointLight {
  implicit val read: Reads[PointLight] = Jsonx.formatCaseClass[PointLight]
  implicit val format: Format[PointLight] = Jsonx.formatCaseClass[PointLight]
}
