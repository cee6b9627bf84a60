/*
 * Pairs a station identifier with two optional boolean flags and gives the pair a play-json
 * Format.
 */
package alvoria.domain.piezo

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

import play.api.libs.json.Format

case class AlvoriaParameter(
    station: String,
    chronic: Option[Boolean],
    chronic_tr: Option[Boolean],
)

object AlvoriaParameter {
  /**
   * Though named for reading, this is a full Format, so it also writes JSON.
   */
  implicit val jsonReads: Format[AlvoriaParameter] = Jsonx.formatCaseClass[AlvoriaParameter]
}
