/*
 * Reads a paged JSON response of measures, each encoded as a positional array, and turns each
 * measure into a GenericData record; readBH returns the measures together with an optional
 * next-page URL.
 */
package ixtedor.domain.banqueHydro

import fr.aquasys.daeau.job.model.GenericData
import org.joda.time.DateTime
import play.api.libs.json._
import play.api.libs.functional.syntax._
import fr.aquasys.utils.DateTimeFormatUtil._

case class BHMeasure(date: DateTime, value: Double, initialPoint: Int, status: Int, qualification: Int, obtainingMode: Int) {
  /**
   * The measure date fills both leading date arguments, and every code is wrapped in Some.
   */
  def toGenericData(dt: Int): GenericData = GenericData(
    date,
    date,
    Some(value),
    dt,
    Some(status),
    Some(qualification),
    Some(obtainingMode),
    initialPoint = Some(initialPoint))
}

object BHMeasure {
  // A measure is given as a JSON array: [date, value, initialPoint, status, qualification, obtainingMode]
  val valuesRead = (
      (JsPath \ 0).read[DateTime] and
      (JsPath \ 1).read[Double] and
      (JsPath \ 2).read[Int] and
      (JsPath \ 3).read[Int] and
      (JsPath \ 4).read[Int] and
      (JsPath \ 5).read[Int]
    ).tupled

  /**
   * Must be implicit so that read[Seq[BHMeasure]] in readBH can find it.
   */
  implicit val measureRead: Reads[BHMeasure] = valuesRead.map{
    case (date, value, initialPoint, status, qualification, obtainingMode) => BHMeasure(date, value, initialPoint, status, qualification, obtainingMode)
  }

  /**
   * A missing or null nextUrl gives None, but a missing measures field fails the whole read.
   */
  val readBH: Reads[(Seq[BHMeasure], Option[String])] = (
    (JsPath \ "measures").read[Seq[BHMeasure]] and
    (JsPath \ "nextUrl").readNullable[String]
  ).tupled
}
