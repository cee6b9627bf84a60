/*
 * Describes a filter for station quality data as an immutable value: how stations are selected,
 * plus optional codes, network, campaign and excluded producers, with its JSON Format in the
 * companion object.
 */
package Quality.alvoria.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * Every field has a default, so AlvoriaQualityFilter() gives selectStationsMode "codesMode" and
 * leaves every other field None.
 */
case class AlvoriaQualityFilter(
                                selectStationsMode: String = "codesMode",
                                dataIntegration: Option[String] = None,
                                parameterCodes: Option[String] = None,
                                stationCodes: Option[Seq[String]] = None,
                                addCodesToADESNetwork: Option[Boolean] = None,
                                selectedNetwork: Option[Int] = None,
                                campaignId: Option[Double] = None,
                                excludedProducers: Option[Seq[Int]] = None,
                                departmentCodes: Option[String] = None,
                                network: Option[Int] = None
                              )

object AlvoriaQualityFilter {
  /**
   * The Format is implicit, so Play JSON reads and writes find it wherever the companion is in
   * scope; Jsonx derives it field by field, and the imported encoder sets how each field name maps
   * to a JSON key.
   */
  implicit val format: Format[AlvoriaQualityFilter] = Jsonx.formatCaseClass[AlvoriaQualityFilter]
}
