/*
 * Holds the settings for a hydrobiology data import (station selection, dates, codes, producers to
 * exclude and which extra data to add) and provides a JSON format for reading and writing them.
 */
package Quality.hydrobio.filter

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import constant.IntegrationType.DATA_INTEGRATION
import model.ImportQualityDefaultValue
import play.api.libs.json.Format

/**
 * Defaults for code built in Scala: stations are picked in "codesMode", the data type is
 * DATA_INTEGRATION, and the index, taxon, fish and station-update flags are Some(false).
 */
case class AlvoriaHydrobioFilter(
    selectStationsMode: String = "codesMode",
    dataTypes: Option[String] = Some(DATA_INTEGRATION),
    parameterCodes: Option[String] = None,
    date_first: Option[String] = None,
    date_end: Option[String] = None,
    stationCodes: Option[Seq[String]] = None,
    excludedProducers: Option[Seq[Int]] = None,
    qualityDefaultValue: Option[ImportQualityDefaultValue] = None,
    departmentCodes: Option[String] = None,
    city: Option[String] = None,
    addIndice: Option[Boolean] = Some(false),
    addTaxon: Option[Boolean] = Some(false),
    addFish: Option[Boolean] = Some(false),
    stationUpdate: Option[Boolean] = Some(false),
    supports: Option[Seq[String]] = None,
    campaignId: Option[Double] = None
)

object AlvoriaHydrobioFilter {
  /**
   * The Jsonx macro derives this format from the constructor fields at compile time, so adding or
   * renaming a field changes the JSON keys.
   */
  implicit val format: Format[AlvoriaHydrobioFilter] = Jsonx.formatCaseClass[AlvoriaHydrobioFilter]
}
