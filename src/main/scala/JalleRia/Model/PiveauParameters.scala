/*
 * Holds optional import settings and decodes them from JSON through a macro-derived Reads.
 */
package JalleRia.Model
import play.api.libs.json.Json

/**
 * Every field is an Option, so a JSON object lacking any key still decodes; the Some(false)
 * defaults apply only when the class is built in Scala code.
 */
case class PiveauParameters(directory : Option[String], filter : Option[String], rename : Option[Boolean],
                          sampler : Option[Int], producer : Option[Int], labo : Option[Int],
                          support : Option[Int], fraction : Option[Int], status : Option[Int], qualification : Option[Int],
                          campaignId : Option[Double], histoPurge : Option[Boolean] = Some(false), 
                          create : Option[Boolean] = Some(false), importMode : Option[String] = None,
                          fileLink : Option[Seq[MapRefs]] = None, separator : Option[String] = None,
                          nbHeaders : Option[Int] = None, dontProcessFilesInLogs : Option[Boolean] = None,
                          sheet : Option[String] = None, lineCondition : Option[Int] = None,
                          lineValue : Option[Seq[String]] = None)
    
/**
  * Companion object for the Json reads
  */
object PiveauParameters {
  /**
   * The macro maps each absent or null key to None, and decoding fileLink needs an implicit Reads
   * for MapRefs in scope.
   */
  implicit val jsonReads = Json.reads[PiveauParameters]
}
