/*
 * Holds an archive filter whose frequence and delai strings are required while job, dir, name and
 * filter may be absent, with a derived Play JSON format.
 */
package archiving.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

case class ArchivageFilter(job: Option[Int] = None, dir: Option[String] = None, name: Option[String] = None, frequence: String, filter: Option[String] = None, delai: String)

object ArchivageFilter {
  /**
   * Jsonx derives reads and writes from the case class fields and needs the imported encoder in
   * scope to map field names.
   */
  implicit val format: Format[ArchivageFilter] = Jsonx.formatCaseClass[ArchivageFilter]
}
