/*
 * Holds one purge request for quality data: a required mode string, optional criteria that narrow
 * the request (stations, a date range, campaigns, a job and its executions), and boolean switches.
 * A companion object gives it a JSON format.
 */
package Quality.purgeQuality

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * Every field except mode has a default, so code can build a filter from mode alone. Switches
 * default to Some(true), except opWithoutAna and pointWithoutOp, which default to Some(false).
 */
case class PurgeQualityFilter(
                                mode: String,
                                stations: Option[Seq[Int]] = None,
                                startDate: Option[DateTime] = None,
                                endDate: Option[DateTime] = None,
                                campaignIds:  Option[Seq[Int]] = None,
                                jobId: Option[Int] = None,
                                jobType : Option[String] = None,
                                jobExecutionIds: Option[String] = None,
                                laboratory: Option[Boolean] = Some(true),
                                point: Option[Boolean] = Some(true),
                                campaign: Option[Boolean] = Some(true),
                                producer: Option[Boolean] = Some(true),
                                sampler: Option[Boolean] = Some(true),
                                specimen: Option[Boolean] = Some(true),
                                numerAnalys: Option[Boolean] = Some(true),
                                localisation: Option[Boolean] = Some(true),
                                opWithoutAna: Option[Boolean] = Some(false),
                                pointWithoutOp: Option[Boolean] = Some(false),
                                noDelete: Option[Boolean] = Some(true)
                              )

object PurgeQualityFilter {
  /**
   * Jsonx derives this format at compile time from the constructor fields, so renaming or adding a
   * field changes the JSON read and written.
   */
  implicit val jsonReads: Format[PurgeQualityFilter] = Jsonx.formatCaseClass[PurgeQualityFilter]
}
