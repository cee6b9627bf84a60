/*
 * Holds the optional settings of an rsde run and parses them from JSON, where every field may be
 * missing and is then left unset.
 */
package Quality.rsde.model

import play.api.libs.json.{Json, Reads}

case class RsdeParameters(directory: Option[String],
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
                          histoPurge: Option[Boolean] = Some(false))

object RsdeParameters {
    /**
     * The macro matches JSON keys to the field names as written, so a missing or null key reads as
     * None and a value of the wrong type fails the whole read.
     */
    implicit val jsonReads: Reads[RsdeParameters] = Json.reads[RsdeParameters]
}
