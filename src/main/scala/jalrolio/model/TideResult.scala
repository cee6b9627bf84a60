/*
 * Holds one tide reading, with an optional measurement time, value and coefficient, plus its Play
 * JSON format.
 */
package jalrolio.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}
import org.joda.time.DateTime
import play.api.libs.json.Format

case class TideResult(tide: String, dateMeasure: String, measureDate: Option[DateTime] = None, measure: Option[Double] = None, coeff: Option[Int] = None)

object TideResult {
  /**
   * Despite the name, this Format both reads and writes; the imported date-time formats are in
   * scope for measureDate.
   */
  implicit val writes: Format[TideResult] = Jsonx.formatCaseClass[TideResult]
}
