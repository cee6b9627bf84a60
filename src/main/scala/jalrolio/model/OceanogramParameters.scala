package jalrolio.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

/** Contains the parameters needed to query data to plot an oceanogram.
 *
 *  @param station  The station to request data to
 *  @param offset   The offset of the vertical axis
 */
case class OceanogramParameters
  (station: String
  ,offset: Option[String] = None
  )

object OceanogramParameters {
  /**
   * Derives both reading and writing; the imported encoder must stay in scope for field-name
   * mapping.
   */
  implicit val jsonReads: Format[OceanogramParameters] = Jsonx.formatCaseClass[OceanogramParameters]
}
