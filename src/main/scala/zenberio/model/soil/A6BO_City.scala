/*
 * Holds a city record with its department and region, with JSON formats for one city or an array.
 */
package zenberio.model.soil

import play.api.libs.json._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

case class A6BO_City(code: String, nom: String, departement: A6BO_DepWithRegion)

object A6BO_City {
  implicit val read: Format[A6BO_City] = Jsonx.formatCaseClass[A6BO_City]
  /**
   * Parses a JSON array by applying the single-city format to each element.
   */
  implicit val reads: Reads[Seq[A6BO_City]] = Reads.seq(read)
}
