/*
 * Holds a dated record with an optional point id and six numbers, plus a Jsonx-built JSON Format
 * and a Reads for arrays of them.
 */
package galriLor

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Format, JsPath}

case class WMJson(date: DateTime,
                  pointId: Option[Int],
                  rain: Double,
                  radiation: Double,
                  temperature: Double,
                  humidity: Double,
                  forecastId: Double,
                  ETP: Double)

object WMJson {
  // Fields holding JsNull are left out of the written object
  implicit val format: Format[WMJson] = Jsonx.formatCaseClass[WMJson]
  /**
   * Reads the root value as an array using the implicit format for each element, so one failing
   * element fails the whole read.
   */
  val readSeq = JsPath.read[Seq[WMJson]]
}
