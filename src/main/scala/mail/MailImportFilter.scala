package mail

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * Every field is optional and defaults to None, so a filter can be built with only the settings it
 * needs; the port is kept as a string.
 */
case class MailImportFilter(
                        mailHost: Option[String] = None,
                        mailUser: Option[String] = None,
                        mailPassword: Option[String] = None,
                        mailPort: Option[String] = None,
                        fileNameFilter: Option[String] = None,
                        ftpPath: Option[String] = None
                      )

object MailImportFilter {
  /**
   * Derives both JSON reading and writing for all six fields in one implicit Format.
   */
  implicit val format: Format[MailImportFilter] = Jsonx.formatCaseClass[MailImportFilter]
}
