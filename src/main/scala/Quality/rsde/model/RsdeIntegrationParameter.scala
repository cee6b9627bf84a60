/*
 * Carries an optional campaign id, an optional station list and the required file content,
 * convertible to and from Play JSON.
 */
package Quality.rsde.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class RsdeIntegrationParameter(campaignId: Option[Double],
                                    stations: Option[Seq[String]],
                                    fileContent: String)

object RsdeIntegrationParameter {
  /**
   * This Format reads and writes JSON, and reading fails when fileContent is absent.
   */
  implicit val format: Format[RsdeIntegrationParameter] = Jsonx.formatCaseClass[RsdeIntegrationParameter]
}
