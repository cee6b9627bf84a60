/*
 * Holds a single purge flag and lets Play JSON read and write it.
 */
package activity

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class ActivityFilter(
  purge: Boolean
)
object ActivityFilter {
  /**
   * Jsonx derives the format, mapping the field to a JSON key named purge.
   */
  implicit val format: Format[ActivityFilter] = Jsonx.formatCaseClass[ActivityFilter]
}
