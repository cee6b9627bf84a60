/*
 * Holds one dated measure for a station, with an optional value and source, and provides Play JSON
 * conversions derived by Jsonx from the case class fields.
 */
package jalrolio.domain
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json._

/**
 * Measure and source default to None, so an input can be built from station code and date alone.
 */
case class JalroLioMeasureInput (
                             stationCode: String,
                             measureDate: DateTime,
                             measure : Option[Double] = None,
                             source : Option[String] = None
                          )

object JalroLioMeasureInput {
  /**
   * JSON keys come from the field names, so renaming a field changes the expected JSON.
   */
  implicit val writes: Format[JalroLioMeasureInput] = Jsonx.formatCaseClass[JalroLioMeasureInput]
  implicit val reads: Reads[JalroLioMeasureInput] = Jsonx.formatCaseClass[JalroLioMeasureInput]

}
