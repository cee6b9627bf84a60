/*
 * Converts dated pluvio readings to and from JSON with a macro-derived Play Format; the Seq reader
 * is not implicit, so it must be passed explicitly to parse an array.
 */
package zenleza.domain

import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json, Reads}

case class ZenlezaMeasureInput (
  measureDate: DateTime,
  pluvio: Double
)

object ZenlezaMeasureInput {
  implicit val ligurapMeasureReads: Format[ZenlezaMeasureInput] = Json.format[ZenlezaMeasureInput]
  val zenlezaMeasureSeqRead: Reads[Seq[ZenlezaMeasureInput]] = Reads.seq[ZenlezaMeasureInput]
}
