/*
 * Holds optional descriptive data about a municipality, converting it both ways with JSON and
 * reading it from SQL result rows. The JSON format follows the case class fields, while the row
 * parser reads the database columns by name and maps them by position onto those same fields.
 */
package ades.model

import play.api.libs.json.Format
import anorm.SqlParser._
import anorm._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders._

case class CityInfos (code: Option[String] = None,
  name: Option[String] = None,
  countryCode: Option[String] = None,
  x: Option[Double] = None,
  y: Option[Double] = None,
  projection: Option[Int] = None,
  email: Option[String] = None,
  phone: Option[String] = None,
  population: Option[Int] = None,
  agency: Option[Int] = None)

object CityInfos {

  implicit val format: Format[CityInfos] = Jsonx.formatCaseClass[CityInfos]
  
  val parser: RowParser[CityInfos] = {
      // Each column is read as an Option, so a SQL NULL becomes None instead of failing the row.
      get[Option[String]]("codecommune") ~
      get[Option[String]]("nom") ~
      get[Option[String]]("codepays") ~
      get[Option[Double]]("x") ~
      get[Option[Double]]("y") ~
      get[Option[Int]]("typeprojection") ~
      get[Option[String]]("email") ~
      get[Option[String]]("telephone") ~
      get[Option[Int]]("population") ~
      get[Option[Int]]("agencebassin") map {
      // The pattern's order must match the column chain, so the column "typeprojection" fills
      // projection and "agencebassin" fills agency.
      case code ~ name ~ countryCode ~ x ~ y ~ projection ~ email ~ phone ~ population ~ agency =>
        CityInfos(code, name, countryCode, x, y, projection, email, phone, population, agency)
    }
  }

}
