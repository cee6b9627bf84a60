/*
 * Optional Calypso settings read from JSON through a macro-derived Reads, where fields missing
 * from the JSON become None.
 */
package calypso.model

import play.api.libs.json.{Json, Reads}

object CalypsoParameters {
  implicit val jsonReads: Reads[CalypsoParameters] = Json.reads[CalypsoParameters]
}

case class CalypsoParameters(directory: Option[String], filter: Option[String],
                             rename: Option[Boolean], codes: Option[Seq[String]])
