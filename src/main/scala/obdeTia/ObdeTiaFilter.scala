/*
 * Holds the settings of an ObdeTia control run as one immutable case class and gives it a Play
 * JSON Format, so the whole settings object can be read or written in one step. Nested
 * StationThreshold values need their own Format in implicit scope.
 */
package obdeTia

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.station.threshold.StationThreshold
import play.api.libs.json.Format

/**
 * Only whichExecutionMode, dataType and obdeTiaMode must be given when constructing; every
 * other setting defaults to None.
 */
case class ObdeTiaFilter(
    whichExecutionMode: String,
    jobExecutionIdToControl: Option[Long] = None,
    jobToControl: Option[Int] = None,
    minHistoDaysRequired: Option[Int] = None,
    dataType: String,
    obdeTiaMode: String,
    percent: Option[Int] = None,
    thresholds: Option[Seq[StationThreshold]] = None,
    noChangesOk: Option[Boolean] = None,
    statusOk: Option[Int] = None,
    qualificationOk: Option[Int] = None,
    noChangesKo: Option[Boolean] = None,
    autoDeleteKo: Option[Boolean] = None,
    statusKo: Option[Int] = None,
    qualificationKo: Option[Int] = None,
    createThechnicalEvent: Option[Boolean] = None,
    sendEmail: Option[Boolean] = None,
    emails: Option[String] = None,
    createCMS: Option[Boolean] = None,
    cmsCategory: Option[Int] = None,
    cmsStatus: Option[Int] = None,
    alertDelayDays: Option[Int] = None
)

/**
 * Keeping the Format in the companion object lets Play JSON find it implicitly without an import.
 */
object ObdeTiaFilter {
  /**
   * Derived by Jsonx for all 22 fields.
   */
  implicit val format: Format[ObdeTiaFilter] = Jsonx.formatCaseClass[ObdeTiaFilter]
}
