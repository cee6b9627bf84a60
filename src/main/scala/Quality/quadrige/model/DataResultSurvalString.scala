/*
 * Wraps a sequence of ResultSurvalString values in one data field and gives it a Play JSON format.
 */
package Quality.quadrige.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class DataResultSurvalString(
  data: Seq[ResultSurvalString]
)

object DataResultSurvalString {
  /**
   * The macro-derived format reads and writes a data array, and needs a Format for
   * ResultSurvalString in scope.
   */
  implicit val format: Format[DataResultSurvalString] = Jsonx.formatCaseClass[DataResultSurvalString]
}
