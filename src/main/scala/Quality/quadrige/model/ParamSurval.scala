/*
 * Holds a parameter record with its unit, support and optional names and taxon, plus a JSON format
 * derived from the case class fields.
 */
package Quality.quadrige.model

import play.api.libs.json._

case class ParamSurval(
                        param_id: String,
                        param_unit: String,
                        param_name: Option[String],
                        support_id: String,
                        support_name: Option[String],
                        taxon_id: Option[String],
                        taxon_name: Option[String]
                      )

object ParamSurval {

  import ai.x.play.json.Jsonx
  import ai.x.play.json.Encoders.encoder

  /**
   * Being implicit, this format is found automatically wherever Play JSON reads or writes a
   * ParamSurval.
   */
  implicit val format: Format[ParamSurval] = Jsonx.formatCaseClass[ParamSurval]
}
