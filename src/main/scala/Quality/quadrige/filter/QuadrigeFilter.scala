/*
 * Holds the criteria for a Quadrige quality-data selection and converts them to and from JSON.
 * Every field except the station selection mode is optional, and the companion's implicit Format
 * lets Play JSON read or write the filter wherever it is in scope.
 */
package Quality.quadrige.filter

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import model.ImportQualityDefaultValue
import play.api.libs.json._

/**
 * selectStationsMode defaults to "codesMode", and every other criterion defaults to None, so a
 * filter built with no arguments sets none of them.
 */
case class QuadrigeFilter(selectStationsMode: String = "codesMode",
                          dataIntegration: Option[String] = None,
                          parameterCodes: Option[String] = None,
                          date_first: Option[String] = None,
                          date_end: Option[String] = None,
                          stationCodes: Option[Seq[String]] = None,
                          excludedProducers: Option[Seq[Int]] = None,
                          qualityDefaultValue: Option[ImportQualityDefaultValue] = None,
                          network: Option[Int] = None,
                          campaignId: Option[Double] = None,
                          codesMassesEau: Option[String] = None,
                          supports: Option[Seq[String]] = None
                         )

object QuadrigeFilter {
  /**
   * The Jsonx macro derives this Format from the case class fields, so adding or renaming a field
   * changes the JSON keys that are read and written.
   */
  implicit val format: Format[QuadrigeFilter] = Jsonx.formatCaseClass[QuadrigeFilter]
}
