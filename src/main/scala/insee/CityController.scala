/*
 * Handles city integration messages: reads the job parameters, derives an optional department
 * filter, fetches the full city list over HTTP and hands it to the referential DAO's synchro.
 * After that step, whether it succeeded or not, it reloads the local cities and enriches them in
 * parallel with email and phone from per-city XML files and with an agency number from an XML web
 * service. Each enrichment batch is written through the local CityDao. Progress, warnings and
 * errors are written to the job log under the message's job execution id.
 */
package insee

import javax.inject.{Inject, Singleton}

import ades.dao.city.CityDao
import ades.model.CityInfos
import api.Model
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.daeau.referentials.city.model.CityGeo
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import org.xml.sax.SAXParseException
import play.api.libs.json._
import play.api.libs.ws.WSClient

import scala.collection.parallel.CollectionConverters._
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.language.postfixOps
import scala.util.{Failure, Success, Try}
import scala.xml.XML

@Singleton
class CityController @Inject()(
    LogUtil : LogUtil,
    cityDao: CityDao,
    cityDaoDaeau : fr.aquasys.daeau.referentials.city.itf.CityDao,
    JobLogUtil: JobLogUtil,
    ws : WSClient) extends Model {

  /**
   * Reads the number array under centre.coordinates, so {"centre":{"coordinates":[2.35,48.85]}}
   * yields Seq(2.35, 48.85).
   */
  val coordinatesRead: Reads[Seq[Double]] = (JsPath \ "centre" \ "coordinates").read[Seq[Double]]

  val departmentRead: Reads[Int] = (JsPath \ "department").read[Int]

  /**
   * The centers key and the all key run the same integration; any other key is only logged and
   * nothing else happens.
   */
  override def execute(routingKey: String, message: JsValue) {
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_CITY_CENTERS =>
        executeCityCentersIntegration(message)
      case IntegrationEngineRouting.INTEGRATION_CITY_ALL =>
        executeCityCentersIntegration(message)
      case key: String =>
        LogUtil.info("Bad routing key => " + key)
    }
  }

  override def getRoutingKey(): String = IntegrationEngineRouting.INTEGRATION_CITY_TOPIC

  /**
   * Records the exception message as an ERROR entry on the given job execution.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  // XML loader that does not resolve external entities or external DTDs
  private def safeXml = {
    // A new factory and parser are built on each call, so the parallel tasks in parts 3 and 4
    // never share a parser instance.
    val factory = javax.xml.parsers.SAXParserFactory.newInstance()
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    XML.withSAXParser(factory.newSAXParser())
  }

  def executeCityCentersIntegration(message: JsValue) {
    // If the parameters fail to validate, the error is only logged and no part of the integration
    // runs.
    message.validate(JobParameters.writes).fold(
      error => {
        print(error)
        LogUtil.error(s"Error validate Json to execute city centers integration :\n${JsError.toJson(error).toString()}")
      },
      jobParameters => {
        val jobExecutionId = jobParameters.jobExecutionId

        val filters = if(jobParameters.filters.isDefined && jobParameters.filters.get.size > 0) {
          // Only the first filter is read: closing braces and double quotes are stripped, the rest
          // is split on colons and the second piece is kept, so {"department":"1"} gives
          // "{department" and "1".
          val department = jobParameters.filters.get.head.replaceAll("}", "").replaceAll("\"", "").split(":")
          // Values shorter than 2 chars are left-padded to two chars: "1" becomes "01", and "2A"
          // stays "2A".
          if(department(1).length < 2) Some(("0" + department(1)).takeRight(2)) else Some(department(1))
        }
        else None

        if(filters.isDefined) JobLogUtil.log(jobExecutionId, JobState.INFO, " filtre : " + filters.get, "")
        else JobLogUtil.log(jobExecutionId, JobState.INFO, "No filtre ", "")

        //Part 1 : City creation / update
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Part 1: Get city ", "")
        // The base address comes from the AQUA6BO_URL environment variable, with a fixed fallback
        // when it is unset.
        val url = sys.env.getOrElse("AQUA6BO_URL", "https://aqua6bo.example") + "/data/referential/city/All"

        try {
          // Blocks the consumer thread for up to five minutes; the request timeout and the await
          // limit are equal.
          val res = Await.result(
            ws.url(url)
              .withHeaders(("Authorization", "<AUTHORIZATION>"))
              .withRequestTimeout(5 minutes)
              .get(),
            5 minutes)

          val samples = res.json
          // A payload that fails validation becomes an empty sequence, so synchro still runs but
          // receives no cities.
          val tabCity: Seq[CityGeo] = samples.validate(CityGeo.reads).fold(
            error => {
              JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error validating json from insee API : ", "")
              LogUtil.error("Errors: " + JsError.toJson(error).toString())
              Seq[CityGeo]()
            },
            tab => {
              // Exact string comparison, which is why the padding matters: filter "01" matches
              // departmentCode "01" but never "1".
              if(filters.isDefined) tab.filter(city => filters.get == city.departmentCode)
              else tab
            }
          )
          JobLogUtil.log(jobExecutionId, JobState.INFO, tabCity.length +  " city receive", "")

          JobLogUtil.log(jobExecutionId, JobState.INFO, "Part 2 : Insert or Update city", "")
          // The returned pair is logged as the update count first and the insert count second.
          val result = cityDaoDaeau.synchro(tabCity, false)
          JobLogUtil.log(jobExecutionId, JobState.INFO, "update " +result._1 + " insert " + result._2, "")

        } catch {
          // Any failure in parts 1 and 2 is logged and swallowed here, so parts 3 and 4 still run
          // on the cities already stored.
          case e: Exception =>
            LogUtil.printError(e)
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error validating json from insee API : ", "")
            Json.obj("error" -> 500).toString()
        }

        //Part 3 : City email & phone update
        val cities = cityDao.getAllCities()
          .filter(c =>
            c.code.isDefined && c.code.get.length != 0 &&
            (c.countryCode.isEmpty || c.countryCode.get == "FR") &&
            (! filters.isDefined || c.code.get.startsWith(filters.get)))
        // The cities used by parts 3 and 4 all have a non-empty code and no country or FR; with a
        // filter, the code must also start with it, so filter "01" keeps "01004".
        JobLogUtil.log(jobExecutionId, JobState.INFO, s"Part 3 : Updating city emails and phones", "")

        // Each city is fetched concurrently, and flatten drops the cities whose four files all
        // failed.
        val cityCoordinates = cities.par.map(city => getCityInfo(jobExecutionId, city.code)).seq.flatten
        JobLogUtil.log(jobExecutionId, JobState.INFO, s"${cityCoordinates.length} city email and phones fetched. Begin of database update...", "")
        val updatedCount = cityDao.setEmailAndPhone(cityCoordinates)
        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"$updatedCount city email and phones updated", "")

        //Part 4 : City agency update
        JobLogUtil.log(jobExecutionId, JobState.INFO, s"Part 4 : Updating city agency", "")

        // The city code is placed inside the XML filter in the query string, and a single request
        // is made per city.
        val cityAgencies = cities.par.map(city => {
          val url = "https://api.sandre.eaufrance.fr/referentiels/v1/com" +
            "?outputSchema=SANDREv4" +
            "&filter=<Filter><IS><Field>CdCommune</Field><Value>" + city.code.get + "</Value></IS></Filter>"

          Try {
            val response = safeXml.load(url)
            // text concatenates all matching nodes and gives "" when none exist, which the next
            // line treats as "no agency".
            val agency = (response \\ "Referentiel" \ "Commune" \ "CircAdminBassin" \ "NumCircAdminBassin").text

            // A city without an agency is still returned with its code only; non-numeric agency
            // text makes toInt throw, which the generic Failure branch logs as an ERROR.
            if (agency.length > 0) Some(CityInfos(city.code, agency = Some(agency.toInt))) else Some(CityInfos(city.code))
          } match {
            case Success(infos) => infos
            // An unparsable response is treated as an unknown city and logged as a warning rather
            // than an error.
            case Failure(e: SAXParseException) =>
              JobLogUtil.log(jobExecutionId, JobState.WARNING, "Called url : " + url, city.code.get)
              JobLogUtil.log(jobExecutionId, JobState.WARNING, "City does not found", city.code.get)
              None
            case Failure(e) =>
              LogUtil.printError(e)
              JobLogUtil.log(jobExecutionId, JobState.ERROR, "Called url : " + url, city.code.get)
              JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error while updating city agency : ${e.getMessage}", city.code.get)
              None
          }
        }).seq.flatten
        JobLogUtil.log(jobExecutionId, JobState.INFO, s"${cityAgencies.length} city agency fetched. Begin of database update...", "")
        val updatedAgency = cityDao.setAgency(cityAgencies)
        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"$updatedAgency city agency updated", "")
      }
    )
  }

  /**
   * Needs a defined code, because code.get throws otherwise; the caller's filter guarantees this.
   * Tries the files suffixed -04, -03, -02 and -01 in that order, and the first one that loads and
   * parses supplies the result. Only a failure of the last file is logged.
   */
  def getCityInfo(jobExecutionId: Long, code: Option[String]): Option[CityInfos] = {

    // Codes starting with 97 use a three-character folder, so "97411" gives "974" and "01004"
    // gives "01".
    val indicatif = if (code.get.take(2).equalsIgnoreCase("97")) code.get.take(3) else code.get.take(2)
    val urlSupport4 = "https://download.example/referentiels/" + indicatif + "/mairie-" + code.get + "-04.xml"
    val urlSupport3 = "https://download.example/referentiels/" + indicatif + "/mairie-" + code.get + "-03.xml"
    val urlSupport2 = "https://download.example/referentiels/" + indicatif + "/mairie-" + code.get + "-02.xml"
    val urlSupport = "https://download.example/referentiels/" + indicatif + "/mairie-" + code.get + "-01.xml"

    Try {
      val response = safeXml.load(urlSupport4)
      val organism = response \\ "Organisme"
      val coordinatesNode = organism \\ "CoordonnéesNum"
      // Missing elements give "", so a file that parses always counts as a success even with an
      // empty phone or email.
      val tel = (coordinatesNode \ "Téléphone").text
      val email = (coordinatesNode \ "Email").text

      (tel, email)
    } match {
      case Success(coords) =>
        Some(CityInfos(code, email = Some(coords._2), phone = Some(coords._1)))
      case Failure(_) =>
        Try {
          val response = safeXml.load(urlSupport3)
          val organism = response \\ "Organisme"
          val coordinatesNode = organism \\ "CoordonnéesNum"
          val tel = (coordinatesNode \ "Téléphone").text
          val email = (coordinatesNode \ "Email").text

          (tel, email)
        } match {
          case Success(coords) =>
            Some(CityInfos(code, email = Some(coords._2), phone = Some(coords._1)))
          case Failure(_) =>
            Try {
              val response = safeXml.load(urlSupport2)
              val organism = response \\ "Organisme"
              val coordinatesNode = organism \\ "CoordonnéesNum"
              val tel = (coordinatesNode \ "Téléphone").text
              val email = (coordinatesNode \ "Email").text

              (tel, email)
            } match {
              case Success(coords) =>
                Some(CityInfos(code, email = Some(coords._2), phone = Some(coords._1)))
              case Failure(_) =>
                Try {
                  val response = safeXml.load(urlSupport)
                  val organism = response \\ "Organisme"
                  val coordinatesNode = organism \\ "CoordonnéesNum"
                  val tel = (coordinatesNode \ "Téléphone").text
                  val email = (coordinatesNode \ "Email").text

                  (tel, email)
                } match {
                  case Success(coords) =>
                    Some(CityInfos(code, email = Some(coords._2), phone = Some(coords._1)))
                  // A parse failure of the last file means the city has no such file and is logged
                  // as a warning; any other exception is logged as an error with its message.
                  case Failure(e: SAXParseException) =>
                    JobLogUtil.log(jobExecutionId, JobState.WARNING, "Called url : " + urlSupport, code.get)
                    JobLogUtil.log(jobExecutionId, JobState.WARNING, s"City does not exists on Examplecorp files.", code.get)
                    None
                  case Failure(e) =>
                    LogUtil.printError(e)
                    JobLogUtil.log(jobExecutionId, JobState.ERROR, "Called url : " + urlSupport, code.get)
                    JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error while updating email and phone : ${e.getMessage}", code.get)
                    None
                }
            }
        }
    }
  }
}
