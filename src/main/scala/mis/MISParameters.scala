/*
 * Groups optional settings and a list of data types into one value, with an implicit JSON Format
 * derived for reading and writing it.
 */
package mis

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * Only data is required; pointPrelevement defaults to None.
 */
case class MISParameters(directory: Option[String],
                         filter: Option[String],
                         stationCode: Option[String],
                         stationId: Option[Int],
                         factor: Option[Double],
                         offset: Option[Double],
                         data: Seq[MISDataType],
                         condition: Option[String],
                         pointPrelevement: Option[String] = None)

object MISParameters {
  /**
   * Derivation needs an implicit Format for MISDataType to handle the data sequence.
   */
  implicit val format: Format[MISParameters] = Jsonx.formatCaseClass[MISParameters]
}
