// Stand-in for the maker's library fr.aquasys (not available): a station's id and code, and the data types of the
// chronicles.
package fr.aquasys.daeau.station.model

import anorm.SqlParser._
import anorm._

case class StationCode(id: Int, code: String, name: Option[String])

object StationCode {
  /** Read by position (id, code, name): the column names differ from one station table to another. */
  val parser: RowParser[StationCode] = (int(1) ~ str(2) ~ get[Option[String]](3)).map {
    case id ~ code ~ name => StationCode(id, code, name)
  }
}

/** A data type (nature) of the chronicles of a project (SIES piezometry, SIH hydrometry, SIP pluviometry). */
case class DataType(id: Double, project: String, name: Option[String], monitoringChronicle: Option[Boolean],
                    isIncrement: Option[Boolean], razThreshold: Option[Double])

object DataType {
  val parser: RowParser[DataType] = Macro.parser[DataType]("id", "projet", "nom", "suivichronique", "increment", "seuilraz")
}
