/*
 * Models a shape as a type tag plus three-level nested coordinate lists, and supplies its JSON
 * format.
 */
package zenberio.model.soil

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._

case class A6BO_BBOX(`type`: String, coordinates: Seq[Seq[Seq[Double]]])

object A6BO_BBOX {
  implicit val read: Format[A6BO_BBOX] = Jsonx.formatCaseClass[A6BO_BBOX]
  /**
   * Built from the implicit Format above, so it parses a JSON array of shapes.
   */
  implicit val reads: Reads[Seq[A6BO_BBOX]] = Reads.seq[A6BO_BBOX]
}
