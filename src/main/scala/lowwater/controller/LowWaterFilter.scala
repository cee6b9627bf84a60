/*
 * A filter of optional codes and integration settings that can be read from and written to JSON,
 * and whose integration settings reduce to three boolean flags.
 */
package lowwater.controller

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import constant.IntegrationType
import play.api.libs.json.Format

case class LowWaterFilter(codes: Option[Seq[String]] = None,
                          stationIntegration: Option[Boolean] = Some(true),
                          dataIntegration: Option[String] = Some(IntegrationType.DATA_INTEGRATION)) {

  /**
   * Returns (station, data, full); full integration also sets the data flag, so
   * DATA_FULL_INTEGRATION gives (s, true, true), while None or an unknown string gives (s, false,
   * false), and a missing stationIntegration counts as false.
   */
  def dataIntegrations: (Boolean, Boolean, Boolean) = {
    (stationIntegration.getOrElse(false),
      dataIntegration.exists(integration => integration == IntegrationType.DATA_INTEGRATION || integration == IntegrationType.DATA_FULL_INTEGRATION),
      dataIntegration.contains(IntegrationType.DATA_FULL_INTEGRATION));
  }

}

object LowWaterFilter {
  /**
   * Jsonx derives both reads and writes for the case class.
   */
  implicit val format: Format[LowWaterFilter] = Jsonx.formatCaseClass[LowWaterFilter]
}
