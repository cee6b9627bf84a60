package alvoria.model.piezo

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class AlvoriaPiezoResult(count: Int, next: Option[String], data: Seq[AlvoriaPiezoMeasure])

object AlvoriaPiezoResult {
  /**
   * Derivation needs an implicit Format for AlvoriaPiezoMeasure in scope.
   */
  implicit val format: Format[AlvoriaPiezoResult] = Jsonx.formatCaseClass[AlvoriaPiezoResult]
}
