/*
 * Converts an address record (number, street, postal code and optional complement) to and from
 * JSON through a hand-written OFormat. Reading looks up each field under its encoded key and
 * validates it. When validation fails, it falls back to the error from resolving the plain path.
 * Errors from all fields are gathered before the record is built. Writing emits the same encoded
 * keys and drops null values, and a sequence reader reuses the single-address format.
 */
package zenberio.model.soil

import play.api.libs.json._

/**
 * complementAdresse is the only optional field; the other three must be JSON strings for reading
 * to succeed.
 */
case class A6BO_Address(
  numero: String,
  rue: String,
  codePostal: String,
  complementAdresse: Option[String]
)

object A6BO_Address {

  implicit val read: Format[A6BO_Address] = new OFormat[A6BO_Address] {
    def reads(json: JsValue): JsResult[A6BO_Address] = {
      // The lookup uses the encoded key, while the path on the next line keeps the plain field
      // name so that errors are reported against it.
      val numeroBpath = json \ ai.x.play.json.Encoders.encoder.encode("numero")
      val numeroPath = JsPath() \ "numero"
      val numeroResolved = numeroPath.asSingleJsResult(json)
      val numeroValidated = numeroBpath match {
        case JsDefined(value) => ai.x.play.json.JsLookupResultExtensions(numeroBpath).validateAuto[String](ai.x.play.json.OptionValidationDispatcher.dispatchNonOption[String](Reads.StringReads)).repath(numeroPath)
        case _ => ai.x.play.json.JsLookupResultExtensions(numeroBpath).validateAuto[String](ai.x.play.json.OptionValidationDispatcher.dispatchNonOption[String](Reads.StringReads)).repath(numeroPath)
      }
      // A successful lookup wins; otherwise the path resolution error comes first
      val numeroResult = numeroValidated match {
        case s: JsSuccess[_] => numeroValidated.asInstanceOf[JsResult[String]]
        case _ => numeroResolved.flatMap(_ => numeroValidated.asInstanceOf[JsResult[String]])
      }

      val rueBpath = json \ ai.x.play.json.Encoders.encoder.encode("rue")
      val ruePath = JsPath() \ "rue"
      val rueResolved = ruePath.asSingleJsResult(json)
      val rueValidated = rueBpath match {
        case JsDefined(value) => ai.x.play.json.JsLookupResultExtensions(rueBpath).validateAuto[String](ai.x.play.json.OptionValidationDispatcher.dispatchNonOption[String](Reads.StringReads)).repath(ruePath)
        case _ => ai.x.play.json.JsLookupResultExtensions(rueBpath).validateAuto[String](ai.x.play.json.OptionValidationDispatcher.dispatchNonOption[String](Reads.StringReads)).repath(ruePath)
      }
      val rueResult = rueValidated match {
        case s: JsSuccess[_] => rueValidated.asInstanceOf[JsResult[String]]
        case _ => rueResolved.flatMap(_ => rueValidated.asInstanceOf[JsResult[String]])
      }

      val codePostalBpath = json \ ai.x.play.json.Encoders.encoder.encode("codePostal")
      val codePostalPath = JsPath() \ "codePostal"
      val codePostalResolved = codePostalPath.asSingleJsResult(json)
      val codePostalValidated = codePostalBpath match {
        case JsDefined(value) => ai.x.play.json.JsLookupResultExtensions(codePostalBpath).validateAuto[String](ai.x.play.json.OptionValidationDispatcher.dispatchNonOption[String](Reads.StringReads)).repath(codePostalPath)
        case _ => ai.x.play.json.JsLookupResultExtensions(codePostalBpath).validateAuto[String](ai.x.play.json.OptionValidationDispatcher.dispatchNonOption[String](Reads.StringReads)).repath(codePostalPath)
      }
      val codePostalResult = codePostalValidated match {
        case s: JsSuccess[_] => codePostalValidated.asInstanceOf[JsResult[String]]
        case _ => codePostalResolved.flatMap(_ => codePostalValidated.asInstanceOf[JsResult[String]])
      }

      val complementBpath = json \ ai.x.play.json.Encoders.encoder.encode("complementAdresse")
      val complementPath = JsPath() \ "complementAdresse"
      val complementResolved = complementPath.asSingleJsResult(json)
      // Unlike the three required fields, this one validates through the option dispatcher, so
      // when it succeeds the resolution error for a missing key is never used.
      val complementValidated = complementBpath match {
        case JsDefined(value) => ai.x.play.json.JsLookupResultExtensions(complementBpath).validateAuto[Option[String]](ai.x.play.json.OptionValidationDispatcher.dispatchOption[String](Reads.StringReads)).repath(complementPath)
        case _ => ai.x.play.json.JsLookupResultExtensions(complementBpath).validateAuto[Option[String]](ai.x.play.json.OptionValidationDispatcher.dispatchOption[String](Reads.StringReads)).repath(complementPath)
      }
      val complementResult = complementValidated match {
        case s: JsSuccess[_] => complementValidated.asInstanceOf[JsResult[Option[String]]]
        case _ => complementResolved.flatMap(_ => complementValidated.asInstanceOf[JsResult[Option[String]]])
      }

      // Errors are gathered from all four results, so a document lacking both rue and codePostal
      // yields one JsError that lists both paths, not just the first.
      val errors = List(
        numeroResult,
        rueResult,
        codePostalResult,
        complementResult
      ).collect { case JsError(err) => err }.flatten
      if (errors.isEmpty) {
        try {
          // The .get calls cannot throw here, since errors is empty only when every result is a
          // JsSuccess.
          JsSuccess(A6BO_Address(numeroResult.get, rueResult.get, codePostalResult.get, complementResult.get))
        } catch {
          // An IllegalArgumentException raised while building the record becomes a validation
          // error whose message is the full stack trace text.
          case ex: IllegalArgumentException => {
            val sw = new java.io.StringWriter
            val pw = new java.io.PrintWriter(sw)
            ex.printStackTrace(pw);
            JsError(JsonValidationError(sw.toString, ex))
          }
        }
      } else JsError(errors)
    }
    // Keys go through the same encoder that reads uses, and pairs whose value is JsNull are
    // filtered out, so such a key is omitted rather than written as null.
    def writes(obj: A6BO_Address): JsObject = JsObject(List[(String, JsValue)](
      "numero" -> Json.toJson(obj.numero),
      "rue" -> Json.toJson(obj.rue),
      "codePostal" -> Json.toJson(obj.codePostal),
      "complementAdresse" -> Json.toJson(obj.complementAdresse)
    ).filterNot(_._2 == JsNull).map({ case (name, value) => (ai.x.play.json.Encoders.encoder.encode(name), value) }))
  }
  /**
   * Lets a JSON array of addresses be read with the single-address format; the whole read fails if
   * any element fails.
   */
  implicit val reads: Reads[Seq[A6BO_Address]] = Reads.seq(read)
}
