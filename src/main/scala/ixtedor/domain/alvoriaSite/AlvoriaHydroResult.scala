package ixtedor.domain.alvoriaSite

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class AlvoriaHydroResult(count: Int, data: Seq[AlvoriaHydroSite])

object AlvoriaHydroResult {
  /**
   * JSON keys must be count and data; AlvoriaHydroSite needs an implicit Format.
   */
  implicit val format: Format[AlvoriaHydroResult] = Jsonx.formatCaseClass[AlvoriaHydroResult]
}
