/*
 * Wraps a blocking HTTP GET client for a remote data service, with one case class per resource
 * family. Each subclass of Client fixes its resource segment through an implicit API value; its
 * methods pass path segments or query parameters to the general call, which builds the URL, runs
 * the optional before callback, waits for the response and decodes the JSON. Results come back as
 * Try of Option, where a 404 becomes None. Most list methods then turn None into an empty
 * sequence, or an empty page, so callers only need to handle Failure.
 */
package util

import fr.aquasys.aqua6bo.client.Aqua6BOClient.API.API
import fr.aquasys.aqua6bo.client.Aqua6BOClient.Param.Param
import fr.aquasys.aqua6bo.client.{Aqua6BOClient => LibClient}
import fr.aquasys.aqua6bo.models.city.City
import fr.aquasys.aqua6bo.models.department.Department
import fr.aquasys.aqua6bo.models.establishment.Establishment
import fr.aquasys.aqua6bo.models.icpe.ICPE.A6BO_ICPE
import fr.aquasys.aqua6bo.models.legalEntity.LegalEntity
import fr.aquasys.aqua6bo.models.piezometry.{Chronicle, Piezometer}
import fr.aquasys.aqua6bo.models.region.Region
import fr.aquasys.aqua6bo.models.result.Pagination
import fr.aquasys.aqua6bo.models.watershed._
import play.api.libs.json.Reads
import play.api.libs.ws.WSClient

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.language.postfixOps
import scala.util.Try

object Aqua6BOClient {
  private val AQUA6BO_URL = "https://api.example/data/"
  private val AUTH_HEAD = "Authorization"
  /**
   * The same duration is used as the HTTP request timeout and as the Await limit, so a call can
   * block its thread for up to this long.
   */
  private val TIMEOUT: FiniteDuration = 20 minutes

  /**
   * Each value's string is its URL path segment, and the string set on a value is what its
   * toString returns.
   */
  object API extends Enumeration {
    type API = Value
    val REGION: Value = Value("regions")
    val DEPARTMENT: Value = Value("departments")
    val CITY: Value = Value("cities")
    val WATERSHED: Value = Value("watersheds")
    val LEGAL_ENTITY: Value = Value("legalEntities")
    val ESTABLISHMENT: Value = Value("establishments")
    val ICPE: Value = Value("icpe")
    val PIEZOMETRY: Value = Value("piezometry")
  }

  /**
   * Each value's string is the query parameter name for that value.
   */
  object  Param extends Enumeration {
    type Param = Value
    val DEPARTMENT_CODE: Value = Value("departmentCode")
    val CITY_CODE: Value = Value("cityCode")
    val SIREN: Value = Value("siren")
    val SIRET: Value = Value("siret")
    val PAGE: Value = Value("page")
  }

  /**
   * Sealed, so every concrete client is one of the case classes below, each passing a fixed API
   * value.
   */
  abstract sealed class Client(apiParam: API) {
    /**
     * Declared implicit so every inherited call picks up this resource without passing it by hand.
     */
    implicit val api: API = apiParam

    /**
     * The convenience overloads all feed the four-argument call. Seq[String] and Seq[(Param,
     * String)] erase to the same type, so those two forms get the separate names callPath and
     * callParams instead of being overloads.
     */
    protected def call[T](before: Option[String => Unit])
                         (implicit ws: WSClient, api: API, token: String, reads: Reads[T]): Try[Option[T]] =
      call(Seq.empty, Seq.empty, before)

    protected def call[T](path: String, before: Option[String => Unit])
                         (implicit ws: WSClient, api: API, token: String, reads: Reads[T]): Try[Option[T]] =
      call(Seq(path), Seq.empty, before)

    protected def callPath[T](path: Seq[String], before: Option[String => Unit])
                             (implicit ws: WSClient, api: API, token: String, reads: Reads[T]): Try[Option[T]] =
      call(path, Seq.empty, before)

