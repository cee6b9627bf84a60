// Stand-in for the maker's library fr.aquasys (not available): date helpers.
package fr.aquasys.utils

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

object DateUtil {
  private val dayFormat = DateTimeFormat.forPattern("dd/MM/yyyy")
  private val dayHourFormat = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm")
  private val sqlFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS")

  val ordering: Ordering[DateTime] = Ordering.by(_.getMillis)

  /** The day of date at the time of day of hour. */
  def getFullDate(date: Option[DateTime], hour: Option[DateTime]): Option[DateTime] =
    date.map(d => hour.map(h => d.withMillisOfDay(h.getMillisOfDay)).getOrElse(d))

  def setMaxDay(date: DateTime): DateTime = date.withTime(23, 59, 59, 999)

  def setMinDay(date: DateTime): DateTime = date.withTimeAtStartOfDay()

  def getDate(date: DateTime): String = dayFormat.print(date)

  def getDate(date: Option[DateTime]): String = date.map(getDate).getOrElse("")

  def getDateWithHour(date: DateTime): String = dayHourFormat.print(date)

  /** A SQL timestamp literal, quotes and cast included. */
  def getPostgreDate(date: DateTime): String = s"'${sqlFormat.print(date)}'::timestamp"

  def weekNb(date: DateTime): Int = date.getWeekOfWeekyear

  /** A date pattern as users write it (YYYY, DD) made into a Joda pattern. */
  def correctDateFormat(pattern: String): String = pattern.replace('Y', 'y').replace('D', 'd')
}
