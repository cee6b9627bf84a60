/*
 * Defines a job request together with a Play JSON reader generated from the case class fields.
 */
package synop.domain

import play.api.libs.json.Json

/** Input for rabbitmq */
case class SynopInput(jobType : String,
                  routingKey: String,
                  parameters: Seq[Int],
                  dataTypes: Option[Seq[String]],
                  user: String,
                  jobExecutionId: Int
                 )
object SynopInput{
	/**
	 * Parsing fails unless every non-Option field is present; a missing dataTypes becomes None.
	 */
	implicit val jsonReads = Json.reads[SynopInput]
}
