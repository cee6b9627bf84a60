/*
 * Holds one hydrometric height reading with its date, hour, continuity, obtaining mode and
 * precision. It is built from a database row with the anorm parser, from JSON with the derived
 * Reads, or from a ZenlezaMeasureHydroInput.
 */
package zenleza.model

import fr.aquasys.utils.DateTimeFormatUtil._
import anorm.{RowParser, ~}
import anorm.SqlParser._
import zenleza.domain.ZenlezaMeasureHydroInput
import org.joda.time.DateTime
import play.api.libs.json.{Json, Reads}

case class MeasureZenlezaHydro(date: DateTime, hour: DateTime, hauteur: Double, continuity: Int, obtentionMode: String, precision: Double)

object MeasureZenlezaHydro {

  implicit val parser : RowParser[MeasureZenlezaHydro] = {
    // Each column must be present and non-null, or the whole row fails to parse.
    get[DateTime]("datecreation") ~
      get[DateTime]("heure") ~
      get[Double]("valeur") ~
      get[Int]("continuite") ~
      get[String]("modeobtention") ~
      get[Double]("precision") map {
      case date ~ hour ~ hauteur ~ continuity ~ modeobtention ~ precision =>
        MeasureZenlezaHydro(date, hour,hauteur,continuity,modeobtention,precision)
    }
  }

  /**
   * JSON keys must match the case class field names (hauteur, obtentionMode), not the database
   * column names.
   */
  implicit val PluviometerMeasureRead: Reads[MeasureZenlezaHydro] = Json.reads[MeasureZenlezaHydro]

  // The input carries a single timestamp, used for both date and hour
  def parse(hydrometerMeasureInput: ZenlezaMeasureHydroInput): MeasureZenlezaHydro ={
    val date = hydrometerMeasureInput.measureDate
    val hour = hydrometerMeasureInput.measureDate
    // The hydro value must be defined, or get throws; the other fields default to continuity 0,
    // mode "A" and precision 0.0.
    MeasureZenlezaHydro(date, hour,hydrometerMeasureInput.hydro.get,0,"A",0.0)
  }
}
