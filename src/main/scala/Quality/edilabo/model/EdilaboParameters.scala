/*
 * Carries the optional settings for one Edilabo processing run and reads them from JSON through
 * the companion's macro-generated Reads.
 */
package Quality.edilabo.model

import play.api.libs.json.Json

/**
 * Every field is an Option, so a JSON key that is absent or null gives None rather than a read
 * error.
 */
case class EdilaboParameters(directory: Option[String],
                             filter: Option[String],
                             rename: Option[Boolean],
                             sampler: Option[Int],
                             producer: Option[Int],
                             labo: Option[Int],
                             support: Option[Int],
                             fraction: Option[Int],
                             status: Option[Int],
                             qualification: Option[Int],
                             campaignId: Option[Double],
                             histoPurge: Option[Boolean] = Some(false),
                             create: Option[Boolean] = Some(false),
                             validation: Option[Boolean] = Some(false),
                             withPoint: Option[Boolean] = Some(false),
                             dontProcessFilesInLogs: Option[Boolean] = None,
                             integrationHisto: Option[Boolean] = Some(false))

object EdilaboParameters {
  /**
   * Plain Json.reads ignores the constructor defaults, so a missing histoPurge, for example, reads
   * as None, not Some(false).
   */
  implicit val jsonReads = Json.reads[EdilaboParameters]

}
