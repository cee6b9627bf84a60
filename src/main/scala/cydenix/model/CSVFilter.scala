/*
 * Holds the optional settings for reading CSV files, such as separators, header count, date
 * format, encoding and import and status options, and gives them a JSON format for reading and
 * writing.
 */
package cydenix.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * Each of the 28 fields is an Option that defaults to None, except measureCote, which defaults to
 * Some(2), so CSVFilter() sets only that one value.
 */
case class CSVFilter(
    dateFormat: Option[String] = None,
    defaultHour: Option[String] = None,
    excludedValue: Option[String] = None,
    hasHeader: Option[Boolean] = None,
    nbHeaders: Option[Int] = None,
    renameProcessedFiles: Option[Boolean] = None,
    dontProcessFilesInLogs: Option[Boolean] = None,
    dataCategory: Option[String] = None,
    customSeparator: Option[String] = None,
    hourWithDate: Option[Boolean] = None,
    commaSeparator: Option[Boolean] = None,
    semicolonSeparator: Option[Boolean] = None,
    tabulationSeparator: Option[Boolean] = None,
    spaceSeparator: Option[Boolean] = None,
    measureCote: Option[Int] = Some(2),
    importMode: Option[String] = None,
    fileEncoding: Option[String] = None,
    unzipFiles: Option[Boolean] = None,
    status: Option[Int] = None,
    qualification: Option[Int] = None,
    producer: Option[Int] = None,
    validator: Option[Int] = None,
    manager: Option[Int] = None,
    nature: Option[String] = None,
    obtainingMode: Option[Int] = None,
    campaignId: Option[Double] = None,
    predictMode: Option[Boolean] = None,
    predSource: Option[String] = None
)

object CSVFilter {
  /**
   * Although the name says reads, this Format both reads and writes JSON, and
   * Jsonx.formatCaseClass derives it for a case class with this many fields.
   */
  implicit val jsonReads: Format[CSVFilter] = Jsonx.formatCaseClass[CSVFilter]
}
