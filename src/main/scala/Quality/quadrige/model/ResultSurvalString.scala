/*
 * Decodes survey results with an optional date x, an optional text y and a required qc, from
 * either a JSON array or a single object.
 */
package Quality.quadrige.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

import scala.util.Try

case class ResultSurvalString(x : Option[DateTime] = None, y: Option[String] = None, qc: String)

object ResultSurvalString {

  implicit val writes : Format[ResultSurvalString] = Jsonx.formatCaseClass[ResultSurvalString]

  // Accepts either an array of results or a single result object
  implicit val reads: Reads[Seq[ResultSurvalString]] = new Reads[Seq[ResultSurvalString]] {
    def reads(json: JsValue): JsResult[Seq[ResultSurvalString]] =
      // Any input that is not an array, including null, takes the single-object path.
      Try(json.as[JsArray]).toOption match {
        case Some(array) =>
          val validated: Seq[JsResult[ResultSurvalString]] = array.value.map(json => {
            // Passing read explicitly picks it over writes, which as a Format is also a Reads.
            json.validate[ResultSurvalString](read)
          }).toSeq
          // One failing element fails the whole array, so get only runs when every element
          // succeeded.
          validated.collectFirst { case e: JsError => e }.getOrElse(JsSuccess(validated.map(_.get)))
        case None =>
          json.validate[ResultSurvalString](read).asOpt match {
            case Some(result) => JsSuccess(Seq(result))
            // A single object that fails to validate yields an empty sequence, not an error.
            case None => JsSuccess(Seq())
          }
      }
  }

  /**
   * The \\ paths search at any depth, so {"a":{"qc":"1"}} gives qc "1".
   */
  implicit val read: Reads[ResultSurvalString] = (
    (JsPath \\ "x").readNullable[DateTime] and
    (JsPath \\ "y").readNullable[String] and
    (JsPath \\ "qc").read[String]
  )(ResultSurvalString.apply _)
}
