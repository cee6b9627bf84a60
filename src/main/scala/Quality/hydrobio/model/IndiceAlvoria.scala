/*
 * Holds one hydrobiological index result as a flat record and gives it a Play JSON format, so JSON
 * objects read into this class and write back out.
 */
package Quality.hydrobio.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * Only code_indice, code_station_hydrobio, date_prelevement, unite_indice and code_support are not
 * Option, so JSON without any of these five fails to read; date_prelevement stays an unparsed
 * String.
 */
case class IndiceAlvoria
(
  code_indice: String,
  libelle_indice: Option[String],
  code_station_hydrobio: String,
  libelle_station_hydrobio: Option[String],
  uri_station_hydrobio: Option[String],
  date_prelevement: String,
  resultat_indice: Option[Double],
  unite_indice: String,
  coordonnee_x: Option[Double],
  coordonnee_y: Option[Double],
  code_projection: Option[String],
  code_cours_eau: Option[String],
  libelle_cours_eau: Option[String],
  uri_cours_eau: Option[String],
  code_masse_eau: Option[String],
  libelle_masse_eau: Option[String],
  uri_masse_eau: Option[String],
  code_sous_bassin: Option[String],
  libelle_sous_bassin: Option[String],
  code_bassin: Option[String],
  libelle_bassin: Option[String],
  code_commune: Option[String],
  libelle_commune: Option[String],
  code_departement: Option[String],
  libelle_departement: Option[String],
  code_region: Option[String],
  libelle_region: Option[String],
  code_support: String,
  libelle_support: Option[String],
  code_qualification: Option[String],
  libelle_qualification: Option[String],
  code_methode: Option[String],
  libelle_methode: Option[String],
  libelle_accreditation: Option[String],
  latitude: Option[Double],
  longitude: Option[Double],
  code_prelevement: Option[String],
  code_banque_reference: Option[String]
)

object IndiceAlvoria {
  /**
   * As an implicit in the companion, this format is found wherever a Format[IndiceAlvoria] is
   * needed, with no import.
   */
  implicit val format: Format[IndiceAlvoria] = Jsonx.formatCaseClass[IndiceAlvoria]
}
