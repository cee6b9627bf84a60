/*
 * Runs the establishment integration job that arrives on the message bus. It reads a JSON job
 * request that selects cities, SIRET numbers or departments, and fetches the matching
 * establishments and their ICPE records from the remote APIs. It then upserts one installation and
 * one industrial site per establishment, and finally hands the city codes it collected to
 * CityUtils.handleCities. The job execution id and user travel as implicit parameters through
 * every handler. The job log receives progress, per-code counts and errors, and each loop step
 * calls checkExecutionAbort so an aborted job stops between items.
 */
package establishment

import api.Model
import city.utils.CityUtils
import util.Aqua6BOClient.{CityAPI, EstablishmentAPI, ICPE_API}
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.aqua6bo.models.establishment._
import fr.aquasys.aqua6bo.models.icpe.{ICPE, Seveso}
import fr.aquasys.daeau.installation.itf.IndustrialSiteDao
import fr.aquasys.daeau.installation.model.industrialSite.IndustrialSite
import fr.aquasys.daeau.referentials.activity.itf.ActivityDao
import fr.aquasys.daeau.referentials.city.model.CitySandre
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.activity.model.Activity
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import solviVia.dao.InstallationDao
import solviVia.model.InstallationInput
import solviVia.model.Installation
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.libs.json.{JsError, JsValue}
import play.api.libs.ws.WSClient
import util.{AddressUtils, ErrorUtil}
import scala.util.{Failure, Success, Try}

