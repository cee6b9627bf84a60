// Stand-in for the maker's library fr.aquasys (not available): the message that runs a job.
package fr.aquasys.daeau.job.model

import play.api.libs.json.{Json, OFormat}

case class JobParameters(jobExecutionId: Long,
                         user: Option[String] = None,
                         path: Option[String] = None,
                         dataTypes: Option[Seq[String]] = None,
                         filters: Option[Seq[String]] = None,
                         parameters: Option[Seq[String]] = None,
                         emails: Option[Seq[String]] = None,
                         isManualImport: Option[Boolean] = None,
                         returnsData: Option[Boolean] = None,
                         fileContent: Option[String] = None)

object JobParameters {
  implicit val writes: OFormat[JobParameters] = Json.format[JobParameters]
}

/** States of the job journal. */
object JobState {
  val START_DATA: String = "start_data"
  val END_DATA: String = "end_data"
  val START_CALL_WS: String = "start_call_ws"
  val ERROR: String = "error"
  val INFO: String = "information"
  val WARNING: String = "warning"
  val SUCCESS: String = "success"
  val NOTHING_TO_DO: String = "nothing_to_do"
  val STATION_IDS: String = "station_ids"
  val LINK: String = "link"
}