    protected def call[T](params: (Param, String), before: Option[String => Unit])
                         (implicit ws: WSClient, api: API, token: String, reads: Reads[T]): Try[Option[T]] =
      call(Seq.empty, Seq(params), before)

    protected def callParams[T](params: Seq[(Param, String)], before: Option[String => Unit])
                         (implicit ws: WSClient, api: API, token: String, reads: Reads[T]): Try[Option[T]] =
      call(Seq.empty, params, before)

    /**
     * Blocks the calling thread until the response arrives or TIMEOUT expires. A timeout,
     * transport error, unexpected status or JSON that does not match T all end as a Failure, not
     * as a thrown exception.
     */
    protected def call[T](path: Seq[String], params: Seq[(Param, String)], before: Option[String => Unit])
                         (implicit ws: WSClient, api: API, token: String, reads: Reads[T]): Try[Option[T]] = {
      // With params Seq(p1 -> "a", p2 -> "3") this yields "?" + p1 + "=a&" + p2 + "=3", using each
      // Param's toString. Values are inserted exactly as given.
      val formattedParams = params match {
        case Seq() => ""
        case l => l.map(p => p._1 + "=" + p._2).mkString("?", "&", "")
      }
      // For Seq("regions", "75", "sectors") this gives "/regions/75/sectors", and an empty path
      // adds nothing.
      val formattedPath = if(path.isEmpty) "" else "/" + path.mkString("/")
      // For example, WatershedAPI.getSectorsByRegion("75") requests AQUA6BO_URL +
      // "watersheds/regions/75/sectors".
      val url = AQUA6BO_URL + api.toString + formattedPath + formattedParams
      // The callback receives the final URL before the request is sent, which suits logging.
      before.foreach(f => f(url))

      val future = ws.url(url)
        .withRequestTimeout(TIMEOUT)
        .withHeaders(AUTH_HEAD -> token)
        .get()
      // Await failures, and the exception thrown inside map, are captured by the Try.
      Try(Await.result(future, TIMEOUT))
        .map { response =>
          // 404 means "not found" and yields None; any other non-200 status fails the Try
          response.status match {
            // The as[T] call throws when the JSON does not match T, and Try.map turns that into a
            // Failure.
            case 200 => Some(response.json.as[T])

            case 404 => None

            // The failure message holds the URL, the status code and the status text.
            case _ => throw new Exception(url + "\n" + response.status + " : " + response.statusText)
          }
        }
    }
  }

  /**
   * The implicit ws and token from the constructor are the ones that the inherited call methods
   * pick up.
   */
  case class RegionAPI ()(implicit ws: WSClient, token: String) extends Client(LibClient.API.REGION) {
    def getAll(before: Option[String => Unit] = None): Try[Seq[Region]] =
      // A 404 on the whole collection is reported as an empty list, not as None.
      call[Seq[Region]](before).map(_.getOrElse(Seq.empty))

    def get(code: String, before: Option[String => Unit] = None): Try[Option[Region]]  =
      call[Region](code, before)
  }

  case class DepartmentAPI ()(implicit ws: WSClient, token: String) extends Client(LibClient.API.DEPARTMENT) {
    def getAll(before: Option[String => Unit] = None): Try[Seq[Department]] =
      call[Seq[Department]](before).map(_.getOrElse(Seq.empty))

    def get(code: String, before: Option[String => Unit] = None): Try[Option[Department]]  =
      call[Department](code, before)
  }

  case class CityAPI ()(implicit ws: WSClient, token: String) extends Client(LibClient.API.CITY) {
    def getByDepartment(departmentCode: String, before: Option[String => Unit] = None): Try[Seq[City]] =
      // Filters by department through a query parameter, so the URL is the collection root
      // followed by ?departmentCode-style parameters.
      call[Seq[City]](LibClient.Param.DEPARTMENT_CODE -> departmentCode, before).map(_.getOrElse(Seq.empty))

    def get(code: String, before: Option[String => Unit] = None): Try[Option[City]]  =
      call[City](code, before)
  }

