/*
 * Pairs a day and a time as DateTime values, built from a query row by an Anorm parser.
 */
package ixtedor.domain

import org.joda.time.DateTime

import anorm.~
import anorm.RowParser
import anorm.SqlParser

case class DateObject(jour: DateTime, heure: DateTime)
object DateObject {
    /**
     * A row missing either column, or holding null in one, fails to parse.
     */
    def parser: RowParser[DateObject] = {
        (SqlParser.get[DateTime]("jour") ~
          SqlParser.get[DateTime]("heure")) map {
            case jour ~ heure =>
                DateObject(jour, heure)
        }
    }
}
