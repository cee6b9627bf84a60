/*
 * Holds the optional settings of an import, read from JSON into a case class whose fields are all
 * Option values.
 */
package JalleRia.Model

import model.ImportQualityDefaultValue
import play.api.libs.json.{Json, Reads}

case class QGIParameters(
                          directory:Option[String],
                          filter:Option[String] = None,
                          renameFile:Option[Boolean] = None,
                          campagnId:Option[Int] = None,
                          headers:Option[Map[String,Int]] = None,
                          qualityDefaultValue:Option[ImportQualityDefaultValue] = None,
                          stationArs:Option[Boolean] = None,
                          createStation:Option[Boolean] = Some(false),
                          dept:Option[String] = None,
                          importMode:Option[String] = None,
                        ) {
}

object QGIParameters {
  /**
   * The macro maps each JSON key to the field of the same name, and an absent or null key gives
   * None. This holds for createStation too, because plain Json.reads does not apply its
   * Some(false) default.
   */
  implicit val jsonReads: Reads[QGIParameters] = Json.reads[QGIParameters]
}
