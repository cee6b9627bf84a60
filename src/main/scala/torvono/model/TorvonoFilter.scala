/*
 * Holds a flat record of optional parsing and import settings (separators, header counts, date
 * handling, column and line indexes, a path) and gives it a JSON Format. Code can build it with
 * named arguments, and JSON can be converted to and from it through the companion's implicit
 * Format.
 */
package torvono.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._
import play.api.libs.json.Reads._

/**
 * Every field is optional and defaults to None, so TorvonoFilter() builds an empty filter;
 * measureCote is the only exception, defaulting to Some(2) when constructed in code.
 */
case class TorvonoFilter(
                       dateFormat : Option[String] = None,
                       excludedValue : Option[String] = None,
                       hasHeader : Option[Boolean] = None,
                       nbHeaders : Option[Int] = None,
                       renameProcessedFiles : Option[Boolean] = None,
                       dontProcessFilesInLogs : Option[Boolean] = None,
                       dataCategory : Option[String] = None,
                       separator : Option[String] = None,
                       hourWithDate: Option[Boolean] = None,
                       commaSeparator : Option[Boolean] = None,
                       semicolonSeparator : Option[Boolean] = None,
                       tabulationSeparator : Option[Boolean] = None,
                       spaceSeparator : Option[Boolean] = None,
                       measureCote : Option[Int] = Some(2),
                       colDte : Option[Int] = None,
                       nbHeaders2 : Option[Int] = None,
                       importMode : Option[String] = None,
                       path: Option[String] = None,
                       yearColumn : Option[Int] = None,
                       yearLine : Option[Int] = None
                     )

object TorvonoFilter {
  /**
   * Although named jsonReads, this is a full Format, so it serves both reading and writing. Jsonx
   * generates it from the case class fields, relying on the imported Encoders.encoder to map field
   * names to JSON keys.
   */
  implicit val jsonReads: Format[TorvonoFilter] = Jsonx.formatCaseClass[TorvonoFilter]
}
