/*
 * Holds an integer id and column, with a Play JSON format for both.
 */
package cydenix.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class CSVDataColumn(id: Int, column: Int)

object CSVDataColumn {
  /**
   * Format both reads and writes, despite the name.
   */
  implicit val jsonReads: Format[CSVDataColumn] = Jsonx.formatCaseClass[CSVDataColumn]
}
