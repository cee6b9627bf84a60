/*
 * Models one dated measurement record for a bathing site and its play-json conversion: site, year
 * and date are required, the other readings are optional, and formats derived from the fields read
 * or write a record or a JSON array of records.
 */
package Quality.bathing.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

/**
 * Every reading defaults to None, so a record can be built from only idSite, year and date.
 */
case class BathingMeasureOutput(
                                 idSite: String,
                                 year: Int,
                                 date: String,
                                 classification: Option[String] = None,
                                 fecalStreptococci: Option[String] = None,
                                 escherichiaColi: Option[String] = None,
                                 totalColiforms: Option[String] = None,
                                 mineralOils: Option[Boolean] = None,
                                 phenols: Option[Boolean] = None,
                                 moss: Option[Boolean] = None,
                                 coloringChange: Option[Boolean] = None,
                                 secchi: Option[String] = None,
                                 cyanobacteria: Option[String] = None,
                                 ostreopsys: Option[String] = None
                               )

object BathingMeasureOutput {

  /**
   * Jsonx derives a single Format from the case class fields, so this one value both reads and
   * writes a record.
   */
  implicit val writes: Format[BathingMeasureOutput] = Jsonx.formatCaseClass[BathingMeasureOutput]
  implicit val read: Reads[BathingMeasureOutput] = Jsonx.formatCaseClass[BathingMeasureOutput]
  /**
   * Reads a JSON array by applying the element format to each item; the result fails if any
   * element fails.
   */
  implicit val reads: Reads[Seq[BathingMeasureOutput]] = Reads.seq(writes)

}
