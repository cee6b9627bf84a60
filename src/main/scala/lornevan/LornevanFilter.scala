package lornevan

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx

/**
 * Every field has a default, so LornevanFilter() is valid; only measureCote starts set, at
 * Some(2).
 */
case class LornevanFilter(excludedValue: Option[String] = None,
                            renameProcessedFiles: Option[Boolean] = None,
                            dontProcessFilesInLogs: Option[Boolean] = None,
                            handledData: Seq[LornevanHandledData] = Nil,
                            zipFile: Option[String] = None,
                            measureCote: Option[Int] = Some(2),
                           )

object LornevanFilter {
  /**
   * Derived from the field names, so renaming a field changes its JSON key.
   */
  implicit val format = Jsonx.formatCaseClass[LornevanFilter]
}
