/*
 * Holds an indicator name with an optional version and derives its Play JSON format from the case
 * class fields.
 */
package seee.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.{Format, Reads}

/**
 * Jsonx reads a missing version as None.
 */
case class ListIndicateur(
                           indicateur:String,
                           version:Option[String]
                           )
object ListIndicateur {
  implicit val format: Format[ListIndicateur] = Jsonx.formatCaseClass[ListIndicateur]
  implicit val read: Reads[ListIndicateur] = Jsonx.formatCaseClass[ListIndicateur]
}
