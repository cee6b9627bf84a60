package alvoria.model.piezo

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class AlvoriaTrPiezoResult(count: Int, next: Option[String], data: Seq[AlvoriaTrPiezoMeasure])

object AlvoriaTrPiezoResult {
  /**
   * Derived format needs an implicit Format for AlvoriaTrPiezoMeasure in scope.
   */
  implicit val format: Format[AlvoriaTrPiezoResult] = Jsonx.formatCaseClass[AlvoriaTrPiezoResult]
}
