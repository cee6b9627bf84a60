/*
 * Holds an optional integration-mode filter and its case-class-derived JSON format.
 */
package alvoria.domain.piezo

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class AlvoriaFilter(integrationMode: Option[String] = None)

object AlvoriaFilter {
  /**
   * Jsonx builds both reads and writes from the case class fields.
   */
  implicit val format: Format[AlvoriaFilter] = Jsonx.formatCaseClass[AlvoriaFilter]
}
