/*
 * Decodes upload results, each with a required name and optional value and full_name, from JSON
 * holding either an array or a single object.
 */
package seee.domain

import play.api.libs.json._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._

case class uploadResult(
    name: String,
    value: Option[String] = None,
    full_name: Option[String] = None
)

object uploadResult {
  implicit val format: Format[uploadResult] = Jsonx.formatCaseClass[uploadResult]
/**
 * Each key is searched at any depth via \\; a missing value or full_name becomes None.
 */
implicit val read: Reads[uploadResult] = (
  (JsPath \\ "name").read[String] and
  (JsPath \\ "value").readNullable[String] and
  (JsPath \\ "full_name").readNullable[String]
)(uploadResult.apply _)
// Accepts either a JSON array of results or a single result object
implicit val reads: Reads[Seq[uploadResult]] = new Reads[Seq[uploadResult]] {
  def reads(json: JsValue) = {
    scala.util.Try(json.as[JsArray]).toOption match {
      case Some(array) =>
        val jsonValues = array.value.map { jsValue =>
          import play.api.libs.json.Reads._
          jsValue.validate[uploadResult](read)
        }
        // The first failing element's error fails the whole array, so get is only reached when
        // every element succeeded; an empty array gives an empty sequence.
        jsonValues.collectFirst { case e: JsError => e }
          .getOrElse(JsSuccess(jsonValues.map(_.get).toSeq))
    
      case None =>
        import play.api.libs.json.Reads._
        json.validate[uploadResult](read).asOpt match {
          case Some(result) => JsSuccess(List(result))
          // A non-array that fails validation, such as a bare string, yields an empty sequence
          // rather than an error.
          case None => JsSuccess(Seq())
        }
    }
  }
}
}
