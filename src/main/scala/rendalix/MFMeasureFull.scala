/*
 * Reads a JSON array of date, rain, temperature and radiation, where each reading may be null or
 * absent. Each present reading then becomes its own GenericData with a caller-given type and
 * status, and an absent one yields None.
 */
package rendalix

import fr.aquasys.daeau.job.model.GenericData
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}
import fr.aquasys.utils.DateTimeFormatUtil._

case class MFMeasureFull(
  date: DateTime,
  rain: Option[Double] = None,
  temperature: Option[Double] = None,
  radiation: Option[Double] = None
) {
  def toGenericDataRain(dataType: Int, status: Int): Option[GenericData] = {
    rain.map(rain =>
      GenericData(date, date, Some(rain), dataType, Some(status)))
  }

  def toGenericDataTemperature(dataType: Int, status: Int): Option[GenericData] = {
    temperature.map(temperature =>
      GenericData(date, date, Some(temperature), dataType, Some(status)))
  }

  def toGenericDataRadiation(dataType: Int, status: Int): Option[GenericData] = {
    radiation.map(radiation =>
      GenericData(date, date, Some(radiation), dataType, Some(status)))
  }
}

object MFMeasureFull {
  /**
   * Only index 0 is required: a null or missing index 1 to 3 reads as None, so an array of a date
   * and 2.0 gives rain only.
   */
  implicit val measureRead: Reads[MFMeasureFull] = (
    (JsPath \ 0).read[DateTime] and
      (JsPath \ 1).readNullable[Double] and
      (JsPath \ 2).readNullable[Double] and
      (JsPath \ 3).readNullable[Double]
    ).tupled.map( elements =>
    MFMeasureFull.apply _ tupled elements )
}
