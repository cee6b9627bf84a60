/*
 * Holds optional import settings in one immutable case class, with a JSON Format derived at
 * compile time so the settings can be read from and written to JSON.
 */
package mis

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * Every field is optional; measureCote alone defaults to Some(2), so MISFilter() has 2 there and
 * None elsewhere.
 */
case class MISFilter(
                      dateFormat: Option[String] = None,
                      excludedValue: Option[String] = None,
                      renameProcessedFiles: Option[Boolean] = None,
                      dontProcessFilesInLogs: Option[Boolean] = None,
                      zipFile: Option[String] = None,
                      measureCote: Option[Int] = Some(2),
                      importMode: Option[String] = None,
                      stationType: Option[String] = None,
                      status: Option[Int] = None,
                      qualification : Option[Int] = None,
                      producer: Option[Int] = None,
                      validator: Option[Int] = None,
                      manager : Option[Int] = None,
                      nature : Option[String] = None,
                      obtainingMode : Option[Int] = None
                    )

object MISFilter {
  /**
   * Placed in the companion so Play JSON finds it without an import wherever a Format[MISFilter]
   * is needed, e.g. Json.toJson(MISFilter()).
   */
  implicit val format: Format[MISFilter] = Jsonx.formatCaseClass[MISFilter]

}
