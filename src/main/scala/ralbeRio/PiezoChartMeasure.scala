/*
 * Holds one measure point for a chart with a date, optional values and status codes. It is
 * converted to JSON either as a full case-class object or as a compact positional array, and to
 * GenericData with a caller-chosen type.
 */
package ralbeRio

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.job.model.GenericData
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{Format, JsPath, Reads}

case class PiezoChartMeasure(date: DateTime, value: Option[Double], codepoint: Option[Double],
                             status: Option[Int], qualification: Option[Int], initialPoint: Option[Int]) {

/**
 * Field order matches the array indices that readLight reads; the date is wrapped in Some so every
 * entry is an Option.
 */
def toLight(): Seq[Option[Any]] = Seq(Some(date), value, codepoint, status, qualification, initialPoint)

  def toGenericData(dataType: Int): GenericData =
    // The date fills both of the first two GenericData arguments.
    new GenericData(date, date, value, dataType, status, qualification, initialPoint = initialPoint)
}

object PiezoChartMeasure {
  implicit val format: Format[PiezoChartMeasure] = Jsonx.formatCaseClass[PiezoChartMeasure]

  /**
   * Index 0 must be epoch milliseconds. A null or absent entry at indices 1 to 5 becomes None, so
   * [1000, 2.5] yields value Some(2.5) and the rest None.
   */
  val readLight: Reads[PiezoChartMeasure] = (
    (JsPath \ 0).read[Long] and
      (JsPath \ 1).readNullable[Double] and
      (JsPath \ 2).readNullable[Double] and
      (JsPath \ 3).readNullable[Int] and
      (JsPath \ 4).readNullable[Int] and
      (JsPath \ 5).readNullable[Int]
  ).tupled.map( x=> PiezoChartMeasure(new DateTime(x._1), x._2, x._3, x._4, x._5, x._6))
}
