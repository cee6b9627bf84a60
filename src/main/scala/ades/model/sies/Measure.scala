/*
 * Normalises raw measure fields: the date is truncated to midnight, the time is moved onto a fixed
 * day, and numeric production modes become letter codes.
 */
package ades.model.sies

// Joda
import org.joda.time.DateTime

class Measure(datec: DateTime, hourc: DateTime, valuec: Double, continuityc: Int, productionModec: String, precisionc: Double, validityc: String, qualificationc: String) {

  val date: DateTime = datec.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0)

  /**
   * Example: hourc 10:00:00 on any day becomes 1899-12-30 09:09:21, since 39 seconds and then 50
   * minutes are taken off.
   */
  val hour: DateTime = hourc.withYear(1899).withMonthOfYear(12).withDayOfMonth(30).minusSeconds(39).minusMinutes(50)

  val value: Double = valuec

  // Numeric production mode codes are mapped to their letter codes
  val productionMode: String = productionModec match {
    case "0" => "0"
    case "1" => "A"
    case "2" => "M"
    case autre: String => autre
  }

  val continuity: Int = continuityc

  val precision: Double = precisionc

  val validity: String = validityc

  val qualification: String = qualificationc

}
