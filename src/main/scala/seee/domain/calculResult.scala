/*
 * A JSON-convertible record holding a required status with an optional message and id, both
 * defaulting to None.
 */
package seee.domain

import play.api.libs.json._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

case class calculResult (status: String, message : Option[String]= None, id_calcul : Option [String] = None)

object calculResult {
  /**
   * Jsonx derives both reads and writes from the case class fields.
   */
  implicit val format: Format[calculResult] = Jsonx.formatCaseClass[calculResult]
  implicit val read: Reads[calculResult] = Jsonx.formatCaseClass[calculResult]
}
