/*
 * Carries an optional numeric campaign id, an optional list of stations and the file text,
 * readable and writable as JSON.
 */
package Quality.edilabo.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class EdilaboIntegrationParameter(campaignId: Option[Double], stations: Option[Seq[String]], fileContent: String)

object EdilaboIntegrationParameter {

  /**
   * Jsonx derives this Play JSON format from the case class fields.
   */
  implicit val format: Format[EdilaboIntegrationParameter] = Jsonx.formatCaseClass

}
