package rendalix

import fr.aquasys.utils.DateTimeFormatUtil
import org.joda.time.DateTime
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format
import DateTimeFormatUtil._

/**
  * Meteo France filter object
  * @param codeMode Mode Code selection
  * @param stationCodes List of station codes
  * @param cityCodes List of city codes
  * @param departmentCodes List of department codes
  * @param startDate Start date of data
  * @param rain Choose if rain measures are needed
  * @param rainDt Frequency period of rain measures
  * @param temperature Choose if temperature measures are needed
  * @param temperatureDt Frequency period of temperature measures
  * @param radiation Choose if radiation measures are needed
  * @param radiationDt Frequency period of radiation measures
  * @param etp Choose if etp measures are needed
  * @param etpDt Frequency period of etp measures
  * @param importMode Mode for data importation
  */
case class MFFilter(
  codeMode: String = "stations",
  stationCodes: Option[Seq[String]] = None,
  cityCodes: Option[Seq[String]] = None,
  departmentCodes: Option[Seq[String]] = None,
  startDate: Option[DateTime] = None,
  rain: Option[Boolean] = None,
  rainDt: Option[Int] = None,
  temperature: Option[Boolean] = None,
  temperatureDt: Option[Int] = None,
  radiation: Option[Boolean] = None,
  radiationDt: Option[Int] = None,
  etp: Option[Boolean] = None,
  etpDt: Option[Int] = None,
  importMode: Option[String] = None
)

object MFFilter {
  /**
   * The format is derived from the field list, so renaming a field changes its JSON key and breaks
   * stored or sent filters. It needs an implicit DateTime format in scope for startDate, so keep
   * the DateTimeFormatUtil import when editing.
   */
  implicit val format: Format[MFFilter] = Jsonx.formatCaseClass[MFFilter]
}
