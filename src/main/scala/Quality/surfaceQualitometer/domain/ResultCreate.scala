/*
 * Holds five optional integer fields from a create operation, with a Jsonx-derived Play JSON
 * Format for converting them to and from JSON.
 */
package Quality.surfaceQualitometer.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class ResultCreate(
                         update: Option[Int] = None,
                         insert: Option[Int] = None,
                         delete: Option[Int] = None,
                         id: Option[Int] = None,
                         error: Option[Int] = None
                       )

object ResultCreate {
  /**
   * Although named writes, its Format type makes this implicit serve JSON reads as well as writes.
   */
  implicit val writes: Format[ResultCreate] = Jsonx.formatCaseClass[ResultCreate]
}
