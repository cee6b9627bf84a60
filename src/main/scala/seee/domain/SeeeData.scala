/*
 * Models one result record and supplies an implicit JSON Format plus an Anorm row parser that
 * reads ten columns by position.
 */
package seee.domain

import ai.x.play.json.Jsonx
import anorm.{RowParser, ~}
import ai.x.play.json.Encoders._
import anorm.SqlParser._
import play.api.libs.json.Format

case class SeeeData(code_operation: String,
                    code_station: String,
                    date: Option[String] = None,
                    code_phase: Option[String] = None,
                    code_taxon: String,
                    resultat: String,
                    code_remarque: Option[String] = None,
                    typo: Option[String] = None,
                    ur: Option[String] = None,
                    pourcentage_facies: Option[String] = None)

object SeeeData {

  implicit val format: Format[SeeeData] = Jsonx.formatCaseClass[SeeeData]

  implicit val parser: RowParser[SeeeData] = {
    // Columns are read by 1-based position, not name, so the query must return them in field
    // order; a NULL in columns 1, 2, 5 or 6 fails the parse, elsewhere it gives None.
    get[String](1) ~
      get[String](2) ~
      get[Option[String]](3) ~
      get[Option[String]](4) ~
      get[String](5) ~
      get[String](6) ~
      get[Option[String]](7) ~
      get[Option[String]](8) ~
      get[Option[String]](9) ~
      get[Option[String]](10) map {
      // Values arrive in column order and are passed to the constructor in that same order.
      case code_operation ~ code_station ~ date ~ code_phase ~ code_taxon ~ resultat ~ code_remarque ~ typo ~ ur ~ pourcentage_facies =>
        SeeeData(code_operation, code_station, date, code_phase, code_taxon, resultat, code_remarque, typo, ur, pourcentage_facies)
    }
  }
}
