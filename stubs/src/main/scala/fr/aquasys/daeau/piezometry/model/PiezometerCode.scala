// Stand-in for the maker's library fr.aquasys (not available): a piezometer's id and BSS code.
package fr.aquasys.daeau.piezometry.model

import anorm.SqlParser._
import anorm._

case class PiezometerCode(id: Long, code: String)

object PiezometerCode {
  val parser: RowParser[PiezometerCode] = (long(1) ~ str(2)).map { case id ~ code => PiezometerCode(id, code) }
}
