/*
 * Reads survey results (optional timestamp x, optional number y, required qc) from JSON holding
 * either an array or a lone object, and writes one result back. Every element goes through the
 * single-result reader.
 */
package Quality.quadrige.model

import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Reads._

import scala.util.Try

case class ResultSurval(
                          x: Option[DateTime] = None,
                          y: Option[Double] = None,
                          qc: String
                     )

object ResultSurval {
  implicit val writes: Format[ResultSurval] = Jsonx.formatCaseClass[ResultSurval]

  // Accepts either a JSON array of results or a single result object
  implicit val reads: Reads[Seq[ResultSurval]] = new Reads[Seq[ResultSurval]] {
    override def reads(json: JsValue): JsResult[Seq[ResultSurval]] = {
      Try(json.as[JsArray]).toOption match {
        case Some(array) =>
          val jsonValues: Seq[JsResult[ResultSurval]] = array.value.map { v => v.validate[ResultSurval](read) }.toSeq
          // One bad element fails the whole array with that element's error, while an empty array
          // yields an empty success.
          jsonValues.collectFirst { case e: JsError => e }
            .getOrElse[JsResult[Seq[ResultSurval]]](JsSuccess(jsonValues.flatMap(_.asOpt)))
        case None =>
          val result: Option[ResultSurval] = json.validate[ResultSurval](read).asOpt
          result match {
            case Some(result) => JsSuccess(List[ResultSurval](result))
            // A lone object that fails to parse, such as one lacking qc, becomes an empty list
            // rather than an error.
            case None => JsSuccess(Nil)
          }
      }
    }
  }

  /**
   * The recursive path operator finds each key at any depth, so nested fields are picked up too.
   */
  implicit val read: Reads[ResultSurval] = (
    (JsPath \\ "x").readNullable[DateTime] and
      (JsPath \\ "y").readNullable[Double] and
      (JsPath \\ "qc").read[String]
  )(ResultSurval.apply _)
}
