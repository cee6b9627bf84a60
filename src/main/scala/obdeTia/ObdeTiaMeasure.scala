/*
 * Models one station measurement for a data type at a date, with optional value, status and
 * qualification, plus an Anorm parser that builds it from a query row.
 */
package obdeTia

import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime

case class ObdeTiaMeasure(stationId: Int,
                              dataType: Int,
                              date: DateTime,
                              value: Option[Double],
                              status: Option[Int],
                              qualification: Option[Int],
                              jobExecutionId: Long = 0L)

object ObdeTiaMeasure {
  /**
   * Reads columns by position 1 to 7, so the select order must match the constructor; only columns
   * 4 to 6 may be NULL.
   */
  implicit val parser: RowParser[ObdeTiaMeasure] = {
    get[Int](1) ~
      get[Int](2) ~
      get[DateTime](3) ~
      get[Option[Double]](4) ~
      get[Option[Int]](5) ~
      get[Option[Int]](6) ~
      get[Long](7) map {
      case stationId ~ dataType ~ date ~ value ~ status ~ qualification ~ jobExecutionId =>
        ObdeTiaMeasure(stationId, dataType, date, value, status, qualification, jobExecutionId)
    }
  }
}
