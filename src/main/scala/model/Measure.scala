/*
 * Holds a measurement record whose fields may all be absent, with a JSON reader that builds it
 * field by field and needs a DateTime reader in scope.
 */
package model
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Reads, Json}

case class Measure(
    creationDate: Option[DateTime],
    hour: Option[DateTime],
    value: Option[Double],
    code: Option[String],
    id: Option[Int],
    timeMax: Option[Long],
    error: Option[Int],
    dataType: Option[String])

object Measure {
  /**
   * The macro matches JSON keys to field names, and a missing or null key gives None for that
   * field.
   */
  implicit val jsonReads: Reads[Measure] = Json.reads[Measure]
}
