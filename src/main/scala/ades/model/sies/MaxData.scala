/*
 * Holds a measure row read from the database, and an Anorm parser that maps nine named columns,
 * chained in a fixed order, into a MaxData that is then passed on to Measure.
 */
package ades.model.sies

// Anorm
import anorm.SqlParser.get
import anorm.SqlParser.double
import anorm.SqlParser.int
import anorm.~
import anorm.RowParser

// Joda
import org.joda.time.DateTime

case class MaxData(datec: DateTime, hourc: DateTime, valuec: Double, continuityc: Int = 0, productionModec: String = "A", precisionc: Double = 0, validityc: String = "3", qualificationc: String = "1", nature: Option[String] = Some("N")) extends Measure(datec, hourc, valuec, continuityc, productionModec, precisionc, validityc, qualificationc)

object MaxData {

  /**
   * Parse Max data  from database
   */
  val parser: RowParser[MaxData] = {
    get[DateTime]("datecreation") ~
      get[DateTime]("heure") ~
      double("valeur") ~
      int("continuite") ~
      get[String]("modeobtention") ~
      double("precision") ~
      get[String]("validite") ~
      get[String]("qualification") ~
      get[Option[String]]("naturemesure") map {
        // Bindings follow the getter order above; nature stays None when the naturemesure column
        // is null, rather than taking the Some("N") default.
        case date ~ hour ~ value ~ continuity ~ productionMode ~ precision ~ validity ~ qualification ~ nature =>
          MaxData(date, hour, value, continuity, productionMode, precision, validity, qualification, nature)
      }
  }
}
