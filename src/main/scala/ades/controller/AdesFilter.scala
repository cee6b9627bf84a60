/*
 * Holds a set of filter settings as a case class with defaults, and derives a Play JSON Format for
 * it so the settings can be read from and written to JSON.
 */
package ades.controller
import play.api.libs.json._
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._
import ai.x.play.json._
import ai.x.play.json.Encoders.encoder

/**
 * Every field except selectStationsMode is an Option, so an unset setting is None.
 */
case class AdesFilter(
    dataManager: Option[Int] = None,
    nbGroupCall: Option[Int] = Some(10),
    descriptionImportMode: Option[String] = Some("all"),
    selectStationsMode: String = "codesMode",
    syncEvents: Option[Boolean] = Some(true),
    syncNetworks: Option[Boolean] = Some(true),
    excludedProducers: Option[Seq[Int]] = None,
    recentHistoReplacePeriod: Option[Int] = None,
    stationCodes: Option[Seq[String]] = None,
    addCodesToADESNetwork: Option[Boolean] = None,
    selectedNetwork: Option[Int] = None,
    dontCheckInternalReferences: Option[Boolean] = None,
    departmentCodes: Option[String] = None,
    network: Option[Int] = None)

object AdesFilter {
  /**
   * This implicit is what Play JSON calls resolve when converting AdesFilter.
   */
  implicit val format: Format[AdesFilter] = Jsonx.formatCaseClass[AdesFilter]
}
