/*
 * Holds a filter of an optional directory, portal user and password plus a list of file names, and
 * converts it to and from JSON by hand. Reading looks up each field under its encoded key,
 * collects the errors of all four fields before building the object, and writing drops null values
 * and encodes each key the same way.
 */
package alnoTia

import java.io.{PrintWriter, StringWriter}

import ai.x.play.json.JsLookupResultExtensions
import ai.x.play.json.Encoders._
import play.api.libs.json._

case class AlnoTiaFilter(
                      directory : Option[String] = None,
                      portalUser : Option[String] = None,
                      portalPassword : Option[String] = None,
                      fileNames: Seq[String] = Nil
                    )

object AlnoTiaFilter{
  implicit val format: Format[AlnoTiaFilter] = new OFormat[AlnoTiaFilter]{
    // Each field is read from its encoded name; a failed read falls back to the path lookup error if the path is missing
    override def reads(json: JsValue): JsResult[AlnoTiaFilter] = {
      val result1 = {
        val bpath = json \ encoder.encode("directory")
        val path = JsPath() \ "directory"
        // The fallback lookup uses the plain field name, not the encoded one, so when the two
        // differ a missing plain key is what gets reported.
        val resolve = path.asSingleJsResult(json)
        val result = bpath.validateAuto[Option[String]].repath(path)
        if (result.isInstanceOf[JsSuccess[_]]) result else resolve flatMap {_ => result}
      }
      val result2 = {
        val bpath = json \ encoder.encode("portalUser")
        val path = JsPath() \ "portalUser"
        val resolve = path.asSingleJsResult(json)
        val result = bpath.validateAuto[Option[String]].repath(path)
        if (result.isInstanceOf[JsSuccess[_]]) result else resolve flatMap {_ => result}
      }
      val result3 = {
        val bpath = json \ encoder.encode("portalPassword")
        val path = JsPath() \ "portalPassword"
        val resolve = path.asSingleJsResult(json)
        val result = bpath.validateAuto[Option[String]].repath(path)
        if (result.isInstanceOf[JsSuccess[_]]) result else resolve flatMap {_ => result}
      }
      val result4 = {
        val bpath = json \ encoder.encode("fileNames")
        val path = JsPath() \ "fileNames"
        val resolve = path.asSingleJsResult(json)
        val result = bpath.validateAuto[Seq[String]].repath(path)
        if (result.isInstanceOf[JsSuccess[_]]) result else resolve flatMap {_ => result}
      }

      // Errors from every field are merged, so one bad input reports all failing fields at once
      // rather than only the first.
      val errors = Seq(result1, result2, result3, result4).collect{case e : JsError => e.errors}.flatten
      if(errors.isEmpty)
        try{
          // Each get here cannot throw, because the branch is only reached when none of the four
          // results is a JsError.
          JsSuccess(new AlnoTiaFilter(
            directory = result1.get,
            portalUser =  result2.get,
            portalPassword = result3.get,
            fileNames = result4.get
          ))
        }
        catch {
          // The stack trace text becomes the validation message, with the exception kept alongside
          // it.
          case iae : IllegalArgumentException =>
            val sw = new StringWriter
            val pw = new PrintWriter(sw)
            iae.printStackTrace(pw)
            JsError(JsonValidationError(sw.toString.asInstanceOf[String], iae))
        }
      else JsError(errors)
    }

    // Any field that serialises to JsNull is left out, and names pass through the same encoder
    // that reads uses.
    override def writes(obj: AlnoTiaFilter): JsObject = JsObject(Seq(
      "directory" -> Json.toJson(obj.directory),
      "portalUser" -> Json.toJson(obj.portalUser),
      "portalPassword" -> Json.toJson(obj.portalPassword),
      "fileNames" -> Json.toJson(obj.fileNames)
    ).filterNot(_._2 == JsNull).map{case (name, value) => (encoder.encode(name), value)})
  }
}
