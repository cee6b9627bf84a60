/*
 * Defines a measure record with defaults for its quality fields, plus an Anorm row parser that
 * builds one from a SQL result row.
 */
package ades.model.sies

import org.joda.time.DateTime
import anorm._
import anorm.SqlParser._

/**
 * Only the first eight fields go to Measure; dataType, removal and nature are kept on this class
 * alone.
 */
case class MinAvgData(datec: DateTime, hourc: DateTime, valuec: Double, dataType: String, continuityc: Int = 0, productionModec: String = "A", 
    precisionc: Double = 0.0, validityc: String  = "1", qualificationc: String = "4", removal: Option[String] = None,
    nature: Option[String] = Some("N"))
    extends Measure(datec, hourc, valuec, continuityc, productionModec, precisionc, validityc, qualificationc)

object MinAvgData {
  val parser: RowParser[MinAvgData] = {
    get[DateTime]("datecreation") ~
    get[DateTime]("heure") ~
    double("valeur") ~
    get[String]("type") ~
    int("continuite") ~
    get[String]("modeobtention") ~
    double("precision") ~
    get[String]("validite") ~
    get[String]("qualification") ~
    get[Option[String]]("suppression") ~
    get[Option[String]]("naturemesure") map {
      // Values bind in the same order the columns are chained above, so adding a column means
      // extending both the chain and this pattern.
      case date~hour~value~dataType~continuity~productionMode~precision~validity~qualification~removal~nature => MinAvgData(date, hour, value, dataType, 
          continuity, productionMode, precision, validity, qualification, removal, nature)
    }
  }
}
