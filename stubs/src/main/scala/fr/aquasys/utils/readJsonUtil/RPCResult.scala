// Stand-in for the maker's library fr.aquasys (not available): the reply of a service to a creation request.
package fr.aquasys.utils.readJsonUtil

import play.api.libs.json.{Json, Reads}

/** insert: the number of rows created, id: the new row's id. */
case class RPCResult(insert: Option[Int], id: Option[Int])

object RPCResult {
  implicit val reads: Reads[RPCResult] = Json.reads[RPCResult]
}
