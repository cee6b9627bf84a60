/*
 * Holds ValueVariable and ExternalData sequences and converts them to and from Play JSON.
 */
package jalrolio.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class Oceanogramme(valueVariable: Seq[ValueVariable], externalData: Seq[ExternalData])

object Oceanogramme {
  /**
   * Despite the name `writes`, this is a Format, so it reads JSON as well as writing it.
   */
  implicit val writes: Format[Oceanogramme] = Jsonx.formatCaseClass[Oceanogramme]
}
