/*
 * Holds the optional settings for a CSV import as one immutable value whose twenty-five fields are
 * all Options defaulting to None. It also supplies the Play JSON Format that reads and writes it.
 */
package cydenix.model.csv

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import cydenix.model.CSVDataColumn
import play.api.libs.json.Format

/**
  * CSV parameters
  */
case class CSVParameters(
                          directory: Option[String] = None,
                          sheet: Option[String] = None,
                          filter: Option[String] = None,
                          stationCode: Option[String] = None,
                          stationId: Option[Int] = None,
                          autoDetectCode: Option[Boolean] = None,
                          factor: Option[Double] = None,
                          offset: Option[Double] = None,
                          data: Option[Seq[CSVDataColumn]] = None,
                          dateColumn: Option[Int] = None,
                          hourColumn: Option[Int] = None,
                          renameFile: Option[Boolean] = None,
                          renameProcessedFiles: Option[Boolean] = None,
                          conditionColumn: Option[Int] = None,
                          requiredValue: Option[String] = None,
                          sandreCode: Option[Int] = None,
                          value: Option[Int] = None,
                          unit: Option[Int] = None,
                          simulationDateColumn: Option[Int] = None,
                          horizon: Option[Int] = None,
                          predictHorizon: Option[Int] = None,
                          pointPrelevement: Option[String] = None,
                          status: Option[Int] = None,
                          qualification: Option[Int] = None,
                          initialPoint: Option[Int] = None
                        )

/**
 * The Format sits in the companion so that callers find it through implicit scope without
 * importing it.
 */
object CSVParameters {
  /**
   * Jsonx.formatCaseClass handles the twenty-five fields, more than the twenty-two that Play's own
   * Json.format macro accepts. Despite its name, this value is a full Format used for writing as
   * well as reading, and the imported encoder turns field names into JSON keys.
   */
  implicit val jsonReads: Format[CSVParameters] = Jsonx.formatCaseClass[CSVParameters]
}
