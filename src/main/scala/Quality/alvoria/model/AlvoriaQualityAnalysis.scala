package Quality.alvoria.model

import play.api.libs.json._
import ai.x.play.json.Jsonx;
import ai.x.play.json.Encoders.encoder

/**
 * date_debut_prelevement stays a String and is never parsed as a date here, so any text is
 * accepted.
 */
case class AlvoriaQualityAnalysis(
                           // Longitude en WGS84 (4326)
                           longitude: Option[Double],
                           // Latitude en WGS84 (4326)
                           latitude: Option[Double],
                           // Code du producteur
                           code_producteur: String,
                           // Intitulé du producteur
                           nom_producteur: String,
                           // Date de début du prélèvement
                           date_debut_prelevement: String,
                           // Code SANDRE du paramètre analysé
                           code_param: Int,
                           // Code SANDRE de la fraction analysée
                           code_fraction: Int,
                           // Résultat d'analyse
                           resultat: Option[Double],
                           // Code SANDRE de la remarque sur le résultat
                           code_remarque_analyse: Option[Int],
                           // Code SANDRE du lieu d'analyse
                           code_lieu_analyse: Option[Int],
                           // Code SANDRE de la méthode d'analyse
                           code_methode: Option[Int],
                           // Code SANDRE de l'unité du résultat
                           code_unite: Option[String],
                           // Code SANDRE du statut de l'analyse
                           code_statut_analyse: Option[String],
                           // Code SANDRE de la qualification du résultat d'analyse
                           code_qualification: Option[String],
                           // Limite de quantification
                           limite_quantification: Option[Double],
                           // Limite de détection
                           limite_detection: Option[Double]
                          )

// JSON format derived by play-json-extensions; absent options are omitted on write
object AlvoriaQualityAnalysis {
  /**
   * Although named writes, this is a full Format, so it also reads. A read fails if any non-Option
   * field such as code_param or date_debut_prelevement is missing, while absent Option fields
   * become None. The imported Encoders.encoder keeps each JSON key spelled exactly as its field
   * name.
   */
  implicit val writes: Format[AlvoriaQualityAnalysis] = Jsonx.formatCaseClass[AlvoriaQualityAnalysis]
}