  /**
   * The level-specific lookups (basins, regions, sectors, subsectors, areas) each decode a
   * different model type. The plural forms return the lighter Head types for the whole level.
   */
  case class WatershedAPI ()(implicit ws: WSClient, token: String) extends Client(LibClient.API.WATERSHED) {
    def getBasin(code: String, before: Option[String => Unit] = None): Try[Option[Watershed0]] =
      callPath[Watershed0](Seq("basins", code), before)

    def getRegion(code: String, before: Option[String => Unit] = None): Try[Option[Watershed1]] =
      callPath[Watershed1](Seq("regions", code), before)

    def getSector(code: String, before: Option[String => Unit] = None): Try[Option[Watershed2]] =
      callPath[Watershed2](Seq("sectors", code), before)

    def getSubSector(code: String, before: Option[String => Unit] = None): Try[Option[Watershed3]] =
      callPath[Watershed3](Seq("subsectors", code), before)

    def getArea(code: String, before: Option[String => Unit] = None): Try[Option[Watershed4]] =
      callPath[Watershed4](Seq("areas", code), before)

    /**
     * The single segment goes through the String overload of call, which wraps it in a one-element
     * path.
     */
    def getBasins(before: Option[String => Unit] = None): Try[Seq[Watershed0Head]] =
      call[Seq[Watershed0Head]]("basins", before).map(_.getOrElse(Seq.empty))

    def getRegions(before: Option[String => Unit] = None): Try[Seq[Watershed1Head]] =
      call[Seq[Watershed1Head]]("regions", before).map(_.getOrElse(Seq.empty))

    def getSectors(before: Option[String => Unit] = None): Try[Seq[Watershed2Head]] =
      call[Seq[Watershed2Head]]("sectors", before).map(_.getOrElse(Seq.empty))

    def getSubSectors(before: Option[String => Unit] = None): Try[Seq[Watershed3Head]] =
      call[Seq[Watershed3Head]]("subsectors", before).map(_.getOrElse(Seq.empty))

    def getAreas(before: Option[String => Unit] = None): Try[Seq[Watershed4Head]] =
      call[Seq[Watershed4Head]]("areas", before).map(_.getOrElse(Seq.empty))

    /**
     * Nested path under one region. A 404 for an unknown region gives an empty list, not an error.
     */
    def getSectorsByRegion(code: String, before: Option[String => Unit] = None): Try[Seq[Watershed2]] =
      callPath[Seq[Watershed2]](Seq("regions", code, "sectors"), before).map(_.getOrElse(Seq.empty))

    def getSubSectorsByRegion(code: String, before: Option[String => Unit] = None): Try[Seq[Watershed3]] =
      callPath[Seq[Watershed3]](Seq("regions", code, "subsectors"), before).map(_.getOrElse(Seq.empty))

    /**
     * The area list needs both the region code and the sector code, in that order, in the path.
     */
    def getAreasBySector(region: String, sector: String, before: Option[String => Unit] = None): Try[Seq[Watershed4]] =
      callPath[Seq[Watershed4]](Seq("regions", region, "sectors", sector, "areas"), before).map(_.getOrElse(Seq.empty))
  }

  case class LegalEntityAPI ()(implicit ws: WSClient, token: String) extends Client(LibClient.API.LEGAL_ENTITY) {
    def get(code: String, before: Option[String => Unit] = None): Try[Option[LegalEntity]]  =
      call[LegalEntity](code, before)
  }

