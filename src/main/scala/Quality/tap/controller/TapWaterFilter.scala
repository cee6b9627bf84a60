/*
 * Holds the criteria for a tap-water quality import and turns the requested import modes into
 * flags. Unset fields fall back to the configured station types, station integration switched on,
 * and a date window bounded by two DateUtil constants.
 */
package Quality.tap.controller

import Quality.tap.constants.TapWaterConstants
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import constant.ImportMode
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format
import util.DateUtil

case class TapWaterFilter(
                           codes: Option[Seq[String]] = None,
                           codesType: Option[String] = None,
                           stationTypes: Option[Seq[String]] = Some(TapWaterConstants.STATION_TYPES),
                           stationIntegration: Option[Boolean] = Some(true),
                           dataIntegration: Option[String] = None,
                           beginDate: Option[DateTime] = Some(DateUtil.BEGIN_DATE_1940),
                           endDate: Option[DateTime] = Some(DateUtil.BEGIN_DATE_2050),
                           producer: Option[Double] = None,
                           labo: Option[Double] = None,
                           fraction: Option[Double] = None,
                           recentHistoReplacePeriod: Option[Int] = None
                         ) {
  /**
   * Returns (integrate stations, import data, replace history). A missing stationIntegration
   * counts as false, and missing dataTypes count as Seq(ADD_LAST_DATA), so None gives (…, true,
   * false). Seq(NOTHING) gives false for data import, since only a mode other than NOTHING enables
   * it.
   */
  def dataIntegrations(dataTypes: Option[Seq[String]]) = (
    this.stationIntegration.getOrElse(false),
    dataTypes.getOrElse(Seq(ImportMode.ADD_LAST_DATA)).exists(importType => importType != ImportMode.NOTHING),
    dataTypes.getOrElse(Seq(ImportMode.ADD_LAST_DATA)).contains(ImportMode.REPLACE_HISTO)

  )
}

object TapWaterFilter {
  /**
   * The JSON format is built from the case-class fields by Jsonx, so adding a field changes the
   * JSON shape.
   */
  implicit val format: Format[TapWaterFilter] = Jsonx.formatCaseClass[TapWaterFilter]
}
