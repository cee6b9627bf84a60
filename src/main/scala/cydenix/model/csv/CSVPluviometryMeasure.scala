package cydenix.model.csv

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormatter

/**
 * Pluviometry measure object coming from a csv file.
 */
case class CSVPluviometryMeasure(date: DateTime,
                                 hour: DateTime,
                                 rain: Option[Double] = None,
                                 effectiveRain: Option[Double] = None,
                                 etp: Option[Double] = None,
                                 value1: Option[Double] = None,
                                 value2: Option[Double] = None,
                                 value3: Option[Double] = None)

object CSVPluviometryMeasure {

  /**
    * Convert a csvLine Array of string into a CSVPluviometry Measure
    *
    * @param csvLine      data
    * @param dataColumn   relations in fields and column
    * @param dtf          date time formatter
    * @param factor       convertion
    * @param offset       convertion
    * @param hourWithDate true if the hour is included in the date column, false otherwise
    * @return CSVPluviometryMeasure
    */
  def toCSVMeasure(csvLine: Array[String],
                   dataColumn: Map[String, Option[Int]],
                   dtf: DateTimeFormatter,
                   factor: Double,
                   offset: Double,
                   hourWithDate: Boolean): CSVPluviometryMeasure = {

    // Date and hour cells are joined with a colon, so "12/03/2020" and "14" give "12/03/2020:14";
    // dtf must match that joined form.
    def parseHour = dtf.parseDateTime(csvLine(dataColumn("date").get) + ":" + csvLine(dataColumn("hour").get))

    def parseWithHour = dtf.parseDateTime(csvLine(dataColumn("date").get))

    // When hourWithDate is true, any hour column is ignored; without an hour column, the date cell
    // alone is parsed.
    val date = if (hourWithDate) parseWithHour
    else if (dataColumn("hour").isDefined) parseHour
    else parseWithHour

    // Date and hour hold the same instant. Unmapped columns give None; a mapped blank or
    // non-numeric cell throws NumberFormatException.
    CSVPluviometryMeasure(
      date = date,
      hour = date,
      rain = dataColumn("rain").map(column => csvLine(column).toDouble * factor + offset),
      effectiveRain = dataColumn("effectiveRain").map(column => csvLine(column).toDouble * factor + offset),
      etp = dataColumn("etp").map(column => csvLine(column).toDouble * factor + offset),
      value1 = dataColumn("value1").map(column => csvLine(column).toDouble * factor + offset),
      value2 = dataColumn("value2").map(column => csvLine(column).toDouble * factor + offset),
      value3 = dataColumn("value3").map(column => csvLine(column).toDouble * factor + offset)
    )
  }
}
