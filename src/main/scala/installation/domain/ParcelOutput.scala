/*
 * Pairs a parcel id with its properties and gives the pair a JSON format.
 */
package installation.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class ParcelOutput(id: String,
                        properties: ParcelPropertiesOutput)

object ParcelOutput {
  /**
   * Jsonx derives both reading and writing and needs an implicit format for ParcelPropertiesOutput
   * in scope.
   */
  implicit val writes: Format[ParcelOutput] = Jsonx.formatCaseClass[ParcelOutput]
}
