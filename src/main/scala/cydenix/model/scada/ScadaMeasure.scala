/*
 * Builds ScadaMeasure readings from text rows in two ways: toScadaMeasure reads every field from
 * one CSV row by named column, while toAquaboxMeasure takes an already parsed date and hour and
 * fills at most one measurement through getDataColumn.
 */
package cydenix.model.scada

import org.joda.time.format.DateTimeFormatter
import org.joda.time.DateTime
import play.libs.F.Tuple

case class ScadaMeasure(
                         date: DateTime,
                         hour: DateTime,
                         depth: Option[Double] = None,
                         temperature: Option[Double] = None,
                         conductivity: Option[Double] = None,
                         ph: Option[Double] = None,
                         flow: Option[Double] = None,
                         sample: Option[Double] = None)

object ScadaMeasure {
  /**
   * A name missing from dataColumn throws NoSuchElementException and a non-numeric cell throws
   * NumberFormatException, so each optional field returned is Some.
   */
  def toScadaMeasure(csvLine: Array[String], dataColumn: Map[String, Int], dtf: DateTimeFormatter, htf: DateTimeFormatter): ScadaMeasure =
    new ScadaMeasure(
    dtf.parseDateTime(csvLine(dataColumn("date"))),
    htf.parseDateTime(csvLine(dataColumn("date"))+":"+csvLine(dataColumn("hour"))),
    Some(csvLine(dataColumn("depth")).toDouble),
    Some(csvLine(dataColumn("temperature")).toDouble),
    Some(csvLine(dataColumn("conductivity")).toDouble),
    Some(csvLine(dataColumn("ph")).toDouble),
    Some(csvLine(dataColumn("flow")).toDouble),
    Some(csvLine(dataColumn("sample")).toDouble)
    )

  def toAquaboxMeasure(date:DateTime, hour :DateTime ,lines :Array[String], dataColumn: Tuple[Int,Int], factor: Double, offset: Double): ScadaMeasure =
  {
    // Only one type code can match, so at most one field is Some; sample keeps its default None.
    new ScadaMeasure(
      date,
      hour,
      getDataColumn(dataColumn,lines,3,factor,offset),
      getDataColumn(dataColumn,lines,5,factor,offset),
      getDataColumn(dataColumn,lines,6,factor,offset),
      getDataColumn(dataColumn,lines,7,factor,offset),
      getDataColumn(dataColumn,lines,4,factor,offset)
    )
  }

  // dataColumn holds (data type, column index); the value is scaled only when the type matches
  private def getDataColumn(dataColumn: Tuple[Int, Int], lines: Array[String], dataType: Int, factor: Double, offset: Double): Option[Double] ={
    if(dataColumn._1==dataType)
      // Factor 2, offset 1 and cell "3.5" give 8.0.
      Some(factor*lines(dataColumn._2).toDouble+offset)
    else
      None

  }
}
