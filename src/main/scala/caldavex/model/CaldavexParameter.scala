/*
 * Holds a set of optional settings that are decoded from JSON through a macro-derived Reads.
 */
package caldavex.model

import play.api.libs.json._

case class CaldavexParameter(campaignId: Option[Int],
                            dontIntegrateTaxons: Option[Boolean],
                            directory: Option[String],
                            filter: Option[String],
                            rename: Option[Boolean],
                            dontProcessFilesInLogs: Option[Boolean])

object CaldavexParameter {

  /**
   * Each field is an Option, so a missing or null JSON key decodes to None, while a value of the
   * wrong type fails.
   */
  implicit val jsonReads: Reads[CaldavexParameter] = Json.reads[CaldavexParameter]

}
