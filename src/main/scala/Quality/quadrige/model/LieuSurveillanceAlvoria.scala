/*
 * Holds one record of twenty-five fields, with only code_lieusurv required, and gives it a Play
 * JSON Format so the record can be read from and written to JSON.
 */
package Quality.quadrige.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * Every field except code_lieusurv is an Option, so a JSON object that lacks one of those keys
 * still reads, with that field set to None.
 */
case class LieuSurveillanceAlvoria (
  code_lieusurv: String
  , libelle_lieusurv: Option[String]
  , mnemo_lieusurv: Option[String]
  , ecart_heureTU_lieusurv: Option[Int]
  , prof_lieusurv: Option[Double]
  , coordonnee_x_lieusurv: Option[Double]
  , coordonnee_y_lieusurv: Option[Double]
  , code_projection: Option[String]
  , type_acquisition_coord: Option[String]
  , codes_masses_eau: Option[Seq[String]]
  , noms_masses_eau: Option[Seq[String]]
  , commentaire: Option[String]
  , date_creation: Option[String]
  , date_maj: Option[String]
  , date_debut_donnees: Option[String]
  , date_fin_donnees: Option[String]
  , codes_reseaux: Option[Seq[String]]
  , noms_reseaux: Option[Seq[String]]
  , uri_reseaux: Option[Seq[String]]
  , codes_taxons_suivis: Option[Seq[String]]
  , noms_taxons_suivis: Option[Seq[String]]
  , uri_taxons_suivis: Option[Seq[String]]
  , donnees_cc: Option[Boolean]
  , longitude: Option[Double]
  , latitude: Option[Double]
)

object LieuSurveillanceAlvoria {
  
  /**
   * The Jsonx macro is needed because Play's own Json.format handles at most 22 fields and this
   * class has 25; the imported encoder supplies the field-name-to-key mapping the macro requires.
   */
  implicit val format: Format[LieuSurveillanceAlvoria] = Jsonx.formatCaseClass[LieuSurveillanceAlvoria]
  
}
