package Quality.hydrobio.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * One flat record holds the operation header, the elementary sampling, the fish lot, the taxon,
 * the lot and individual measurements, the pathologies and the two wama fields together. Header
 * values therefore repeat on every record that shares an operation. Several identifiers, such as
 * code_lot, code_individu, code_prelevement_elementaire and the facies, shading and granulometry
 * codes, are typed as Double. Their JSON values must be numbers, not strings. The parallel Seq
 * fields, such as codes_pathologies_lot and libelles_pathologies_lot, are decoded independently of
 * each other, so their lengths are not tied together here. Field order matters only to the
 * constructor and the macro, not to the JSON.
 */
case class FishObsAlvoria(

                         // Entete Alvoria

                         code_operation: Option[String],
                         date_operation: Option[String],
                         etat_avancement_operation: Option[String],
                         code_qualification_operation: Option[String],
                         libelle_qualification_operation: Option[String],
                         code_station: Option[String],
                         libelle_station: Option[String],
                         uri_station: Option[String],
                         coordonnee_x_station: Option[Double],
                         coordonnee_y_station: Option[Double],
                         code_projection_station: Option[String],
                         libelle_projection_station: Option[String],
                         code_point_prelevement: Option[String],
                         code_point_prelevement_aspe: Option[String],
                         coordonnee_x_point_prelevement: Option[Double],
                         coordonnee_y_point_prelevement: Option[Double],
                         code_epsg_projection_point_prelevement: Option[String],
                         code_projection_point_prelevement: Option[String],
                         libelle_projection_point_prelevement: Option[String],
                         lieu_dit_point_prelevement: Option[String],
                         localisation_precise_point_prelevement: Option[String],
                         longitude: Option[Double],
                         latitude: Option[Double],
                         code_entite_hydrographique: Option[String],
                         libelle_entite_hydrographique: Option[String],
                         uri_entite_hydrographique: Option[String],
                         code_commune: Option[String],
                         libelle_commune: Option[String],
                         code_departement: Option[String],
                         libelle_departement: Option[String],
                         code_region: Option[String],
                         libelle_region: Option[String],
                         code_bassin: Option[String],
                         libelle_bassin: Option[String],
                         codes_dispositifs_collecte: Option[Seq[String]],
                         libelles_dispositifs_collecte: Option[Seq[String]],
                         uris_dispositifs_collecte: Option[Seq[String]],
                         protocole_peche: Option[String],
                         objectifs_operation: Option[Seq[String]],

                         // Prelevement Alvoria

                         code_prelevement_elementaire: Option[Double],
                         type_prelevement_elementaire: Option[String],
                         duree_prelevement_elementaire: Option[Double],
                         numero_passage: Option[String],
                         type_points: Option[String],
                         nombre_points: Option[Double],
                         nombre_points_sans_poisson: Option[Double],
                         nombre_points_facies_courant: Option[Double],
                         nombre_points_facies_plat: Option[Double],
                         nombre_points_facies_profond: Option[Double],
                         nombre_points_annexes: Option[Double],
                         nombre_points_berge: Option[Double],
                         nombre_points_chenal: Option[Double],
                         nom_ambiance: Option[String],
                         longueur_ambiance: Option[Double],
                         largeur_ambiance: Option[Double],
                         profondeur_ambiance: Option[Double],
                         code_facies_ambiance: Option[Double],
                         libelle_facies_ambiance: Option[String],
                         situation_ambiance: Option[String],
                         localisation_ambiance: Option[String],
                         classe_vitesse_courant_ambiance: Option[String],
                         code_ombrage_ambiance: Option[Double],
                         libelle_ombrage_ambiance: Option[String],
                         code_granulo_ambiance_dominante: Option[Double],
                         libelle_granulo_ambiance_dominante: Option[String],
                         code_granulo_ambiance_accessoire: Option[Double],
                         libelle_granulo_ambiance_accessoire: Option[String],
                         vegetation_ambiance: Option[String],
                         abondance_cache_vegetation_aquatique_ambiance: Option[String],
                         abondance_cache_embacles_ambiance: Option[String],
                         abondance_cache_vegetation_bordure_ambiance: Option[String],
                         abondance_cache_sous_berge_ambiance: Option[String],
                         abondance_cache_granulo_ambiance: Option[String],
                         observation_ambiance: Option[String],

                         // Lots de poisson Alvoria

                         code_lot: Option[Double],
                         code_type_lot: Option[String],
                         libelle_type_lot: Option[String],
                         effectif_lot: Option[Double],

                         // Taxon Alvoria

                         code_taxon: Option[String],
                         code_alternatif_taxon: Option[String],
                         nom_commun_taxon: Option[String],
                         nom_latin_taxon: Option[String],
                         uri_taxon: Option[String],

                         // Mesure Lot Alvoria

                         taille_min_lot: Option[Double],
                         taille_max_lot: Option[Double],
                         type_longueur_lot: Option[String],
                         poids_lot_mesure: Option[Double],
                         poids_lot_estime: Option[Double],
                         methode_estimation_poids_lot: Option[String],

                         // Mesures individuelles Alvoria

                         code_individu: Option[Double],
                         taille_individu: Option[Double],
                         type_longueur_individu: Option[String],
                         mesure_individu_reelle: Option[Boolean],
                         poids_individu_mesure: Option[Double],
                         poids_individu_estime: Option[Double],
                         methode_estimation_poids_individu: Option[String],
                         sexe_individu: Option[String],
                         age_individu: Option[Int],

                         // Pathologie  Alvoria

                         codes_pathologies_lot: Option[Seq[String]],
                         libelles_pathologies_lot: Option[Seq[String]],
                         codes_fractions_pathologies_lot: Option[Seq[String]],
                         libelles_fractions_pathologies_lot: Option[Seq[String]],
                         uris_fractions_pathologies_lot: Option[Seq[String]],
                         importances_pathologies_lot: Option[Seq[String]],
                         codes_pathologies_individu: Option[Seq[String]],
                         libelles_pathologies_individu: Option[Seq[String]],
                         codes_fractions_pathologies_individu: Option[Seq[String]],
                         libelles_fractions_pathologies_individu: Option[Seq[String]],
                         uris_fractions_pathologies_individu: Option[Seq[String]],
                         importances_pathologies_individu: Option[Seq[String]],

                         // Biolovigilance

                         code_point_prelevement_wama: Option[String],
                         libelle_point_prelevement_wama: Option[String]

                       )

/**
 * Keeping the implicit Format in the companion object puts it in implicit scope wherever
 * FishObsAlvoria is converted to or from JSON, with no import needed.
 */
object FishObsAlvoria {
  /**
   * The macro derives both Reads and Writes from the constructor, so each JSON key is exactly the
   * Scala field name. Renaming a field silently changes the key that is read and written. Every
   * field is an Option, so an absent key or a JSON null reads as None, and a None is left out when
   * writing. A key that is present with the wrong type still fails the whole read with a JsError
   * rather than falling back to None. For example, a quoted "12" where code_lot expects a number
   * fails, as does 3.5 for age_individu, which only accepts whole numbers.
   */
  implicit val format: Format[FishObsAlvoria] = Jsonx.formatCaseClass[FishObsAlvoria]
}
