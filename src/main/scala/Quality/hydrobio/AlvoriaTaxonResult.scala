/*
 * Holds one page of taxon results (a count, an optional next value and the taxa) with a Play JSON
 * Format to read and write it.
 */
package Quality.hydrobio

import Quality.hydrobio.model.TaxonAlvoria
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class AlvoriaTaxonResult(
                                    count: Int,
                                    next: Option[String],
                                    data: Seq[TaxonAlvoria]
                                  )

object AlvoriaTaxonResult {
  /**
   * Jsonx builds reads and writes from the fields, using the imported encoder and an implicit
   * Format for TaxonAlvoria.
   */
  implicit val format: Format[AlvoriaTaxonResult] = Jsonx.formatCaseClass[AlvoriaTaxonResult]
}
