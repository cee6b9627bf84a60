/*
 * Models one measure row read from the database: the case class passes all eight fields on to
 * Measure, and the companion's anorm parser builds one from a result row.
 */
package ades.model.sies

import org.joda.time.DateTime
import anorm.~

case class RawData(datec : DateTime, hourc : DateTime, valuec : Double, continuityc : Int, 
    productionModec : String, precisionc : Double, validityc : String, qualificationc : String) 
    extends Measure(datec, hourc, valuec, continuityc, productionModec, precisionc, validityc, qualificationc) 

object RawData {
    import anorm.SqlParser._
    
    /**
     * Reads the query's column names, which differ from the field names, and binds them in this
     * fixed order to the pattern in the map below.
     */
    val parser = get[DateTime]("datecreation") ~ get[DateTime]("heure") ~ 
        double("valeur") ~ int("continuite") ~ get[String]("modeobtention") ~
        double("precision") ~ get[String]("validite") ~ get[String]("qualification") map{
        case datec ~ hourc ~ valuec ~ continuityc ~ productionModec ~ precisionc ~ validityc ~ qualificationc => 
            RawData(datec, hourc, valuec, continuityc, productionModec, precisionc, validityc, qualificationc)
    }
}
