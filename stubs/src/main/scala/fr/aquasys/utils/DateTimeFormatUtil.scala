// Stand-in for the maker's library fr.aquasys (not available): JSON formats of Joda dates.
package fr.aquasys.utils

import org.joda.time.DateTime
import org.joda.time.format.{DateTimeFormat, ISODateTimeFormat}
import play.api.libs.json._

import scala.util.Try

/** Dates are written as epoch milliseconds and read from milliseconds, ISO-8601 or the usual French and SQL forms. */
object DateTimeFormatUtil {
  private val patterns = Seq("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy")
    .map(DateTimeFormat.forPattern)

  def parse(s: String): Option[DateTime] = Try(ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(s)).toOption
    .orElse(patterns.view.flatMap(p => Try(p.parseDateTime(s)).toOption).headOption)

  implicit val datetimeFormat: Format[DateTime] = Format(
    {
      case JsNumber(millis) => JsSuccess(new DateTime(millis.toLong))
      case JsString(s) => parse(s.trim).map(JsSuccess(_)).getOrElse(JsError(s"Unreadable date: $s"))
      case other => JsError(s"Unreadable date: $other")
    },
    date => JsNumber(date.getMillis)
  )

  implicit val datetimeFormatOpt: Format[Option[DateTime]] = Format(
    {
      case JsNull => JsSuccess(None)
      case json => datetimeFormat.reads(json).map(Some(_))
    },
    date => date.map(datetimeFormat.writes).getOrElse(JsNull)
  )
}
