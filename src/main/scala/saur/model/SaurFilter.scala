/*
 * Holds optional filter and import settings as one case class, with a JSON Format derived from its
 * fields.
 */
package saur.model
import play.api.libs.json.Format

case class SaurFilter(
  excludedValue: Option[String] = None,
  renameProcessedFiles: Option[Boolean] = None,
  dontProcessFilesInLogs: Option[Boolean] = None,
  dataCategory: Option[String] = None,
  measureCote: Option[Int] = Some(2),
  importMode: Option[String] = None,
  path: Option[String] = None,
  filter: Option[String] = None,
  dteColumn: Option[Int] = None,
  dteLine: Option[Int] = None
)

object SaurFilter {
  import ai.x.play.json.Encoders._
  import ai.x.play.json.Jsonx
  /**
   * Despite its name, this Format both reads and writes JSON.
   */
  implicit val jsonReads: Format[SaurFilter] = Jsonx.formatCaseClass[SaurFilter]
}
