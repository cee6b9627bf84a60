// Stand-in for the maker's library fr.aquasys (not available): a measure of a station's chronicle (piezometry,
// hydrometry or pluviometry) as the measure helpers read and calculate it.
package fr.aquasys.daeau.station.model

import java.sql.Connection

import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime

/** NGF is the piezometric level (piezometry only); a calculated point carries its value in both value and NGF. */
case class ChronicMeasure(stationId: Int, dataType: Int, date: DateTime, value: Option[Double], NGF: Option[Double] = None,
                          status: Option[Int] = None, qualification: Option[Int] = None)

object ChronicMeasure {
  /** Read by position (station, type, date, value, NGF, status, qualification): the station column differs by table. */
  val parser: RowParser[ChronicMeasure] = (int(1) ~ int(2) ~ get[DateTime](3) ~ get[Option[Double]](4) ~ get[Option[Double]](5) ~
    get[Option[Int]](6) ~ get[Option[Int]](7)).map {
    case id ~ dataType ~ date ~ value ~ ngf ~ status ~ qualification => ChronicMeasure(id, dataType, date, value, ngf, status, qualification)
  }

  /** A station's measures of this type in a chronicle table, by date: validated ones only if onlyValid (a status other
   * than raw data), without those written by the excluded job executions; ngf is the NGF column's expression. */
  def read(table: String, stationColumn: String, ngf: String, stationId: Int, typeId: Int, onlyValid: Boolean,
           excludedExecutions: Seq[Long])(implicit c: Connection): Seq[ChronicMeasure] = {
    val valid = if (onlyValid) "AND statutmesure IS NOT NULL AND statutmesure <> 1" else ""
    val excluded = if (excludedExecutions.isEmpty) "" else "AND (jobexecutionid IS NULL OR jobexecutionid NOT IN ({excluded}))"
    SQL(s"""SELECT $stationColumn, typeid, datemesure, coalesce(valeurmesurecorrigee, valeurmesure), $ngf, statutmesure,
            qualificationmesure FROM $table WHERE $stationColumn = {id} AND typeid = {typeId} $valid $excluded ORDER BY datemesure""")
      .on("id" -> stationId, "typeId" -> typeId, "excluded" -> excludedExecutions)
      .as(parser.*)
  }
}
