package ades.model.alvoriaCall

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class AlvoriaCodesResult(count: Int,
                             next: Option[String],
                             data: Seq[AlvoriaCode])

object AlvoriaCodesResult {
  /**
   * Derived from the field names, so it needs an implicit Format[AlvoriaCode].
   */
  implicit val format: Format[AlvoriaCodesResult] = Jsonx.formatCaseClass[AlvoriaCodesResult]
}
