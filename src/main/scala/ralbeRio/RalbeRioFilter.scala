/*
 * Carries the settings for one import request (credentials, station codes, target instance URL and
 * optional flags) together with the JSON format that reads and writes them.
 */
package ralbeRio

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class RalbeRioFilter(
    importType: Option[String] = Some("piezometry"),
    user: String = "",
    password: String = "",
    codes: Seq[String] = Nil,
    instanceUrl: String = "",
    updateStation: Option[Boolean] = None,
    validOnly: Option[Boolean] = None,
    dataIntegrationMode: Option[String] = None)

object RalbeRioFilter {
  /**
   * Despite its name, this Format covers both reading and writing, and as a companion implicit it
   * is found without an import.
   */
  implicit val jsonReads: Format[RalbeRioFilter] = Jsonx.formatCaseClass[RalbeRioFilter]

}
