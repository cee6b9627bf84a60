/*
 * Holds a station record with a required code and optional name, location, date and type fields,
 * and gives it an implicit Play JSON format for reading and writing.
 */
package ixtedor.domain.banqueHydro

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json._

/**
 * Every field except code defaults to None, so BHStation("X") is a valid station.
 */
case class BHStation(code: String,
                     name: Option[String] = None,
                     comment: Option[String] = None,
                     townCode: Option[Int] = None,
                     townName: Option[String] = None,
                     x: Option[Double] = None,
                     y: Option[Double] = None,
                     projection: Option[Int] = None,
                     startDate: Option[DateTime] = None,
                     endDate: Option[DateTime] = None,
                     typeStation: Option[Int] = None)
object BHStation {
  /**
   * Deriving this format needs an implicit DateTime format in scope for startDate and endDate,
   * which the wildcard imports must supply.
   */
  implicit val format: Format[BHStation] = Jsonx.formatCaseClass[BHStation]
}
