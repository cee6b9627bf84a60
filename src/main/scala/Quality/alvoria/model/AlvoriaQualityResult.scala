package Quality.alvoria.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class AlvoriaQualityResult(
                      count: Int,
                      next: Option[String],
                      data: Seq[AlvoriaQualityAnalysis]
                      )
object AlvoriaQualityResult{
  /**
   * Jsonx macro needs the encoder import and an implicit Format[AlvoriaQualityAnalysis].
   */
  implicit val format: Format[AlvoriaQualityResult] = Jsonx.formatCaseClass[AlvoriaQualityResult]
}
