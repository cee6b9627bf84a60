/*
 * Holds optional parameters for a hydro job, a stations mode plus city and department lists, with
 * a derived play-json Format.
 */
package ixtedor.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * Omitted constructor arguments default to Some values, not None.
 */
case class HydroJobParams(stationsMode: Option[String] = Some("stations"),
                          cities: Option[Seq[String]] = Some(Nil),
                          departments: Option[Seq[String]] = Some(Nil))

object HydroJobParams {
  /**
   * A Format both reads and writes, so the name jsonReads covers serialisation too.
   */
  implicit val jsonReads: Format[HydroJobParams] = Jsonx.formatCaseClass[HydroJobParams]
}
