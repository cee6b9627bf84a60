/*
 * Models one fish-sampling operation record and gives it a JSON Format so it can be read from and
 * written to JSON. The record covers the operation, its station and sampling point with their
 * coordinates, the fishing protocol, and the IPR index inputs, sub-scores and per-taxon results.
 * The case class holds the data, and its companion supplies the implicit Format that Play JSON
 * finds wherever a Format[FishAlvoria] is needed. Only date_operation and code_station are
 * required strings; every other field is an Option and may be None.
 */
package Quality.hydrobio.model
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * The station and the sampling point each have their own x and y Doubles and their own projection
 * code, so a coordinate pair means something only together with its matching projection code.
 * Per-taxon data is kept in four separate optional sequences: codes, common names, Latin names and
 * counts. Nothing in the type makes their lengths match, so code that pairs them by index must
 * check the lengths itself.
 */
case class FishAlvoria(
                       code_operation : Option[String],
                       date_operation : String,
                       etat_avancement_operation : Option[String],
                       code_qualification_operation : Option[String],
                       libelle_qualification_operation : Option[String],
                       code_station : String,
                       libelle_station : Option[String],
                       code_commune : Option[String],
                       libelle_commune : Option[String],
                       code_bassin : Option[String],
                       libelle_bassin : Option[String],
                       code_entite_hydrographique : Option[String],
                       libelle_entite_hydrographique : Option[String],
                       coordonnee_x_station : Option[Double],
                       coordonnee_y_station : Option[Double],
                       code_projection_station : Option[String],
                       code_point_prelevement : Option[String],
                       coordonnee_x_point_prelevement : Option[Double],
                       coordonnee_y_point_prelevement : Option[Double],
                       code_projection_point_prelevement : Option[String],
                       protocole_peche : Option[String],
                       objectifs_operation : Option[Seq[String]],
                       ipr_date_execution : Option[String],
                       ipr_version : Option[String],
                       ipr_surface_prospectee : Option[Double],
                       ipr_code_unite_hydrographique : Option[String],
                       ipr_superficie_bassin_versant : Option[Double],
                       ipr_distance_source : Option[Double],
                       ipr_largeur_eau : Option[Double],
                       ipr_pente : Option[Double],
                       ipr_profondeur : Option[Double],
                       ipr_altitude : Option[Int],
                       ipr_temperature_air_janvier : Option[Double],
                       ipr_temperature_air_juillet : Option[Double],
                       localisation_precise_point_prelevement : Option[String],
                       lieu_dit_point_prelevement : Option[String],
                       ipr_effectif : Option[Long],
                       ipr_v : Option[Double],
                       ipr_t1 : Option[Double],
                       ipr_nte : Option[Double],
                       ipr_ner : Option[Double],
                       ipr_nel : Option[Double],
                       ipr_dit : Option[Double],
                       ipr_dii : Option[Double],
                       ipr_dio : Option[Double],
                       ipr_dti : Option[Double],
                       ipr_note : Option[Double],
                       ipr_code_classe : Option[String],
                       ipr_codes_taxon : Option[Seq[String]],
                       ipr_noms_communs_taxon : Option[Seq[String]],
                       ipr_noms_latins_taxon : Option[Seq[String]],
                       ipr_effectifs_taxon : Option[Seq[Double]],
                       iprplus_note : Option[Double],
                       codes_dispositifs_collecte : Option[Seq[String]],
                       libelles_dispositifs_collecte : Option[Seq[String]]
                     )

/**
 * The encoder imported above is in implicit scope, so the generated format uses it to turn field
 * names into JSON keys. Renaming or reordering a constructor field therefore changes the JSON this
 * format reads and writes.
 */
object FishAlvoria {
  // More than 22 fields, so the format comes from play-json-extensions
  implicit val format: Format[FishAlvoria] = Jsonx.formatCaseClass[FishAlvoria]

}