  case class EstablishmentAPI ()(implicit ws: WSClient, token: String) extends Client(LibClient.API.ESTABLISHMENT) {
    /**
     * Sends both city code and page number as query parameters. A 404 is mapped to an empty page
     * with total 0 and hasNext false, so a paging loop stops there.
     */
    def getByCity(cityCode: String, page: Int, before: Option[String => Unit] = None): Try[Pagination[Seq[Establishment]]] = {
      callParams[Pagination[Seq[Establishment]]](Seq(LibClient.Param.CITY_CODE -> cityCode, LibClient.Param.PAGE -> page.toString), before)
        .map(_.getOrElse(Pagination(Seq.empty[Establishment], 0, hasNext = false)))
    }

    /**
     * The siren is sent as a query parameter, not as a path segment.
     */
    def getByLegalEntity(siren: String, before: Option[String => Unit] = None): Try[Seq[Establishment]] =
      call[Seq[Establishment]](LibClient.Param.SIREN -> siren, before).map(_.getOrElse(Seq.empty))

    def get(code: String, before: Option[String => Unit] = None): Try[Option[Establishment]]  =
      call[Establishment](code, before)
  }

  case class ICPE_API ()(implicit ws: WSClient, token: String) extends Client(LibClient.API.ICPE) {
    def getAll(before: Option[String => Unit] = None): Try[Seq[A6BO_ICPE]] =
      call[Seq[A6BO_ICPE]](before).map(_.getOrElse(Seq.empty[A6BO_ICPE]))

    def getByDepartment(departmentCode: String, before: Option[String => Unit] = None): Try[Seq[A6BO_ICPE]] =
      call[Seq[A6BO_ICPE]](LibClient.Param.DEPARTMENT_CODE -> departmentCode, before).map(_.getOrElse(Seq.empty[A6BO_ICPE]))

    def getByCity(cityCode: String, before: Option[String => Unit] = None): Try[Seq[A6BO_ICPE]] =
      call[Seq[A6BO_ICPE]](LibClient.Param.CITY_CODE -> cityCode, before).map(_.getOrElse(Seq.empty[A6BO_ICPE]))

    /**
     * A query by siret decoded as a single object rather than a list, so the response must be one
     * JSON object.
     */
    def getBySiret(siret: String, before: Option[String => Unit] = None): Try[Option[A6BO_ICPE]] =
      call[A6BO_ICPE](LibClient.Param.SIRET -> siret, before)

    def get(code: String, before: Option[String => Unit] = None): Try[Option[A6BO_ICPE]]  =
      call[A6BO_ICPE](code, before)
  }

  /**
   * Station lists filter the "stations" collection by query parameter, while single-station calls
   * put the code in the path.
   */
  case class PiezometryAPI ()(implicit ws: WSClient, token: String) extends Client(LibClient.API.PIEZOMETRY) {
    def getStationsByDepartment(departmentCode: String, before: Option[String => Unit] = None): Try[Seq[Piezometer]] =
      call[Seq[Piezometer]](Seq("stations"), Seq(LibClient.Param.DEPARTMENT_CODE -> departmentCode), before)
        .map(_.getOrElse(Seq.empty))

    def getStationsByCity(cityCode: String, before: Option[String => Unit] = None): Try[Seq[Piezometer]] =
      call[Seq[Piezometer]](Seq("stations"), Seq(LibClient.Param.CITY_CODE -> cityCode), before)
        .map(_.getOrElse(Seq.empty))

    // station codes may contain '/', which the URL path uses as '_'
    def getStation(code: String, before: Option[String => Unit] = None): Try[Option[Piezometer]] =
      callPath[Piezometer](Seq("stations", code.replaceAll("/", "_")), before)

    /**
     * Applies the same '/' to '_' rewrite as getStation, then adds "measures". An unknown station
     * gives an empty list.
     */
    def getChronicles(code: String, before: Option[String => Unit] = None): Try[Seq[Chronicle]] =
      callPath[Seq[Chronicle]](Seq("stations", code.replaceAll("/", "_"), "measures"), before)
        .map(_.getOrElse(Seq.empty[Chronicle]))
  }
}
