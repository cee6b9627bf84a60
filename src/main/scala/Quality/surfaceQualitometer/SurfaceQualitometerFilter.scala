/*
 * Holds optional settings, each an Option defaulting to None, and supplies the implicit Play JSON
 * Format that converts them to and from JSON. The companion's macro uses the encoder imported from
 * Encoders to turn field names into JSON keys.
 */
package Quality.surfaceQualitometer

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import model.ImportQualityDefaultValue
import play.api.libs.json.Format

/**
 * SurfaceQualitometerFilter() sets no criterion at all; stationCodes and excludedProducers hold
 * lists, while the other fields hold single values.
 */
case class SurfaceQualitometerFilter(
                                      dataIntegration: Option[String] = None,
                                      parameterCodes: Option[String] = None,
                                      stationCodes: Option[Seq[String]] = None,
                                      excludedProducers: Option[Seq[Int]] = None,
                                      sampler: Option[Int] = None,
                                      producer: Option[Int] = None,
                                      labo: Option[Int] = None,
                                      support: Option[Int] = None,
                                      fraction: Option[Int] = None,
                                      status: Option[Int] = None,
                                      qualification: Option[Int] = None,
                                      campaignId: Option[Double] = None,
                                      qualityDefaultValue: Option[ImportQualityDefaultValue] = None,
                                      recentHistoReplacePeriod: Option[Int] = None
                                    )

/**
 * A format in the companion is in implicit scope, so callers need no extra import to read or write
 * this type.
 */
object SurfaceQualitometerFilter {
  // Macro-derived format: collects every field error on read, drops null fields on write
  implicit val format: Format[SurfaceQualitometerFilter] = Jsonx.formatCaseClass[SurfaceQualitometerFilter]
}