@Singleton
class EstablishmentController @Inject() (
    implicit jobLogUtil: JobLogUtil,
    ws: WSClient,
    installationDao: InstallationDao,
    industrialSiteDao: IndustrialSiteDao,
    activityDao: ActivityDao,
    cityDao: CityDao
) extends Model {

   /**
    * Topic this consumer binds to; execute then dispatches on the concrete routing key of each
    * message.
    */
   override def getRoutingKey(): String = {
     IntegrationEngineRouting.ESTABLISHMENT_TOPIC
   }

  /**
   * Records the exception message as an ERROR entry in the job log, with an empty code.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = jobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")

  /**
   * Only INTEGRATION_ESTABLISHMENT starts work; any other key is logged and otherwise ignored.
   */
  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_ESTABLISHMENT =>
        integration(message)
      case routeKey: String =>
        logUtil.info(s"Bad routing key => $routeKey")
    }
  }

  /**
   * Curried so the job id is taken implicitly; the returned callback logs each requested URL under
   * the given code in the job log.
   */
  private def logA6BOCall(code: String)(implicit jobExecutionId: Long): String => Unit = url => {
      jobLogUtil.log(jobExecutionId, JobState.INFO, s"Call : $url", code)
  }

  /**
   * Falls back to a fixed string when APPLICATION_TOKEN is unset; it is implicit so it sits in
   * implicit scope for calls made in this class.
   */
  implicit val token: String = sys.env.getOrElse("APPLICATION_TOKEN", "EstablishmentController")
  private val client = new EstablishmentAPI()
  implicit val clientCity: CityAPI = new CityAPI()
  private val clientICPE = new ICPE_API()

  /**
   * A message that does not parse as JobParameters is only written to the application log, so no
   * job log entry is created for it.
   */
  def integration(message: JsValue): Unit = message.validate[JobParameters].fold(
    error => logUtil.error(s"Fail to parse json :\n${JsError.toJson(error).toString}"),
    parameters =>
      try {
        implicit val jobExecutionId: Long = parameters.jobExecutionId
        implicit val user: Option[String] = parameters.user
        // Filters come from the job parameters, with EstablishmentFilter() as the default.
        val filter: EstablishmentFilter = JobUtil.getFilters[EstablishmentFilter](parameters, jobExecutionId, jobLogUtil, EstablishmentFilter(), isLight = false)
        // Activity codes are read once per job and passed implicitly to the handlers.
        val nafs = activityDao.getAll.map(_.codeactivite)
        // Has no default case, so an unknown codesType throws a MatchError, which the catch below
        // records as a job ERROR.
        val cities = filter.codesType match {
          case "city" => handleForCities(filter.codes)(jobExecutionId, user, nafs)
          case "siret" => handleForSirets(filter.codes)(jobExecutionId, user, nafs)
          case "department" => handleForDepartments(filter.codes)(jobExecutionId, user, nafs)
        }
        // Integration of cities
        CityUtils.handleCities(cities, logUtil)
      } catch {
        // Rethrown so an interruption is not swallowed into a job log entry like other exceptions.
        case e: InterruptedException => throw e
        case e: Exception =>
          logUtil.printError(e)
          jobLogUtil.log(parameters.jobExecutionId, JobState.ERROR, e.getMessage, "")
      }
  )

  /**
   * For each city code, makes sure the city row exists, loads that city's ICPE list once, then
   * walks the paged establishment API and tallies results. It returns the distinct city codes
   * found on the establishments' main addresses.
   */
  def handleForCities(codes: Seq[String])(implicit jobExecutionId: Long, user: Option[String], nafs: Seq[String]): Seq[String] = codes.flatMap(cityCode => {
    jobLogUtil.checkExecutionAbort(jobExecutionId)
    jobLogUtil.log(jobExecutionId, JobState.INFO, s"Start integration for city : $cityCode", cityCode)
    // Inserts a bare CitySandre row for an unknown code before establishments for it are stored.
    if (cityDao.get(cityCode).isEmpty) {
      cityDao.insert(CitySandre(cityCode))
    }
    val logA6BO = Some(logA6BOCall(cityCode))
    // An ICPE fetch failure becomes an empty list, so establishments are still integrated, just
    // without ICPE data.
    val icpes = clientICPE.getByCity(cityCode, logA6BO) match {
      case Failure(exception) =>
        ErrorUtil.error(s"Cannot get ICPE for code : $cityCode", Some(exception), cityCode, logUtil)
        Seq.empty
      case Success(value) => value
    }
    // The iterator is lazy and toList pulls one page at a time, so takeWhile reads hasMore only
    // after the previous page set it. For example, if page 1 has hasNext true and page 2 has it
    // false, page 3 is never requested. A failed page sets it to false and is then dropped by
    // toOption.
    var hasMore = true
    val citiesAndRes = Iterator.from(1).takeWhile(_ => hasMore).map(p => {
      jobLogUtil.checkExecutionAbort(jobExecutionId)
      p
    }).map(client.getByCity(cityCode, _, logA6BO)).map { t =>
      hasMore = t match {
        case Failure(exception) =>
          ErrorUtil.error(s"Cannot get establishments for code : $cityCode", Some(exception), cityCode, logUtil)
          false
        case Success(pagi) =>
          jobLogUtil.log(jobExecutionId, JobState.INFO, s"Page ${pagi.page} : Found ${pagi.data.length} establishments", cityCode)
          pagi.hasNext
      }
      t
    }.flatMap(t => t.toOption).map(res => handleCitiesPart(res.data, icpes)).toList
    // Sums the per-page (inserted, updated, errors) triples, e.g. (2,1,0) and (0,3,1) give
    // (2,4,1).
    val result = citiesAndRes.map(_._1).foldLeft((0,0,0))((acc, t) => (acc._1 + t._1, acc._2 + t._2, acc._3 + t._3))
    // A single error on any page marks the whole city as ERROR in the job log.
    val state = if(result._3 == 0) JobState.SUCCESS else JobState.ERROR
    jobLogUtil.log(jobExecutionId, state, s"${result._1} inserted / ${result._2} updated / ${result._3} errors", cityCode)
    jobLogUtil.log(jobExecutionId, JobState.INFO, s"End integration for city : $cityCode", cityCode)
    citiesAndRes.flatMap(_._2)
  }).distinct

  /**
   * Pairs each establishment with the first ICPE sharing its SIRET and maps handleEstablishment's
   * result code onto the triple: 0 counts as inserted, 1 as updated and -1 as an error.
   */
  def handleCitiesPart(establishments: Seq[Establishment], icpes: Seq[ICPE.A6BO_ICPE])(implicit jobExecutionId: Long, user: Option[String], nafs: Seq[String]): ((Int, Int, Int), Set[String]) = {
    jobLogUtil.checkExecutionAbort(jobExecutionId)
    val result = establishments.foldLeft((0,0,0))((acc, e) => {
      val icpe = icpes.find(icpe => icpe.siret.exists(_ == e.siret))
      handleEstablishment(e, icpe) match {
        case -1 => (acc._1, acc._2, acc._3 + 1)
        case 0 => (acc._1 + 1, acc._2, acc._3)
        case 1 => (acc._1, acc._2 + 1, acc._3)
      }
    })
    (result, establishments.flatMap(_.mainAddress.cityCode).toSet)
  }

  /**
   * Fetches each SIRET individually; a failed call or a missing establishment contributes no city
   * code. A stored establishment's city code is returned even when its integration failed, and
   * only the success log is skipped in that case.
   */
  def handleForSirets(codes: Seq[String])(implicit jobExecutionId: Long, user: Option[String], nafs: Seq[String]): Seq[String] = codes.flatMap(siret => {
    jobLogUtil.checkExecutionAbort(jobExecutionId)
    jobLogUtil.log(jobExecutionId, JobState.INFO, s"Start integration for siret : $siret", siret)
    val logA6BO = Some(logA6BOCall(siret))
    client.get(siret) match {
      case Failure(exception) =>
        ErrorUtil.error(exception.getMessage, Some(exception), siret, logUtil)
        None
      case Success(None) =>
        jobLogUtil.log(jobExecutionId, JobState.WARNING, s"Cannot found $siret", siret)
        None
      case Success(Some(establishment)) =>
        val icpe = clientICPE.getBySiret(siret) match {
          case Failure(exception) =>
            ErrorUtil.error(s"Cannot get ICPE for code : $siret", Some(exception), siret, logUtil)
            None
          case Success(value) => value
        }
        // Integration of establishment
        val res = handleEstablishment(establishment, icpe)
        if(res != -1) jobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"End integration for siret : $siret", siret)
        establishment.mainAddress.cityCode
    }
  }).distinct

  /**
   * Expands each department into its cities through the city API and reuses handleForCities; if
   * the city lookup fails, that department is skipped.
   */
  def handleForDepartments(codes: Seq[String])(implicit jobExecutionId: Long, user: Option[String], nafs: Seq[String]): Seq[String] = codes.flatMap(dep => {
    jobLogUtil.checkExecutionAbort(jobExecutionId)
    jobLogUtil.log(jobExecutionId, JobState.INFO, s"Start integration for department : $dep", dep)
    clientCity.getByDepartment(dep) match {
      case Failure(exception) =>
        ErrorUtil.error(s"Cannot get cities for code : $dep", Some(exception), dep, logUtil)
        Seq.empty[String]
      case Success(cities) =>
        handleForCities(cities.map(_.code))
    }
  }).distinct

  /**
   * Returns 0 after an insert, 1 after an update and -1 when any storage step throws. Coordinates
   * come from the establishment when both x and y are set; otherwise the address is geocoded.
   */
  def handleEstablishment(establishment: Establishment, icpe: Option[ICPE])(implicit jobExecutionId: Long, user: Option[String]): Int = {
    jobLogUtil.checkExecutionAbort(jobExecutionId)
    val coord: Option[(Double, Double)] = (establishment.x, establishment.y) match {
      case (Some(x), Some(y)) => Some((x, y))
      case (_, _) =>
        // Lane number, type, label and complement are joined with '+', with missing parts left
        // empty.
        val adress = s"${establishment.mainAddress.laneNumber.getOrElse("")}+${
          establishment.mainAddress.laneType.getOrElse("")}+${
          establishment.mainAddress.laneLabel.getOrElse("")
        }+${establishment.mainAddress.additionalAddress.getOrElse("")}"
        val code = establishment.mainAddress.cityCode
        // buildQuery only gates the lookup: when it yields nothing, no geocoding is attempted and
        // coordinates stay empty.
        AddressUtils.buildQuery(adress.replace("[ND]", " "), code, None) match {
          case Some(query) =>
            AddressUtils.get(adress.replace("[ND]", " "), code) match {
              // A failed geocode only warns, and the installation is still stored without
              // coordinates.
              case Failure(_) =>
                jobLogUtil.log(jobExecutionId, JobState.WARNING, s"Could not found x and y", establishment.siret)
                None
              case Success(features) =>
                // Only the first returned feature is used.
                features.headOption.flatMap(feature =>
                  AddressUtils.coordinates(feature)
                )
            }
          case _ =>
            None
        }
    }

    // Installations are matched on SIRET, which decides between update and insert.
    installationDao.get(establishment.siret) match {
      case Some(installation) =>
        // The installation write and the industrial site write share one Try, so a failure in
        // either step yields -1.
        Try(installationDao.update(updateInstallation(installation, establishment, coord)))
            .map(_ => industrialSite(installation.id, establishment, icpe)) match {
          case Failure(exception) =>
            ErrorUtil.error(exception.getMessage, Some(exception), establishment.siret, logUtil)
            -1
          case Success(_) =>
            if(installation.code.isDefined)
              jobLogUtil.log(jobExecutionId, JobState.INFO, s"Establishment has been updated", installation.code.get)
            1
        }
      case None =>
        val newInstallation = InstallationInput.toInstallationInput(establishment, coord)
        Try(installationDao.insert(newInstallation))
            .map(r => industrialSite(r._1, establishment, icpe)) match {
          case Failure(exception) =>
            ErrorUtil.error(exception.getMessage, Some(exception), establishment.siret, logUtil)
            -1
          case Success(_) =>
            if(newInstallation.code.isDefined)
              jobLogUtil.log(jobExecutionId, JobState.INFO, s"Establishment has been inserted", newInstallation.code.get)
            0
        }
    }
  }

  /**
   * The industrial site shares its id with the installation and is updated if it already exists,
   * otherwise created under that id.
   */
  def industrialSite(id: Int, establishment: Establishment, icpe: Option[ICPE])(implicit jobExecutionId: Long): Unit =
    industrialSiteDao.get(id) match {
      case Some(site) =>
        industrialSiteDao.updateIndustrialSite(updateSite(site, establishment, icpe, jobExecutionId))
      case None =>
        industrialSiteDao.createIndustrialSite(createSite(id, establishment, icpe), id)
    }

  def updateInstallation(installation: Installation, establishment: Establishment, coord: Option[(Double, Double)])(implicit jobExecutionId: Long, user: Option[String]): Installation = {
    installation.copy(
      name = establishment.usualDenomination.map(str => str.substring(0, Math.min(str.length, 100))),
      installationType = Some(1),
      descriptive = if(establishment.banner.isEmpty) None else Some(establishment.banner.mkString),
      creationDate = establishment.creationDate,
      x = coord.map(_._1),
      y = coord.map(_._2),
      projection = Some(16),
      townCode = establishment.townCode,
      address =  Some(establishment.mainAddress.toString),
      endDate = endDate(establishment),
      updateLogin = user,
      updateDate = Some(DateTime.now()),
      jobExecutionId = Some(jobExecutionId.toInt),
      postalCode = establishment.postalCode
    )
  }

  /**
   * The establishment's startDate is used as the end date only when the administrative state is
   * CLOSE; every other case yields None.
   */
  def endDate(establishment: Establishment): Option[DateTime] = establishment.startDate match {
    case Some(date) => establishment.administrativeState match {
      case Some(AdministrativeState.CLOSE) => Some(date)
      case _ => None
    }
    case _ => None
  }

  /**
   * Builds a new site from the establishment. An activity missing from the referential is logged
   * as an error when longer than 25 characters, otherwise offered to mainActivityInserted.
   * mainActivity is still set from the earlier lookup, so a code inserted here is not linked until
   * a later run.
   */
  def createSite(id: Int, establishment: Establishment, icpe: Option[ICPE])(implicit jobExecutionId: Long): IndustrialSite = {

    val codeActivity = if (establishment.mainActivity.isDefined)
      // Single quotes are doubled before the lookup.
      activityDao.getWithHistoric(establishment.mainActivity.get.replace("'", "''")) match {
        case Some(activity) => Some(activity.codeactivite)
        case None => None
      }
    else
      None
    // Unknown activity: too long to be stored, otherwise try to insert it
    if (establishment.mainActivity.isDefined && codeActivity.isEmpty) {
      if (establishment.mainActivity.isDefined && establishment.mainActivity.get.length > 25)
        jobLogUtil.log(jobExecutionId, JobState.ERROR, "Length of activity must be < 25 : " + establishment.mainActivity.get, establishment.siret)
      else
        mainActivityInserted(establishment, jobExecutionId)
    }
    IndustrialSite(
      Some(id),
      None,
      maxSeveso = icpe.map(icpe => icpe.seveso match {
        case Some(Seveso.NO_SEVESO) => 1
        case Some(Seveso.LOW) => 3
        case Some(Seveso.HIGH) => 2
        case None => 0
      }),
      mainActivity = codeActivity,
      priority = None,
      idPriorityReason = None,
      rejectionDecree = establishment.administrativeState.map {
        // ACTIVE maps to 2, CLOSE to 1 and any other state to 0.
        case AdministrativeState.ACTIVE => 2
        case AdministrativeState.CLOSE => 1
        case _ => 0
      },
      siteCategory = None,
      idSubCategory = None,
      capacity = None,
      codeItem2550 = None,
      numberOfEmployee = establishment.employeeRange match {
        // NN is stored as -1; any other range uses its value as an Int, and a non-numeric value
        // throws, so handleEstablishment returns -1.
        case Some(EmployeeRange.NN) => Some(-1)
        case Some(range) => Some(range.value.toInt)
        case None => None
      },
      siret = Some(establishment.siret),
      purgeRequired = None,
      isSubjectedToIED = Some(icpe.isDefined),
      idIELicensingType = None,
      idIEEnterpriseType = None,
      idTypeActivityDangerous = None
    )
  }

  /**
   * Inserts the activity only when the code matches the pattern: an optional letter and up to two
   * digits, optionally followed by a dot, up to two digits and an optional letter. For example,
   * 62.01Z is inserted with the label <62.01Z>. Anything longer than seven characters cannot match
   * and is only logged.
   */
  def mainActivityInserted(establishment: Establishment, jobExecutionId: Long): AnyVal = {
    if (establishment.mainActivity.isDefined) {
      val codeActivityPattern = "^[a-zA-Z]{0,1}[0-9]{0,2}$|^[a-zA-Z]{0,1}[0-9]{0,2}[.][0-9]{0,2}[a-zA-Z]{0,1}$".r
      val codeActivity = codeActivityPattern.matches(establishment.mainActivity.get)
      if (codeActivity)
        activityDao.insert(Activity(establishment.mainActivity.get, None, Some(s"<${establishment.mainActivity.get}>"), None, None))
      else
        jobLogUtil.log(jobExecutionId, JobState.INFO, s"Activity not inserted : " + establishment.mainActivity.get, establishment.siret)
    }
  }

  /**
   * Copies onto the existing site only the fields derived from the establishment and ICPE, keeping
   * priority, capacity and the rest unchanged.
   */
  def updateSite(industrialSite: IndustrialSite, establishment: Establishment, icpe: Option[ICPE], jobExecutionId: Long): IndustrialSite = {
    // An activity containing an apostrophe skips the lookup, so codeActivity is None and the code
    // goes to mainActivityInserted, whose pattern rejects it.
    val codeActivity = if (establishment.mainActivity.isDefined && !establishment.mainActivity.get.contains("'"))
      activityDao.getWithHistoric(establishment.mainActivity.get.replace("'", "''")) match {
        case Some(activity) => Some(activity.codeactivite)
        case None => None
      }
    else
      None
    if (establishment.mainActivity.isDefined && codeActivity.isEmpty)
      mainActivityInserted(establishment, jobExecutionId)
    industrialSite.copy(
      maxSeveso = icpe.map(icpe => icpe.seveso match {
        case Some(Seveso.NO_SEVESO) => 1
        case Some(Seveso.LOW) => 3
        case Some(Seveso.HIGH) => 2
        case None => 0
      }),
      mainActivity = codeActivity,
      rejectionDecree = establishment.administrativeState.map {
        case AdministrativeState.ACTIVE => 2
        case AdministrativeState.CLOSE => 1
        case _ => 0
      },
      numberOfEmployee = establishment.employeeRange match {
        case Some(EmployeeRange.NN) => Some(-1)
        case Some(range) => Some(range.value.toInt)
        case None => None
      },
      siret = Some(establishment.siret),
      isSubjectedToIED = Some(icpe.isDefined)
    )
  }
}
