/*
 * Bathing-quality filter settings with defaults, plus a JSON format derived from the case class
 * fields.
 */
package Quality.bathing.controller

import play.api.libs.json._
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import constant.IntegrationType

case class BathingFilter(
  selectStationsMode: String = "stationsMode",

  dataTypes: Option[String] = Some(IntegrationType.DATA_INTEGRATION),

  producer: Option[Double] = None,
  labo: Option[Double] = None,

  fraction: Option[Double] = None
)

object BathingFilter {
  /**
   * Jsonx builds the reader and writer from the constructor fields, so renaming or adding a field
   * changes the JSON shape.
   */
  implicit val format: Format[BathingFilter] = Jsonx.formatCaseClass[BathingFilter]
}
