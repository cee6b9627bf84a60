/*
 * Decodes a job request from JSON with a macro-derived Reads, where dataTypes may be absent and
 * the other fields are required.
 */
package zenleza.domain

import play.api.libs.json.{Json, Reads}

case class ZenlezaInput(
   jobType: String,
   routingKey: String,
   parameters: Seq[String],
   dataTypes: Option[Seq[String]],
   user: String,
   jobExecutionId: Int
 )

object ZenlezaInput {
  implicit val jsonReads: Reads[ZenlezaInput] = Json.reads[ZenlezaInput]
}
