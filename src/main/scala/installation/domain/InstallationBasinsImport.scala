/*
 * Carries imported basin data text, its installation id and its file name as a value that can be
 * converted to and from JSON.
 */
package installation.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class InstallationBasinsImport(data: String, idInstallation: Long, fileName: String)
  
object InstallationBasinsImport {
  /**
   * JSON keys follow the case class field names.
   */
  implicit val format: Format[InstallationBasinsImport] = Jsonx.formatCaseClass[InstallationBasinsImport]
}
