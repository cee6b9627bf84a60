/*
 * Looks up French addresses through the public api-adresse.data.gouv.fr search service and turns
 * the answers into GeoJSON features and coordinates. A query is made either from free text plus an
 * optional city code and result type, or from an Address whose lane-type abbreviation is expanded
 * through LANE_TYPE_MAP. get encodes the query, sends it with the given WSClient, blocks for the
 * reply and parses it as a FeatureCollection. It then keeps only the features whose properties
 * match the city code and type through filter. coordinates reads a longitude/latitude pair from
 * point features.
 */
package util

import au.id.jazzy.play.geojson._
import fr.aquasys.aqua6bo.models.establishment.Address
import play.api.libs.json.{JsError, JsSuccess, Reads}
import play.api.libs.ws.{WSClient, WSResponse}

import java.net.URLEncoder

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt
import scala.language.postfixOps
import scala.util.Try

object AddressUtils {

  /**
   * Every request asks for at most 80 results, and the encoded query text is appended directly
   * after q=.
   */
  val URL = "https://api-adresse.data.gouv.fr/search/?limit=80&q="
  /**
   * Abbreviations missing from this map give an empty lane type in the Address-based buildQuery
   * rather than the raw code.
   */
  val LANE_TYPE_MAP: Map[String, String] = Map(
    "AIRE" -> "Aire",
    "ALL" -> "Allée",
    "AV" -> "Avenue",
    "BASE" -> "Base",
    "BD" -> "Boulevard",
    "CAMI" -> "Cami",
    "CAR" -> "Carrefour",
    "CHE" -> "Chemin",
    "CHEM" -> "Cheminement",
    "CHS" -> "Chaussée",
    "CITE" -> "Cité",
    "CLOS" -> "Clos",
    "COIN" -> "Coin",
    "COR" -> "Corniche",
    "COTE" -> "Cote",
    "COUR" -> "Cour",
    "CRS" -> "Cours",
    "DOM" -> "Domaine",
    "DSC" -> "Descente",
    "ECA" -> "Ecart",
    "ESP" -> "Esplanade",
    "FG" -> "Faubourg",
    "GARE" -> "Gare",
    "GR" -> "Grande Rue",
    "HAM" -> "Hameau",
    "HLE" -> "Halle",
    "ILOT" -> "Ilôt",
    "IMP" -> "Impasse",
    "LD" -> "Lieu dit",
    "LOT" -> "Lotissement",
    "MAR" -> "Marché",
    "MTE" -> "Montée",
    "PARC" -> "Parc",
    "PAS" -> "Passage",
    "PL" -> "Place",
    "PLAN" -> "Plan",
    "PLN" -> "Plaine",
    "PLT" -> "Plateau",
    "PONT" -> "Pont",
    "PORT" -> "Port",
    "PRO" -> "Promenade",
    "PRV" -> "Parvis",
    "QUA" -> "Quartier",
    "QUAI" -> "Quai",
    "RES" -> "Résidence",
    "RLE" -> "Ruelle",
    "ROC" -> "Rocade",
    "RPT" -> "Rond Point",
    "RTE" -> "Route",
    "RUE" -> "Rue",
    "SEN" -> "Sentier",
    "SQ" -> "Square",
    "TOUR" -> "Tour",
    "TPL" -> "Terre-plein",
    "TRA" -> "Traverse",
    "VLA" -> "Villa",
    "VLGE" -> "Village",
    "VOIE" -> "Voie",
    "ZA" -> "Zone artisanale",
    "ZAC" -> "Zone d'aménagement concerté",
    "ZAD" -> "Zone d'aménagement différé",
    "ZI" -> "Zone industrielle",
    "ZONE" -> "Zone"
  )

  /**
   * Build the query to get data from API
   *
   * @param query the request
   * @param cityCode code of the city where the address is
   * @param type type of response you want
   */
  def buildQuery(query: String, cityCode: Option[String], `type`: Option[String]): Option[String] = Try (
    URL +
      URLEncoder.encode(query.replace('+', ' '), "UTF-8").replace("+++", "+").replace("++", "+") +
      cityCode.map("&cityCode=" + _).getOrElse("") +
      `type`.map("&type=" + _).getOrElse("")
  ).toOption

  /**
   * Get data from API
   *
   * @param cityCode code of the city where the address is
   * @param type type of response you want
   */
  def get(query: String, cityCode: Option[String] = Option.empty, `type`: Option[String] = Option.empty)
         (implicit ws: WSClient): Try[Seq[Feature[LngLat]]] = {
    // The request starts as soon as the query is built; the Try below covers only waiting for the
    // result and handling it.
    val future = ws.url(buildQuery(query, cityCode, `type`).get).get()
    // The wait is capped at five minutes; a timeout or failed request comes back as a Failure
    // rather than an exception.
    Try(Await.result(future, 5 minutes)).map((response: WSResponse) => {
      response.status match {
        // JSON that does not read as a FeatureCollection throws from get inside map, so the caller
        // also receives a Failure.
        case 200 => val result = (response.json validate FeatureCollection.featureCollectionReads(LngLat.lngLatCrs)).get.features
          (cityCode, `type`) match {
            case (Some(c), Some(t)) => result.filter(filter(_, "citycode", c)).filter(filter(_, "type", t))
            case (Some(c), None) => result.filter(filter(_, "citycode", c))
            case (None, Some(t)) => result.filter(filter(_, "type", t))
            case (None, None) => result
          }
        // Any status other than 200 becomes a Failure carrying the status code and text.
        case _ => throw new Exception(s"${response.status} : ${response.statusText}")
      }
    })
  }

  /**
   * @return true if the property of the feature equals to the value
   */
  def filter[T](feature: Feature[LngLat], filter: String, value: T)
               (implicit reads: Reads[T]): Boolean = feature.properties match {
    // A feature with no properties, no such key, or a value that does not read as T is never a
    // match; a numeric citycode read as String therefore gives false.
    case Some(properties) => properties.value.get(filter) match {
      case Some(prop) => prop.validate[T] match {
        case JsSuccess(propT, _) => propT == value
        case JsError(_) => false
      }
      case None => false
    }
    case None => false
  }

  /**
   * Get coordinates from a feature
   */
  def coordinates(feature: Feature[LngLat]): Option[(Double, Double)] = feature.geometry match {
    // Only Point geometries give a result, and the pair is in (longitude, latitude) order.
    case point: Point[LngLat] =>
      val coordinates = point.coordinates
      Some((coordinates.lng, coordinates.lat))
    case _ => Option.empty
  }

  /**
   * Build the query to get data from API
   *
   * @param addr address to find
   */
  def buildQuery(addr: Address): Option[String] = (addr.laneNumber.getOrElse("") + " " +
    addr.repeatIndex.getOrElse("") + " " +
    addr.laneType.flatMap(LANE_TYPE_MAP.get(_)).getOrElse("") + " " +
    addr.laneLabel.getOrElse("") + " " +
    addr.cityCode.getOrElse("")).trim match {
    // Only the outer spaces are trimmed, so empty middle parts leave double spaces: number 12, no
    // index, RUE, "de la Paix" gives "12  Rue de la Paix".
    case "" => Option.empty
    case a: String => Some(a)
  }
}
