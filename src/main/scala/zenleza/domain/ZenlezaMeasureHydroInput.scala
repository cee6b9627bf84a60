/*
 * Pairs a measure date with an optional hydro value and converts it to and from JSON, one record
 * at a time or as an array.
 */
package zenleza.domain

import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json, Reads}

case class ZenlezaMeasureHydroInput(
                               measureDate: DateTime,
                               hydro: Option[Double]
                             )

object ZenlezaMeasureHydroInput {
  implicit val ligurapMeasureReads : Format[ZenlezaMeasureHydroInput] = Json.format[ZenlezaMeasureHydroInput]

  /**
   * Reads each array element with the format above; since it is not implicit, callers must pass it
   * explicitly.
   */
  val zenlezaMeasureSeqRead : Reads[Seq[ZenlezaMeasureHydroInput]] = Reads.seq[ZenlezaMeasureHydroInput]
}
