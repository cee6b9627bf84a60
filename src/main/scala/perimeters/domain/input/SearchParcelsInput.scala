/*
 * Carries three optional parcel search criteria and a Play JSON format to read and write them.
 */
package perimeters.domain.input

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class SearchParcelsInput(cityCode: Option[String],
                              section: Option[String],
                              parcel: Option[String])


object SearchParcelsInput {
  /**
   * The format is derived from the case class's three fields.
   */
  implicit val format: Format[SearchParcelsInput] = Jsonx.formatCaseClass[SearchParcelsInput]
}
