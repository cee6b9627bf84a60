/*
 * Reads a measure from a two-element JSON array of date then value, and turns it into GenericData
 * using that date as both start and end.
 */
package era5

import fr.aquasys.daeau.job.model.GenericData
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

case class DateValueMeasure(date: DateTime, value: Double){
  def toGenericData(dataType: Int) = new GenericData(date, date, Some(value), dataType)
}

object DateValueMeasure {
  /**
   * Input that is not an array, or lacks either element, gives a JsError rather than throwing.
   */
  implicit val measureRead: Reads[DateValueMeasure] = (
    (JsPath \ 0).read[DateTime] and
      (JsPath \ 1).read[Double]
    ).tupled.map{ case (date, value) => DateValueMeasure(date, value)}
}
