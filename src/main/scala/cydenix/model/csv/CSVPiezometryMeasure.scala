/*
 * Builds one piezometry measure from a split CSV line, using a map from field names to optional
 * column indexes. Date and hour both come from one parsed timestamp, depth is scaled and shifted,
 * and the other values are parsed as plain doubles.
 */
package cydenix.model.csv

import org.joda.time.format.DateTimeFormatter
import org.joda.time.DateTime

/**
  * CSV Import measure
  */
case class CSVPiezometryMeasure(
                             date : DateTime
                            , hour : DateTime
                            , depth : Option[Double] = None
                            , temperature: Option[Double] = None
                            , conductivity: Option[Double] = None
                            , ph: Option[Double] = None
                            , flow: Option[Double] = None
                            , sample: Option[Double] = None
                           )

object CSVPiezometryMeasure{
  /**
   * dataColumn must hold every field key and must map date to Some, or lookup throws. Any
   * non-numeric cell throws NumberFormatException.
   */
  def toCSVMeasure(csvLine : Array[String], dataColumn : Map[String, Option[Int]],
                   dtf : DateTimeFormatter, factor:Double, offset:Double,
                   hourWithDate: Boolean) = {
    // the parsed date also serves as the hour of the measure
    val date = if (hourWithDate)
        dtf.parseDateTime(csvLine(dataColumn("date").get))
        else if (dataColumn("hour").isDefined)
            // Joins the date and hour cells with a colon, so dtf must accept that combined form.
            dtf.parseDateTime(csvLine(dataColumn("date").get) + ":" + csvLine(dataColumn("hour").get))
          else dtf.parseDateTime(csvLine(dataColumn("date").get))
    CSVPiezometryMeasure(
      date = date
      ,hour = date
      , depth = dataColumn("depth").map(column => csvLine(column).toDouble * factor + offset)
      , temperature = dataColumn("temperature").map(column => csvLine(column).toDouble)
      , conductivity = dataColumn("conductivity").map(column => csvLine(column).toDouble)
      , ph = dataColumn("ph").map(column => csvLine(column).toDouble)
      , flow = dataColumn("flow").map(column => csvLine(column).toDouble)
      , sample = dataColumn("sample").map(column => csvLine(column).toDouble)
    )
  }

}
