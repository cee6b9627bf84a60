/*
 * Holds the settings for one import run over a list of WMStation values, and gives them a Play
 * JSON Format. The settings are an API mode and the product names for daily and hourly
 * observations and forecasts. They also include day counts or a start and end date, and optional
 * integer settings for each measure.
 */
package galriLor

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormatOpt
import org.joda.time.DateTime
import play.api.libs.json._

/**
 * Every field has a default, so GalriLorFilter() gives a filter with no stations and all
 * options None, with only apiMode and the four product names set.
 */
case class GalriLorFilter( stations : Seq[WMStation] = Nil,
                                  apiMode: String = "JSON",
                                  dailyObsProduct: String = "leopard_fr_daily",
                                  hourlyObsProduct: String = "leopard_fr_hourly",
                                  dailyPrevProduct: String = "ccmto_forecast_fr_daily",
                                  hourlyPrevProduct: String = "ccmto_forecast_fr",
                                  importMode: Option[Int] = None, obsDays: Option[Int] = None,
                                  prevDays: Option[Int] = None, startDate: Option[DateTime] = None,
                                  endDate: Option[DateTime] = None, rain: Option[Int] = None,
                                  radiation: Option[Int] = None, temperature: Option[Int] = None,
                                  humidity: Option[Int] = None, forecastId: Option[Int] = None, ETP: Option[Int] = None)

object GalriLorFilter {
  /**
   * Play finds this Format implicitly because it is in the companion object. The DateTime fields
   * use the imported datetimeFormat and datetimeFormatOpt implicits, and the Jsonx macro needs the
   * imported encoder.
   */
  implicit val format: Format[GalriLorFilter] = Jsonx.formatCaseClass[GalriLorFilter]
}
