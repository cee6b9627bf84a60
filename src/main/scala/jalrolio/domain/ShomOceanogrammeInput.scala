/*
 * Holds a JSON-mapped input with a required bss string and optional code, lon and lat, readable
 * singly or as an array.
 */
package jalrolio.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

case class ShomOceanogrammeInput(
  bss: String,
  code: Option[String] = None,
  lon: Option[String] = None,
  lat: Option[String] = None
)

object ShomOceanogrammeInput {
  implicit val writes: Format[ShomOceanogrammeInput] = Jsonx.formatCaseClass[ShomOceanogrammeInput]
  /**
   * Reuses the derived Format to read a JSON array element by element; one bad element fails the
   * whole read.
   */
  implicit val reads: Reads[Seq[ShomOceanogrammeInput]] = Reads.seq(writes)
}
