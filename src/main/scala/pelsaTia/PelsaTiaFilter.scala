package pelsaTia

import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * Constructed defaults: port is Some(22) and updateQgis is Some(false); every other option stays
 * None, and the strings are empty.
 */
case class PelsaTiaFilter(

             host: String = "",
             user: String = "",
             password: String = "",

             mode: Option[String] = None,

             port: Option[Int] = Some(22),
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
