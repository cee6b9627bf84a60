package establishment

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * With no arguments, the filter has codesType "city" and an empty codes list.
 */
case class EstablishmentFilter(codesType: String = "city", codes: Seq[String] = Seq.empty)

object EstablishmentFilter {
  /**
   * Implicit, so Play JSON picks it up wherever an EstablishmentFilter is read or written.
   */
  implicit val format: Format[EstablishmentFilter] = Jsonx.formatCaseClass[EstablishmentFilter]
}
