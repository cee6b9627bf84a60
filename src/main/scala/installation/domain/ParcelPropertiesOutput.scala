/*
 * Holds five optional parcel attributes and converts them to and from a JSON object through
 * play-json.
 */
package installation.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

case class ParcelPropertiesOutput (
                           section: Option[String],
                           numero: Option[String],
                           code_dep: Option[String],
                           nom_com: Option[String],
                           code_insee: Option[String]
                         )

object ParcelPropertiesOutput {
  /**
   * Named writes, but it is a full Format, so the same implicit handles both writing and reading
   * JSON.
   */
  implicit val writes: Format[ParcelPropertiesOutput] = Jsonx.formatCaseClass[ParcelPropertiesOutput]
}
