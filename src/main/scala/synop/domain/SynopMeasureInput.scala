/*
 * Models one measurement keyed by station code, date and data type, with Play JSON reading and
 * writing for single values and sequences.
 */
package synop.domain

import org.joda.time.DateTime
import play.api.libs.json._
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat

case class SynopMeasureInput(
   stationCode: String,
   measureDate: DateTime,
   measure: Option[Double],
   dataType: String
 )

object SynopMeasureInput {
  /**
   * A missing or null measure reads as None, and dates use the imported datetimeFormat.
   */
  implicit val synopMeasureReads: Format[SynopMeasureInput] = Json.format[SynopMeasureInput]
  val synopMeasureSeqRead: Reads[Seq[SynopMeasureInput]] = Reads.seq[SynopMeasureInput](synopMeasureReads)
}
