// Stand-in for the maker's library fr.aquasys (not available): a pluviometer (pluviometres) and a measure of its
// chronicles (chroniques_pluvio).
package fr.aquasys.daeau.pluviometry.model

import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime

case class Pluviometer(id: Int, name: Option[String] = None, creationDate: Option[DateTime] = None,
                       x: Option[Double] = None, y: Option[Double] = None, typeId: Option[Int] = None,
                       cityCode: Option[String] = None, code: Option[String] = None, jobId: Option[Int] = None,
                       user: Option[String] = None, updateDate: Option[DateTime] = None, altitude: Option[Double] = None) {

  /** A pluviometer of a weather service's station. */
  def this(id: Int, rendalixName: Option[String], x: Option[Double], y: Option[Double], altitude: Option[Double],
           districtCode: Option[String], rendalixCode: Option[String], executionId: Option[Int], creator: Option[String],
           creationDate: Option[DateTime], updateDate: Option[DateTime]) =
    this(id, rendalixName, creationDate, x, y, None, districtCode, rendalixCode, executionId, creator, updateDate, altitude)
}

object Pluviometer {
  val parser: RowParser[Pluviometer] = (int("codepluviometre") ~ str("nom").? ~ get[Option[DateTime]]("datecreation") ~
    double("x").? ~ double("y").? ~ int("typeid").? ~ str("codecommune").? ~ str("identifiant").? ~ int("jobexecutionid").? ~
    str("loginmaj").? ~ get[Option[DateTime]]("datemaj") ~ double("altitude").?).map {
    case id ~ name ~ creationDate ~ x ~ y ~ typeId ~ cityCode ~ code ~ jobId ~ user ~ updateDate ~ altitude =>
      Pluviometer(id, name, creationDate, x, y, typeId, cityCode, code, jobId, user, updateDate, altitude)
  }
}

/** The last measure of a pluviometer for a data type. */
case class PluvioChronicMeasure(stationId: Int, typeId: Int, date: DateTime, value: Option[Double])

object PluvioChronicMeasure {
  val parser: RowParser[PluvioChronicMeasure] = Macro.parser[PluvioChronicMeasure]("codepluviometre", "typeid", "datemesure", "valeurmesure")
}
