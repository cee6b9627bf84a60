/*
 * Holds four optional ephemeris strings and supplies implicit JSON formats for one record and for
 * arrays of records.
 */
package jalrolio
package model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

case class Ephemerides(sunset: Option[String] = None,
                       rise: Option[String] = None,
                       twillight: Option[String] = None,
                       dawn: Option[String] = None)
object Ephemerides {
  implicit val writes: Format[Ephemerides] = Jsonx.formatCaseClass[Ephemerides]
  /**
   * Reads a JSON array by applying the single-record format to each element.
   */
  implicit val reads: Reads[Seq[Ephemerides]] = Reads.seq(writes)
}
