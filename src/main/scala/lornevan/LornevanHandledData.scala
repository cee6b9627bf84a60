/*
 * Holds a category string and two integer fields, with a Play JSON format for both directions.
 */
package lornevan

import play.api.libs.json._
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx

case class LornevanHandledData(dataCategory: String, dataType: Int,  discriminate: Int)

object LornevanHandledData {
  /**
   * Being implicit in the companion, Play JSON finds this format without an explicit import.
   */
  implicit val format: Format[LornevanHandledData] = Jsonx.formatCaseClassUseDefaults[LornevanHandledData]
}
