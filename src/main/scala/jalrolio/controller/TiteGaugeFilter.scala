package jalrolio.controller

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * @param importMode les jeux de données que l'on veut importer.
 * @param stationIntegration la station peut être intégrée automatiquement
 * @param height est-ce que l'on souhaite importer la donnée de niveau d'eau ?
 * @param forecastTide est-ce que l'on souhaite importer la donnée de marée prédite?
 * @param surcharge est-ce que l'on souhaite importer la donnée de surcote?
 * @param withEvents est-ce que l'on souhaite importer les données pour lesquels des événements existent ?
 * @param surchargeReal est-ce que l'on souhaite importer la surcote calculée ?
 * @param status statut de la donnée
 * @param qualification niveau de qualification de la donnée
 * @param producer identifiant du producteur de donnée
 * @param validator validateur de la donnée
 * @param manager gestionnaire de la donnée
 * @param nature nature de la donnée
 * @param obtainingMode mode d'obtention de la donnée
 * @param surchargeDt pas de temps pour la surcote
 * @param surchargeRealDt pas de temps pour la surcote calculée
 * @param heightDt pas de temps pour le niveau d'eau
 * @param forecastTideDt pas de temps pour la marée prédite
 * @param surchargeandforecast est-ce que l'on souhaite importer à la fois la surcote et la données de marée prédite?
 * @param surchargeandforecastDt pas de temps pour la surcote et la marée prédite
 * @param tide est-ce que l'on souhaite importer la marée?
 * @param tideDt pas de temps pour la marée
 */
case class TiteGaugeFilter(
  importMode: Option[String] = None,
  stationIntegration: Option[Boolean] = Some(false),
  height: Option[Boolean] = Some(true),
  forecastTide: Option[Boolean] = Some(false),
  surcharge: Option[Boolean] = Some(false),
  withEvents: Option[Boolean] = Some(false),
  surchargeReal: Option[Boolean] = Some(false),
  status: Option[Int] = None,
  qualification: Option[Int] = None,
  producer: Option[Int] = None,
  validator: Option[Int] = None,
  manager: Option[Int] = None,
  nature: Option[String] = None,
  obtainingMode: Option[Int] = None,
  surchargeDt: Option[Int] = None,
  surchargeRealDt: Option[Int] = None,
  heightDt: Option[Int] = Some(4),
  forecastTideDt: Option[Int] = None,
  surchargeandforecast: Option[Boolean] = Some(false),
  surchargeandforecastDt: Option[Int] = None,
  tide: Option[Boolean] = Some(false),
  tideDt: Option[Int] = None)

/**
 * The imported encoder keeps JSON keys identical to the field names, so clients must send
 * "surchargeandforecastDt" with that exact spelling and case. With formatCaseClass, a missing key
 * is read as None, not as the Scala default. An absent "height" gives None rather than Some(true),
 * and an absent "heightDt" gives None rather than Some(4). The defaults apply only when the class
 * is built in code.
 */
object TiteGaugeFilter {
  // 22 fields: play-json-extensions handles the large case class
  implicit val format: Format[TiteGaugeFilter] = Jsonx.formatCaseClass[TiteGaugeFilter]
}
