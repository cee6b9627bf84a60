/*
 * Holds one hydrobiology sampling station record as read from or written to JSON, with a companion
 * that supplies the Play JSON format.
 */
package Quality.hydrobio.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * Only the station code and the first-sampling date are required Strings, so JSON without either
 * fails to read; the date stays unparsed text, and every other field becomes None when absent.
 */
case class StationAlvoria(
                       code_station_hydrobio: String,
                       libelle_station_hydrobio: Option[String],
                       uri_station_hydrobio: Option[String],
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
                       codes_reseaux: Option[Seq[String]],
                       libelles_reseaux: Option[Seq[String]],
                       latitude: Option[Double],
                       longitude: Option[Double],
                       date_premier_prelevement: String
)

/**
 * Has 27 fields, more than the 22 that Play's standard Json.format macro accepts, so the format is
 * built through Jsonx.
 */
object StationAlvoria {
  /**
   * Keys come from the field names through the imported encoder.
   */
  implicit val format: Format[StationAlvoria] = Jsonx.formatCaseClassUseDefaults[StationAlvoria]
}
