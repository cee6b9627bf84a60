/*
 * Keeps shared Joda formatters, one per date pattern, plus two fixed bound dates parsed with
 * fullFormater. getDate turns an optional Joda DateTime into a java.util.Date and keeps None as
 * None.
 */
package util

import java.util.Date

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/**
  * util object which centralize our different DateTimeFormat
  */
object DateUtil {
  // "25/02/2014 13:15"
  val fullFormater = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm")
  // "2014-02-25"
  val dateFormater = DateTimeFormat.forPattern("yyyy-MM-dd")
  // "13:25:00"
  val hourFormater = DateTimeFormat.forPattern("HH:mm:ss")

  // 2017-02-15 13:00:00
  val quesuDatehourFormater = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")

  // "25/02/2014"
  val dateFormater2 = DateTimeFormat.forPattern("dd/MM/yyyy")

  val fullDateFormat = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss")

  /**
   * fullFormater sets no zone, so these bounds are parsed in the JVM default time zone, and their
   * instants depend on host settings.
   */
  val BEGIN_DATE_1940 = DateTime.parse("01/01/1940 00:00", fullFormater)
  val BEGIN_DATE_2050 = DateTime.parse("01/01/2050 00:00", fullFormater)

  // 2017-02-27T15:42
  val localDateFormater = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm")

  val dtf = DateTimeFormat.forPattern("dd/MM/yyyy")
  /**
   * These patterns put no separator between date and time, so "25/02/201413:15" matches dtfMid.
   * The Inv variants put the year first, as in "2014/02/25".
   */
  val dtfMid = DateTimeFormat.forPattern("dd/MM/yyyyHH:mm")
  val dtfFull = DateTimeFormat.forPattern("dd/MM/yyyyHH:mm:ss")
  val dtfInv = DateTimeFormat.forPattern("yyyy/MM/dd")
  val dtfInvMid = DateTimeFormat.forPattern("yyyy/MM/ddHH:mm")
  val dtfInvFull = DateTimeFormat.forPattern("yyyy/MM/ddHH:mm:ss")

  def getDate(date: Option[DateTime]): Option[Date] = {
    date.map(_.toDate)
  }
}
