/*
 * Models a result holding a count, optional next and last strings and a sequence of
 * ContaminantChimiqueAlvoria records, with an implicit Play JSON Format for reading and writing
 * it.
 */
package Quality.quadrige

import Quality.quadrige.model.ContaminantChimiqueAlvoria
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class AlvoriaContaminantChimiqueResult(count: Int,
                                           next: Option[String],
                                           last: Option[String],
                                           data: Seq[ContaminantChimiqueAlvoria])

object AlvoriaContaminantChimiqueResult {

  /**
   * The Jsonx macro derives this Format, which compiles only if a Format for
   * ContaminantChimiqueAlvoria is implicitly in scope.
   */
  implicit val format: Format[AlvoriaContaminantChimiqueResult] = Jsonx.formatCaseClass[AlvoriaContaminantChimiqueResult]
}
