/*
 * Pairs x and y doubles with two string labels and supplies implicit Play JSON reading and
 * writing.
 */
package era5

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class ERA5Coordinates(x: Double, y: Double, principal: String, name: String)
object ERA5Coordinates {
  /**
   * Jsonx derives this format from the four constructor fields.
   */
  implicit val format: Format[ERA5Coordinates] = Jsonx.formatCaseClass[ERA5Coordinates]
}
