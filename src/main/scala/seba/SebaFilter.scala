/*
 * Holds optional import filter settings and lets them be read from and written to JSON through a
 * Play Format.
 */
package seba

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * Every field is an Option; when built in code, only measureCote and stationType get non-empty
 * defaults, Some(2) and Some("piezometry").
 */
case class SebaFilter(
                       excludedValue: Option[String] = None,
                       renameProcessedFiles: Option[Boolean] = None,
                       dontProcessFilesInLogs: Option[Boolean] = None,
                       measureCote: Option[Int] = Some(2),
                       importMode: Option[String] = None,
                       stationType: Option[String] = Some("piezometry"),
                       status: Option[Int] = None,
                       qualification: Option[Int] = None,
                       producer: Option[Int] = None,
                       validator: Option[Int] = None,
                       manager: Option[Int] = None,
                       nature: Option[String] = None,
                       obtainingMode: Option[Int] = None,
                     )

object SebaFilter {
  /**
   * Being implicit, this Format lets Play JSON read and write SebaFilter wherever it is in scope.
   */
  implicit val format: Format[SebaFilter] = Jsonx.formatCaseClass[SebaFilter]
}
