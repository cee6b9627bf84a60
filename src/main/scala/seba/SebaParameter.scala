/*
 * Holds optional directory, filter, station and scaling settings plus a list of SebaDataType
 * values, with a JSON Format for reading and writing them.
 */
package seba

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx

import play.api.libs.json._

case class SebaParameter(
    directory: Option[String],
    filter: Option[String],
    stationCode: Option[String],
    stationId: Option[Int],
    factor: Option[Double],
    offset: Option[Double],
    data: Seq[SebaDataType],
    pointPrelevement: Option[String] = None
)

object SebaParameter {
  /**
   * Derived by the Jsonx macro, which needs an implicit Format for SebaDataType in scope.
   */
  implicit val format: Format[SebaParameter] = Jsonx.formatCaseClass[SebaParameter]
}
