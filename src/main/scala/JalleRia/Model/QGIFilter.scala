/*
 * Holds optional file-import settings, such as header handling, separators, date format and line
 * conditions, as one case class, and gives it a JSON format so the settings can be read from and
 * written to JSON.
 */
package JalleRia.Model

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import play.api.libs.json._

/**
 * Every field defaults to None except measureCote, so a QGIFilter() built with no arguments still
 * carries measureCote = Some(2).
 */
case class QGIFilter(dateFormat: Option[String] = None,
                     excludedValue: Option[String] = None,
                     hasHeader: Option[Boolean] = None,
                     nbHeaders: Option[Int] = None,
                     renameProcessedFiles: Option[Boolean] = None,
                     dontProcessFilesInLogs: Option[Boolean] = None,
                     dataCategory: Option[String] = None,
                     separator: Option[String] = None,
                     hourWithDate: Option[Boolean] = None,
                     commaSeparator: Option[Boolean] = None,
                     semicolonSeparator: Option[Boolean] = None,
                     tabulationSeparator: Option[Boolean] = None,
                     pipeSeparator: Option[Boolean] = None,
                     spaceSeparator: Option[Boolean] = None,
                     sheet: Option[String] = None,
                     measureCote: Option[Int] = Some(2),
                     importMode: Option[String] = None,
                     lineCondition: Option[Int] = None,
                     lineValue: Option[Seq[String]] = None
                    )
object QGIFilter{
  /**
   * Being a Format in the companion object, this one value serves both Json.toJson and
   * Json.fromJson for QGIFilter, and the compiler finds it implicitly with no import.
   */
  implicit val jsonReads: Format[QGIFilter] = Jsonx.formatCaseClass[QGIFilter]
}
