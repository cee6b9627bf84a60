/*
 * Reads a JSON array of date, value and optional qualification into a measure, then turns it into
 * a GenericData row of a given data type.
 */
package rendalix

import fr.aquasys.daeau.job.model.GenericData
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}
import fr.aquasys.utils.DateTimeFormatUtil._

case class MFMeasure(
  date: DateTime,
  value: Double,
  qualification: Option[Int]
) {
  def toGenericData(dataType: Int): GenericData = {
    // The date fills both date arguments, and a present qualification also sets the fifth argument
    // to Some(2).
    GenericData(date, date, Some(value), dataType, if (qualification.isDefined) Some(2) else None, qualification)
  }
}

object MFMeasure {
  implicit val measureRead: Reads[MFMeasure] = (
    (JsPath \ 0).read[DateTime] and
      (JsPath \ 1).read[Double] and
      (JsPath \ 2).readNullable[Int]
    ).tupled.map( elements =>
    MFMeasure.apply _ tupled elements )
}
