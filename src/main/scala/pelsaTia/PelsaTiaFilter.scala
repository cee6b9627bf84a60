package pelsaTia

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * Constructed defaults: updateQgis is Some(false); every other option stays None (no port: 21 for FTP,
 * 22 for SFTP and SSH), and the strings are empty.
 */
case class PelsaTiaFilter(

             host: String = "",
             user: String = "",
             password: String = "",

             mode: Option[String] = None,

             port: Option[Int] = None,
             localDirectory: Option[String] = None,
             distantDirectory: Option[String] = None,

             protocol: Option[String] = None,
             dontDownloadTwice: Option[Boolean] = None,
             dontDownloadFilesInJournal: Option[Boolean] = None,
             fileFilter: Option[String] = None,
             useZip: Option[Boolean] = None,
             unzipOverwrite: Option[Boolean] = None,
             deleteUnzipped: Option[Boolean] = None,
             localPassiveMode: Option[Boolean] = None,
             updateQgis: Option[Boolean] = Some(false),

             noManageSubFolders: Option[Boolean] = None

)

object PelsaTiaFilter {

  /**
   * JSON keys come from the field names, so renaming a field breaks existing JSON.
   */
  implicit val format: Format[PelsaTiaFilter] = Jsonx.formatCaseClass[PelsaTiaFilter]

}
