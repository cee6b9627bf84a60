/*
 * Holds the filter settings for an oceanogram query and turns them to and from JSON. Boolean flags
 * pick which series to include, the paired Dt integers go with those flags, the other optional
 * integers and strings narrow the results, and only delta has no default. The companion object
 * supplies the implicit Play JSON Format.
 */
package jalrolio.controller

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * The Scala defaults apply only when the class is built in code. For example,
 * OceanogramFilter(delta = "x") has height set to Some(true), heightDt set to Some(4), the other
 * flags set to Some(false) and every other field set to None.
 */
case class OceanogramFilter(
                             importMode: Option[String] = None,
                             height: Option[Boolean] = Some(true),
                             forecastTide: Option[Boolean] = Some(false),
                             surcharge: Option[Boolean] = Some(false),
                             withEvents: Option[Boolean] = Some(false),
                             surchargeReal: Option[Boolean] = Some(false),
                             status: Option[Int] = None,
                             qualification: Option[Int] = None,
                             producer: Option[Int] = None,
                             validator: Option[Int] = None,
                             manager: Option[Int] = None,
                             nature: Option[String] = None,
                             obtainingMode: Option[Int] = None,
                             surchargeDt: Option[Int] = None,
                             surchargeRealDt: Option[Int] = None,
                             heightDt: Option[Int] = Some(4),
                             forecastTideDt: Option[Int] = None,
                             surchargeandforecast: Option[Boolean] = Some(false),
                             surchargeandforecastDt: Option[Int] = None,
                             tide: Option[Boolean] = Some(false),
                             tideDt: Option[Int] = None,
                             delta: String
                             )

object OceanogramFilter {
  /**
   * Jsonx.formatCaseClass builds the Format with a macro, using the field-name encoder imported
   * from Encoders.
   */
  implicit val format: Format[OceanogramFilter] = Jsonx.formatCaseClass[OceanogramFilter]
}
