/*
 * Holds the criteria for an ERA5 query as one immutable value and gives it a play-json Format, so
 * it can be read from and written to JSON.
 */
package era5

import org.joda.time.DateTime
import play.api.libs.json.Format
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}

/**
 * Every field has a default, so ERA5Filter() builds an empty filter with no cities and every
 * option set to None.
 */
case class ERA5Filter(cities: Seq[String] = Nil,
                      daily: Option[Boolean] = None,
                      startDate: Option[DateTime] = None,
                      endDate: Option[DateTime] = None,
                      rain: Option[Boolean] = None,
                      rainDt: Option[Int] = None,
                      temperature: Option[Boolean] = None,
                      temperatureDt: Option[Int] = None,
                      radiation: Option[Boolean] = None,
                      radiationDt: Option[Int] = None,
                      etp: Option[Boolean] = None,
                      etpDt: Option[Int] = None,
                      importMode: Option[String] = None,
                      takePrincipal: Option[Boolean] = None)

object ERA5Filter {
  /**
   * The macro finds the imported datetimeFormat and datetimeFormatOpt implicits in scope and uses
   * them for the DateTime fields.
   */
  implicit val format: Format[ERA5Filter] = Jsonx.formatCaseClass[ERA5Filter]
}
