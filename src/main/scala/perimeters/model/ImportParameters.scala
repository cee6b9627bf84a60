/*
 * Carries one folder id for an import, with a JSON format for it.
 */
package perimeters.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class ImportParameters(folderId: Int)

object ImportParameters {
  /**
   * Jsonx derives both reading and writing from the case class fields.
   */
  implicit val format: Format[ImportParameters] = Jsonx.formatCaseClass[ImportParameters]
}
