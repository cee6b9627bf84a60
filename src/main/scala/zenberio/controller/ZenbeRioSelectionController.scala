/*
 * Runs a ZenbeRio selection job that arrives on the message bus: execute accepts only the
 * INTEGRATION_ZENBERIO_SELECTION routing key, parses JobParameters and passes them to
 * executeSelection. That method reads a user and a selection name from the job filters, then loads
 * from ZenberioDao the user's selections, the chosen selection's sites, the site types and the
 * simple sites, and splits the sites by typeid into groups, each sent to its own handler. The
 * industrial site, polluted soil, STEP, flow and cavity handlers upsert an Installation and a
 * matching type-specific row; the withdraw and fish handlers upsert only the Installation;
 * piezometers and ADES quality stations go to the ADES import controllers; every other site goes
 * to handleSite one at a time. City codes returned by six of the handlers are merged with the
 * selection's city filter values and integrated last by handleCities. All progress and per-site
 * errors go to the job log under the implicit jobExecutionId.
 */
package zenberio.controller

import javax.inject.Inject
import javax.management.InvalidApplicationException

import ades.AdesWSUtil
import ades.controller.{AdesFilter, AdesPiezometryController}
import ades.controller.piezometry.{AdesPiezometryDataImport, AdesPiezometryStationImport}
import api.Model
import zenberio.dao.db.soil.PollutedSoilDao
import zenberio.dao._
import zenberio.dao.db.cavity.CavityDao
import zenberio.dao.db.obstacle.FlowObstructionDao
import zenberio.model.selection._
import city.dao.Aqua6boCityDao
import city.utils.CityUtils
import constant.{ImportMode, IntegrationType}
import _root_.util.Aqua6BOClient.ICPE_API
import fr.aquasys.aqua6bo.models.icpe.{ICPE, Seveso}
import fr.aquasys.daeau.installation.itf.{IndustrialSiteDao, InstallationSTEPDao}
import fr.aquasys.daeau.installation.model.industrialSite.IndustrialSite
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.daeau.piezometry.itf.PiezometerDaeau
import fr.aquasys.daeau.quality.itf.QualitometerDao
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting.{ZENBERIO_TOPIC, INTEGRATION_ZENBERIO_SELECTION}
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import ixtedor.controller.IxtedorController
import solviVia.dao.InstallationDao
import solviVia.model.{Installation, InstallationInput}
import org.joda.time.DateTime
import play.api.libs.json._
import play.api.libs.ws.WSClient
import Quality.ades.controller.{AdesQualityController, AdesQualityDataImport, AdesQualityStationImport}
import Quality.surfaceQualitometer.controller.SurfaceQualitometerController
import synop.controller.{SynopController, SynopIntegration}
import synop.domain.SynopStationInput
import jalrolio.controller.{TiteGaugeFilter, JalroLioController}
import _root_.util.ErrorUtil._

import scala.util.{Failure, Success, Try}

/**
 * Every collaborator is injected. The ones marked implicit (JobLogUtil and the WSClient) are also
 * in implicit scope for calls made from this class.
 */
class ZenbeRioSelectionController @Inject()(implicit JobLogUtil: JobLogUtil, ws: WSClient,
                                          zenberioDao: ZenberioDao,
                                          surfaceQualitometerController: SurfaceQualitometerController,
                                          jalroLioController: JalroLioController,
                                          synopController: SynopController,
                                          synopIntegration: SynopIntegration,
                                          ixtedorController: IxtedorController,
                                          adesPiezometryStationImport: AdesPiezometryStationImport,
                                          sandreCodeDao: SandreCodeDao,
                                          adesPiezometryController: AdesPiezometryController,
                                          piezometerDaeau: PiezometerDaeau,
                                          adesWSUtil: AdesWSUtil,
                                          adesPiezometryDataImport: AdesPiezometryDataImport,
                                          installationDao: InstallationDao,
                                          aqua6boBasiasDao: Aqua6boBasiasDao,
                                          aqua6boPollutadSoilDao: Aqua6boPollutedSoilDao,
                                          aqua6boSTEPDao: Aqua6boSTEPDao,
                                          aqua6boObstacleFlowDao: Aqua6boObstacleFlowDao,
                                          aqua6boWithrawStationDao: Aqua6boWithrawStationDao,
                                          aqua6boFishStationDao: Aqua6boFishStationDao,
                                          aqua6boCavityDao: Aqua6boCavityDao,
                                          adesQualityStationImport: AdesQualityStationImport,
                                          qualitometerDao: QualitometerDao,
                                          adesQualityController: AdesQualityController,
                                          adesQualityDataImport: AdesQualityDataImport,
                                          aqua6boCityDao: Aqua6boCityDao,
                                          cityDao: CityDao,
                                          LogUtil: LogUtil,
                                          industrialSiteDao: IndustrialSiteDao,
                                          pollutedSoilDao: PollutedSoilDao,
                                          installationSTEPDao: InstallationSTEPDao,
                                          flowObstructionDao: FlowObstructionDao,
                                          cavityDao: CavityDao) extends Model {
  /**
   * When APPLICATION_TOKEN is unset, the class name is used as the token. The implicit is used by
   * the ICPE client.
   */
  implicit val token: String = sys.env.getOrElse("APPLICATION_TOKEN", "ZenbeRioSelectionController")

  /**
   * Built once for each controller instance, with the WSClient and token passed explicitly.
   * handleIndustrialSites calls it for each ICPE code.
   */
  private val icpeClient = new ICPE_API()(ws, token)

  /**
    * Get the routing key
    *
    * @return the routing key
    */
  override def getRoutingKey(): String = ZENBERIO_TOPIC

  /**
    * Manage an error
    *
    * @param e              exception which occurred
    * @param jobExecutionId job execution id
    */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")

  /**
    * Execute a message with a given routingKey
    *
    * @param routingKey the routing key
    * @param message    the message to execute
    */
  override def execute(routingKey: String, message: JsValue): Unit = {
    // Only the selection routing key does any work. Any other key is logged at info level and the
    // message is dropped, with nothing written to the job log.
    routingKey match {
      // Calls the one-argument execute overload below, which parses the message and runs the
      // selection.
      case INTEGRATION_ZENBERIO_SELECTION => execute(message)
      // The key: String pattern matches any non-null key that got past the first case.
      case key: String => LogUtil.info("Bad routing key => " + key)
    }
  }

  /**
   * Builds the role string used to look up a user's selections. For example, user "demo" gives
   * "eq.ROLE_ADMIN_demo".
   */
  def buildRole(user: String): String = "eq.ROLE_ADMIN_" + user

  /**
   * Parses the message into JobParameters and runs the selection. Failures are reported here, so
   * the message handler itself does not see them, except for interrupts.
   */
  def execute(message: JsValue): Unit =
    // JSON that does not fit JobParameters is only printed through LogUtil. No job log entry is
    // written, because there is no jobExecutionId to log against yet.
    message.validate[JobParameters].fold(
      invalid = { error => LogUtil.error("Fail to parse json :\n" + JsError.toJson(error).toString) },
      valid = { parameters: JobParameters =>
        // Any exception raised during the selection, including ones thrown by handlers that do not
        // catch their own errors, ends the whole selection here. Sites not yet processed are
        // skipped.
        try {
          executeSelection(parameters)
        } catch {
          // The interrupt is rethrown rather than logged, so the calling thread still sees that it
          // was interrupted.
          case error : InterruptedException => throw error
          // Any other exception is printed to stderr, sent to LogUtil, and recorded as a single
          // ERROR entry for the job execution.
          case error : Exception =>
            error.printStackTrace()
            LogUtil.printError(error)
            JobLogUtil.log(parameters.jobExecutionId, JobState.ERROR, error.getMessage, "")
        }
      })

  /**
   * Checks the filters, fetches the selection step by step from ZenberioDao, then runs the
   * handlers in a fixed order. The implicit jobExecutionId declared below is picked up by every
   * handler and by handleCities.
   */
  def executeSelection(parameters: JobParameters): Unit = {
    // Declared implicit so that the handler calls below need not pass it each time.
    implicit val jobExecutionId: Long = parameters.jobExecutionId
    // The filters are read through JobUtil, with an empty ZenbeRioSelectionInput as the default.
    // Missing fields therefore come back as empty strings, which the checks below treat as absent
    // values.
    val filters: ZenbeRioSelectionInput = JobUtil.getFilters(parameters, parameters.jobExecutionId, JobLogUtil,
      new ZenbeRioSelectionInput("", ""), false)
    if(filters != null) {
      // The checks run in this order so that exactly one message is logged. "No user and no
      // selection" is logged when both are empty strings, which is the default from the empty
      // ZenbeRioSelectionInput.
      if("".equals(filters.user) && "".equals(filters.selection)) {
        JobLogUtil.log(parameters.jobExecutionId, JobState.ERROR, "No user and no selection", "")
        return
      }
    } else {
      // A null result means the filters could not be read at all. The job stops after a single
      // ERROR entry.
      JobLogUtil.log(parameters.jobExecutionId, JobState.ERROR, "Cannot read filters", "")
      return
    }

    // Reached only when the selection name is set but the user is empty.
    if(filters != null && "".equals(filters.user)) {
      JobLogUtil.log(parameters.jobExecutionId, JobState.ERROR, "No user", "")
      return
    }

    // Reached only when the user is set but the selection name is empty.
    if(filters != null && "".equals(filters.selection)) {
      JobLogUtil.log(parameters.jobExecutionId, JobState.ERROR, "No selection", "")
      return
    }

    // Each Failure branch below logs through error and ends the job with no SUCCESS entry. The
    // first one passes an empty code; the later ones pass the selection name.
    zenberioDao.getSelection(buildRole(filters.user)) match {
      case Failure(exception) => error(s"Error getting selections of ${filters.user} : ${exception.getMessage}", Some(exception), "", logUtil)
      case Success(selections) =>
        // An empty list cannot be told apart from an unknown user, so both cases share one
        // message.
        if(selections.isEmpty) {
          error("ZenbeRio User does not exist or has no selection", None, filters.selection, logUtil)
          return
        }

        // The selection is matched on its exact name. If several selections share that name, find
        // takes the first one.
        selections.find(s => s.name == filters.selection) match {
          case None => error("Cannot find selection for user : " + filters.user, None, filters.selection, logUtil)
          case Some(selection) =>

            // Gives the site links of the selection. Only their site_id values are used, to load
            // the simple sites below.
            zenberioDao.getSelectionSites(selection.id) match {
              case Failure(exception) => error(s"Error getting selection sites : ${exception.getMessage}", Some(exception), filters.selection, logUtil)
              case Success(selectionSites) =>

                // The site types are loaded once here and passed to handleSite. Its fallback case
                // uses them to turn an unhandled typeid into a readable name.
                zenberioDao.getSitesTypes match {
                  case Failure(exception) => error(s"Error getting sites types : ${exception.getMessage}", Some(exception), filters.selection, logUtil)
                  case Success(types) =>

                    zenberioDao.getSimpleSites(selectionSites.map(_.site_id)) match {
                      case Failure(exception) => error(s"Error getting simple sites : ${exception.getMessage}", Some(exception), filters.selection, logUtil)
                      case Success(sites) =>
                        // The user is placed in implicit scope for the handlers that take one.
                        // Those handlers write it as the update login on Installation rows.
                        implicit val user: Option[String] = Some(filters.user)
                        JobLogUtil.log(jobExecutionId, JobState.INFO, s"Start ZenbeRio selection integration (${sites.length} sites)", filters.selection)
                        // Each partition removes the matched sites from the remainder, so every
                        // site goes to exactly one handler. The order of the calls below is the
                        // order in which the handlers run. For example, a site with typeid 60 is
                        // left out of sitesPt3 and every later remainder, and is processed only by
                        // handlePiezos.
                        val (industrialSites, sitesPt1) = sites.partition(_.typeid == 41396)
                        // Each handler runs only when its group is not empty. Otherwise its city
                        // list is empty.
                        val cities1 = if(industrialSites.nonEmpty) handleIndustrialSites(industrialSites) else Seq.empty
                        val (pollutedSoil, sitesPt2) = sitesPt1.partition(_.typeid == 41397)
                        val cities2 = if(pollutedSoil.nonEmpty) handlePollutedSoils(pollutedSoil) else Seq.empty
                        val (piezos, sitesPt3) = sitesPt2.partition(_.typeid == 60)
                        // handlePiezos, handleFishs and handleQualitoSout return no cities, so
                        // those sites add nothing to handleCities.
                        if(piezos.nonEmpty) handlePiezos(piezos, parameters)
                        val (steps, sitesPt4) = sitesPt3.partition(_.typeid == 41394)
                        val cities3 = if(steps.nonEmpty) handleSTEP(steps) else Seq.empty
                        val (flows, sitesPt5) = sitesPt4.partition(_.typeid == 187489044)
                        val cities4 = if(flows.nonEmpty) handleFlows(flows) else Seq.empty
                        val (withdraws, sitesPt6) = sitesPt5.partition(_.typeid == 897781188)
                        val cities5 = if(withdraws.nonEmpty) handleWithdraws(withdraws) else Seq.empty
                        val (fishs, sitesPt7) = sitesPt6.partition(_.typeid == 871794084)
                        if(fishs.nonEmpty) handleFishs(fishs)
                        val (cavities, sitesPt8) = sitesPt7.partition(_.typeid == 891779689)
                        val cities6 = if(cavities.nonEmpty) handleCavity(cavities) else Seq.empty
                        val (souts, sitesPt9) = sitesPt8.partition(_.typeid == 164)
                        // Passes the full JobParameters on, because the ADES data import needs the
                        // user and other job settings.
                        if(souts.nonEmpty) handleQualitoSout(souts, parameters)
                        // synop stations are only loaded if a synop site is selected
                        val synopStations = if(sitesPt9.exists(_.typeid == 4512))
                          synopIntegration.getSynopStations(Some(IntegrationType.STATION_INTEGRATION))
                        else Seq.empty
                        // What is left after the eight partitions is handled one site at a time.
                        // handleSite looks up any synop station in the list loaded above.
                        sitesPt9.foreach(handleSite(_, types, synopStations, parameters))
                        // The cities are integrated after all sites. A SUCCESS entry is still
                        // logged when individual sites failed, because those failures were logged
                        // per site and did not stop the run.
                        handleCities(selection, cities1 ++ cities2 ++ cities3 ++ cities4 ++ cities5 ++ cities6)
                        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "End ZenbeRio selection integration", filters.selection)
                    }
                }
            }
        }
    }
  }

  /**
   * Integrates each city code once. The codes are the values of the selection's filters whose
   * filtertype_id is 1, together with the cities collected from the handlers.
   */
  def handleCities(selection: ZenbeRioSelection, cities: Seq[String])(implicit jobExecutionId: Long) {
    JobLogUtil.log(jobExecutionId, JobState.INFO, "Start cities integration", selection.name)
    // If either filter lookup fails, the error is logged and the selection's own cities are
    // treated as empty. The cities found by the handlers are still integrated.
    val selectionCities: Seq[String] = zenberioDao.getSelectionFilter(selection.id) match {
      case Failure(exception) =>
        error(s"Error getting selection filter : ${exception.getMessage}", Some(exception), selection.name, logUtil)
        Seq.empty
      case Success(filters) =>
        zenberioDao.getSelectionFilterValue(filters.map(_.filter_id)) match {
          case Failure(exception) =>
            error(s"Error getting selection filter value : ${exception.getMessage}", Some(exception), selection.name, logUtil)
            Seq.empty
          case Success(filterValues) =>
            filterValues.filter(_.filtertype_id == 1).map(_.value)
        }
    }

    (selectionCities ++ cities).distinct.foreach(CityUtils.handleCity(_, logUtil))
    JobLogUtil.log(jobExecutionId, JobState.INFO, "End cities integration", selection.name)
  }

  /**
   * Splits the codes into ICPE codes (those containing a dot) and codes looked up through
   * aqua6boBasiasDao. Each site is upserted as an Installation plus an IndustrialSite, and its
   * city code is returned, Nones dropped.
   */
  def handleIndustrialSites(sites: Seq[ZenbeRioSimpleSite])
                           (implicit jobExecutionId: Long, user: Option[String]): Seq[String] = {
    val codes = sites.map(_.code)
    val (icpes, basias) = codes.partition(_.contains("."))

    // For each ICPE code, the remote site is fetched. Success(None) means the client found
    // nothing, so no row is written and no city is returned for that code.
    val part1 = icpes.map(code => (code, icpeClient.get(code))).map { case (code, result) =>
      result match {
        case Failure(exception) =>
          error(s"Error getting icpe industrial site : ${exception.getMessage}", Some(exception), code, logUtil)
          None
        case Success(None) => None
        case Success(Some(site)) =>
          installationDao.get(site.code) match {
            case Some(installation) =>
              // The steps are chained through Try. If the Installation update throws, the
              // IndustrialSite lookup and its write are skipped, and the single match below logs
              // whichever step failed.
              Try(installationDao.update(update(site, installation)))
                .map(_ => industrialSiteDao.get(installation.id))
                .map {
                // If an IndustrialSite row already exists for the installation id, it is updated
                // from the ICPE data. If not, it is created under the same id.
                case Some(industrialSite) => industrialSiteDao.updateIndustrialSite(update(industrialSite, site))
                case None => industrialSiteDao.createIndustrialSite(toIndustrialSite(installation.id, site), installation.id)
              } match {
                case Failure(exception) =>
                  error(s"Error updating icpe industrial site : ${site.code} : ${exception.getMessage}", Some(exception), site.code, logUtil)
                case Success(_) => JobLogUtil.log(jobExecutionId, JobState.INFO,
                  s"Updated icpe industrial site : ${site.code}", site.code)
              }
            case None =>
              // The first element of the insert result is used as the new installation id, and the
              // IndustrialSite row is keyed by it.
              Try(installationDao.insert(insert(site))._1)
                .map(id => (id, industrialSiteDao.get(id)))
                .map {
                  case (id, Some(industrialSite)) => industrialSiteDao.updateIndustrialSite(update(industrialSite, site))
                  case (id, None) => industrialSiteDao.createIndustrialSite(toIndustrialSite(id, site), id)
                } match {
                case Failure(exception) =>
                  error(s"Error inserting icpe industrial site : ${site.code} : ${exception.getMessage}", Some(exception), site.code, logUtil)
                case Success(_) => JobLogUtil.log(jobExecutionId, JobState.INFO,
                  s"Inserted icpe industrial site : ${site.code}", site.code)
              }
          }
          // The city is returned even when the update or insert above failed. A failed write
          // therefore still adds its city to handleCities.
          Some(site.cityCode)
      }
    }

    // Basias sites follow the same update-or-insert steps. The mapping is done by methods on the
    // fetched site instead of the ICPE helpers at the bottom of this class.
    val part2 = basias.map(code => (code, aqua6boBasiasDao.get(code)))
      .map { case (code, result) =>
        result match {
          case Failure(exception) =>
            error(s"Error getting basias industrial site : ${exception.getMessage}", Some(exception), code, logUtil)
            None
          case Success(site) =>
            installationDao.get(site.siteCode) match {
              case Some(installation) =>
                Try(installationDao.update(site.update(installation)))
                  .map(_ => industrialSiteDao.get(installation.id))
                  .map {
                    case Some(industrialSite) => industrialSiteDao.updateIndustrialSite(site.update(industrialSite))
                    case None => industrialSiteDao.createIndustrialSite(site.toIndustrialSite(installation.id), installation.id)
                  } match {
                  case Failure(exception) =>
                    error(s"Error updating basias industrial site : ${site.siteCode} : ${exception.getMessage}", Some(exception), site.siteCode, logUtil)
                  case Success(_) => JobLogUtil.log(jobExecutionId, JobState.INFO,
                    s"Updated basias industrial site : ${site.siteCode}", site.siteCode)
                }
              case None =>
                Try(installationDao.insert(site.insert())._1)
                  .map(id => (id, industrialSiteDao.get(id)))
                  .map {
                    case (id, Some(industrialSite)) => industrialSiteDao.updateIndustrialSite(site.update(industrialSite))
                    case (id, None) => industrialSiteDao.createIndustrialSite(site.toIndustrialSite(id), id)
                  } match {
                  case Failure(exception) =>
                    error(s"Error inserting basias industrial site : ${site.siteCode} : ${exception.getMessage}", Some(exception), site.siteCode, logUtil)
                  case Success(_) => JobLogUtil.log(jobExecutionId, JobState.INFO,
                    s"Inserted basias industrial site : ${site.siteCode}", site.siteCode)
                }
            }
            // Already an Option, which lets it be combined with the ICPE results.
            site.cityInsee
        }
      }

    (part1 ++ part2).distinct.flatten
  }

  /**
   * Upserts an Installation and a polluted soil row for each code, and returns the distinct city
   * codes of the sites that could be fetched.
   */
  def handlePollutedSoils(sites: Seq[ZenbeRioSimpleSite])
                         (implicit jobExecutionId: Long, user: Option[String]): Seq[String] = {
    val codes = sites.map(_.code)
    // Existing installations are loaded once for all codes. Each site is then matched in memory
    // instead of being queried one by one.
    val installations = installationDao.getAll(codes)

    codes.map(code => (code, aqua6boPollutadSoilDao.get(code)))
      .map { case (code, result) =>
        result match {
          case Failure(exception) =>
            error(s"Error getting polluted soil : ${exception.getMessage}", Some(exception), code, logUtil)
            None
          case Success(site) =>
            // identifiantBasol is used when it is present, with codeMetier as the fallback. This
            // identifier is the match key, the log code and the part shown in messages.
            val identifiant = site.identifiantBasol.getOrElse(site.codeMetier)
            // The installations were loaded by the ZenbeRio codes, but they are matched here on
            // identifiant. When no loaded installation's code contains it, the insert branch below
            // runs.
            installations.find(_.code.contains(identifiant)) match {
              case Some(installation) =>
                // The job id and user are passed explicitly to the site's update and
                // toInstallationInput methods.
                Try(installationDao.update(site.update(installation, jobExecutionId, user)))
                  .map(_ => pollutedSoilDao.get(installation.id))
                  .map {
                    case Some(soil) => pollutedSoilDao.update(site.update(soil))
                    case None => pollutedSoilDao.insert(site.toPollutedSoil(installation.id))
                  } match {
                  case Failure(exception) =>
                    error(s"Error updating polluted soil : $identifiant : ${exception.getMessage}", Some(exception), identifiant, logUtil)
                  case Success(_) => JobLogUtil.log(jobExecutionId, JobState.INFO,
                    s"Updated polluted soil : $identifiant", identifiant)
                }
              case None =>
                Try(installationDao.insert(site.toInstallationInput(jobExecutionId, user))._1)
                  .map(id => (id, pollutedSoilDao.get(id)))
                  .map {
                    case (id, Some(soil)) => pollutedSoilDao.update(site.update(soil))
                    case (id, None) => pollutedSoilDao.insert(site.toPollutedSoil(id))
                  } match {
                  case Failure(exception) =>
                    error(s"Error inserting polluted soil : $identifiant : ${exception.getMessage}", Some(exception), identifiant, logUtil)
                  case Success(_) => JobLogUtil.log(jobExecutionId, JobState.INFO,
                    s"Inserted polluted soil : $identifiant", identifiant)
                }
            }
            // The commune code is returned even when the write failed.
            Some(site.commune.code)
        }
      }.distinct.flatten
  }

  /**
   * Fetches every STEP station from aqua6boSTEPDao and keeps those whose code is among the
   * selected codes. Selected codes missing from that list are skipped without a log entry.
   */
  def handleSTEP(sites: Seq[ZenbeRioSimpleSite])
                (implicit jobExecutionId: Long, user: Option[String]): Seq[String] = {
    val codes: Seq[String] = sites.map(_.code)
    if (codes.nonEmpty) {
      // A failure of the bulk fetch skips all STEP sites and returns no cities.
      aqua6boSTEPDao.getAll() match {
        case Failure(e) =>
          error("Error during step station integration : " + e.getMessage, Some(e), "", logUtil)
          Seq.empty
        case Success(values) =>
          val installations = installationDao.getAll(codes)
          values.filter(station => codes.contains(station.code)).map(step => {
            // Each station is matched against the installations loaded for the selected codes,
            // then upserted together with its InstallationSTEP row, keyed by installation id.
            installations.find(_.code.contains(step.code)) match {
              case Some(installation) =>
                Try(installationDao.update(step.update(installation)))
                  .map(_ => installationSTEPDao.get(installation.id))
                  .map {
                    case Some(value) => installationSTEPDao.update(step.update(value))
                    case None => installationSTEPDao.insert(step.toSTEP(installation.id))
                  } match {
                  case Failure(exception) =>
                    error(s"Error updating polluted soil : ${step.code} : ${exception.getMessage}", Some(exception), step.code, logUtil)
                  case Success(_) => JobLogUtil.log(jobExecutionId, JobState.INFO,
                    s"Updated step : ${step.code}", step.code)
                }
              case None =>
                Try(installationDao.insert(step.toInstallationInput())._1)
                  .map(id => (id, installationSTEPDao.get(id)))
                  .map {
                    case (id, Some(value)) => installationSTEPDao.update(step.update(value))
                    case (id, None) => installationSTEPDao.insert(step.toSTEP(id))
                  } match {
                  case Failure(exception) =>
                    error(s"Error inserting step : ${step.code} : ${exception.getMessage}", Some(exception), step.code, logUtil)
                  case Success(_) => JobLogUtil.log(jobExecutionId, JobState.INFO,
                    s"Inserted step : ${step.code}", step.code)
                }
            }

            // Returned whether or not the write succeeded. The result is de-duplicated and
            // flattened after the map.
            step.cityCode
          }).distinct.flatten
      }
    } else {
      Seq.empty
    }
  }

  /**
   * For each code, fetches the flow obstruction from aqua6boObstacleFlowDao, upserts the
   * Installation and then the FlowObstruction row keyed by its id, and returns the distinct city
   * codes.
   */
  def handleFlows(sites: Seq[ZenbeRioSimpleSite])
                 (implicit jobExecutionId: Long, user: Option[String]): Seq[String] = {
    val codes: Seq[String] = sites.map(_.code)
    val installations = installationDao.getAll(codes)
    codes.map(code => (code, aqua6boObstacleFlowDao.get(code))).map {
      case (code, t) => t match {
        case Failure(e) =>
          error("Error during obstacle flow station integration : " + e.getMessage, Some(e), code, logUtil)
          None
        case Success(value) =>
          // The match uses the code of the fetched record, not the code from the ZenbeRio site.
          installations.find(_.code.contains(value.code)) match {
            case Some(installation) =>
              Try(installationDao.update(value.update(installation)))
                .map(_ => flowObstructionDao.get(installation.id))
                .map {
                  case Some(flow) => flowObstructionDao.update(value.update(flow))
                  case None => flowObstructionDao.insert(value.toFlowObstruction(installation.id))
                } match {
                case Failure(exception) =>
                  error(s"Error updating polluted soil : ${value.code} : ${exception.getMessage}", Some(exception), value.code, logUtil)
                case Success(_) => JobLogUtil.log(jobExecutionId, JobState.INFO,
                  s"Updated polluted soil : ${value.code}", value.code)
              }
            case None =>
              Try(installationDao.insert(value.toInstallationInput())._1)
                .map(id => (id, flowObstructionDao.get(id)))
                .map {
                  case (id, Some(flow)) => flowObstructionDao.update(value.update(flow))
                  case (id, None) => flowObstructionDao.insert(value.toFlowObstruction(id))
                } match {
                case Failure(exception) =>
                  error(s"Error inserting polluted soil : ${value.code} : ${exception.getMessage}", Some(exception), value.code, logUtil)
                case Success(_) => JobLogUtil.log(jobExecutionId, JobState.INFO,
                  s"Inserted polluted soil : ${value.code}", value.code)
              }
          }

          // A fetch failure returns None, so that site adds no city.
          value.cityCode
      }
    }.distinct.flatten
  }

  /**
   * For each code, fetches the withdraw station and updates the matching installation, or inserts
   * a new one. The distinct city codes are returned.
   */
  def handleWithdraws(sites: Seq[ZenbeRioSimpleSite])
                     (implicit jobExecutionId: Long): Seq[String] = {
    val codes: Seq[String] = sites.map(_.code)
    val installations = installationDao.getAll(codes)
    codes.map(code => (code, aqua6boWithrawStationDao.get(code))).map {
      case (code, t) => t match {
        case Failure(e) =>
          error("Error during withdraw station integration : " + e.getMessage, Some(e), code, logUtil)
          None
        case Success(value) =>
          JobLogUtil.log(jobExecutionId, JobState.INFO, s"Start integration for site with code : ${value.stationCode}", value.stationCode)
          installations.find(_.code.contains(value.stationCode)) match {
            // Unlike most of the other handlers, update and insert run outside Try here. An
            // exception from either one propagates to the catch in execute and ends the remaining
            // selection.
            case Some(installation) => installationDao.update(value.update(installation))
            case _ => installationDao.insert(value.toInstallationInput())
          }
          JobLogUtil.log(jobExecutionId, JobState.INFO, s"End integration for site with code : ${value.stationCode}", value.stationCode)
          value.cityCode
      }
    }.distinct.flatten
  }

  /**
   * Upserts only the Installation for each fish station and returns nothing. Fetch failures are
   * logged per code; write exceptions propagate, as in handleWithdraws.
   */
  def handleFishs(sites: Seq[ZenbeRioSimpleSite])
                 (implicit jobExecutionId: Long) {
    val codes: Seq[String] = sites.map(_.code)
    val installations = installationDao.getAll(codes)
    codes.map(code => (code, aqua6boFishStationDao.get(code))).foreach {
      case (code, t) => t match {
        case Failure(e) =>
          error("Error during fish station integration : " + e.getMessage, Some(e), code, logUtil)
        case Success(value) =>
          JobLogUtil.log(jobExecutionId, JobState.INFO, s"Start integration for site with code : ${value.stationCode}", value.stationCode)
          installations.find(_.code.contains(value.stationCode)) match {
            case Some(installation) => installationDao.update(value.update(installation))
            case _ => installationDao.insert(value.toInstallationInput())
          }
          JobLogUtil.log(jobExecutionId, JobState.INFO, s"End integration for site with code : ${value.stationCode}", value.stationCode)
      }
    }
  }

  /**
   * For each code, fetches the cavity and upserts the Installation and then the cavity row keyed
   * by its id. The distinct city codes are returned.
   */
  def handleCavity(sites: Seq[ZenbeRioSimpleSite])
                  (implicit jobExecutionId: Long, user: Option[String]): Seq[String] = {
    val codes = sites.map(_.code)
    val installations = installationDao.getAll(codes)
    codes.map(code => (code, aqua6boCavityDao.get(code))).map {
      case (code, t) => t match {
        case Failure(e) =>
          error("Error during cavity integration : " + e.getMessage, Some(e), code, logUtil)
          None
        case Success(value) =>
          installations.find(_.code.contains(value.code)) match {
            case Some(installation) =>
              Try(installationDao.update(value.update(installation)))
                .map(_ => cavityDao.get(installation.id))
                .map {
                  case Some(flow) => cavityDao.update(value.update(flow))
                  case None => cavityDao.insert(value.toCavity(installation.id))
                } match {
                case Failure(exception) =>
                  error(s"Error updating cavity : ${value.code} : ${exception.getMessage}", Some(exception), value.code, logUtil)
                case Success(_) => JobLogUtil.log(jobExecutionId, JobState.INFO,
                  s"Updated cavity : ${value.code}", value.code)
              }
            case None =>
              // The Installation input is built by the cavity's insert method, and the first
              // element of the result is the new id.
              Try(installationDao.insert(value.insert())._1)
                .map(id => (id, cavityDao.get(id)))
                .map {
                  case (id, Some(flow)) => cavityDao.update(value.update(flow))
                  case (id, None) => cavityDao.insert(value.toCavity(id))
                } match {
                case Failure(exception) =>
                  error(s"Error inserting cavity : ${value.code} : ${exception.getMessage}", Some(exception), value.code, logUtil)
                case Success(_) => JobLogUtil.log(jobExecutionId, JobState.INFO,
                  s"Inserted cavity : ${value.code}", value.code)
              }
          }

          // Returned whether the write succeeded or not; a fetch failure gives None.
          value.cityCode
      }
    }.distinct.flatten
  }

  /**
   * Delegates to the ADES piezometry controller as if it had received its own job message. It
   * imports the stations and then adds their latest data.
   */
  def handlePiezos(sites: Seq[ZenbeRioSimpleSite], parameters: JobParameters)(implicit jobExecutionId: Long) {
    // Only the selected codes are put in the filter, so the ADES job stays limited to these sites.
    val filters = AdesFilter(stationCodes = Some(sites.map(_.code)))

    // The copy keeps jobExecutionId and the other fields, so the ADES piezometry job logs into
    // this execution. The station codes travel as a JSON-encoded AdesFilter in filters.
    val jobParams = parameters.copy(
      filters = Some(Seq(Json.toJson(filters).toString())),
      dataTypes = Some(Seq(IntegrationType.STATION_INTEGRATION, ImportMode.ADD_LAST_DATA)))

    // Any exception from the ADES job is caught and logged. The other selection types still run
    // afterwards.
    Try(adesPiezometryController.execute(Json.toJson(jobParams))) match {
      case Failure(e) => error("Error during piezos station integration : " + e.getMessage, Some(e), "", logUtil)
      case Success(_) =>
    }
  }

  /**
   * Imports ADES quality stations for the selected codes, then loads and inserts samples for each
   * station code the import returns.
   */
  def handleQualitoSout(sites: Seq[ZenbeRioSimpleSite], parameters: JobParameters)(implicit jobExecutionId: Long): Unit = {
    // The known station codes, including old and new BSS codes, are passed to getAdesCodes along
    // with the filter.
    val qualitometers = qualitometerDao.getAllCodes ++ qualitometerDao.getAllOldOrNewBssCodes
    val filters = AdesFilter(stationCodes = Some(sites.map(_.code)))
    val codes = adesQualityController.getAdesCodes(filters, qualitometers)
    // The Sandre reference codes are loaded once and handed to the station import.
    val sandreCodes = sandreCodeDao.getAll
    Try(adesQualityStationImport.manageQualitometerStations(codes, jobExecutionId,
      Some(IntegrationType.STATION_INTEGRATION), parameters.user.getOrElse(""), sandreCodes, filters)) match {
      // InvalidApplicationException gets its own message with no exception attached. Sample import
      // is skipped in that case.
      case Failure(e) if e.isInstanceOf[InvalidApplicationException] =>
        error("ADES ws unavailable, please contact ADES support.", None, "", logUtil)
        return
      // Any other station import failure is logged and printed, and sample import is skipped.
      case Failure(e) =>
        error("Error during Station integration : " + e.getMessage, Some(e), "", logUtil)
        LogUtil.printError(e)
        return
      case Success(qualitoCodes) =>
        qualitoCodes.foreach(oneCode => {
          // Each code is fetched separately, so a failure for one code is logged and the loop
          // moves on to the next.
          Try(adesWSUtil.callADESQualitoSamplesMultiple(oneCode, jobExecutionId, None)) match {
            case Success((adesBss, samples)) =>
              // A station with no samples gets a WARNING entry instead of an insert.
              if(samples.isEmpty)
                JobLogUtil.log(jobExecutionId, JobState.WARNING, "No samples found for bss " + adesBss.wantedCode, adesBss.wantedCode)
              else
                // With purgeData false, existing measures are not purged first. No producer
                // exclusion and no campaign are applied.
                adesQualityDataImport.insertMeasures(samples, adesBss.wantedCode, adesBss.id.get, jobExecutionId,
                  purgeData = false, excludedProducers = None, campaignId = None)
            case Failure(e) =>
              error("Error during samples integration: " + e.getMessage, Some(e), "", logUtil)
              LogUtil.printError(e)
          }
        })
    }
  }

  /**
   * Runs the station integration for one of the remaining sites, then its measure integration,
   * choosing the controller by typeid. If no station is found, a WARNING is logged and no measures
   * are read.
   */
  def handleSite(site: ZenbeRioSimpleSite, types: Seq[ZenbeRioSiteType], synopStations: Seq[SynopStationInput],
                 parameters: JobParameters)
                (implicit jobExecutionId: Long) {
    // Called once per site before any work on it. An abort request is therefore looked at between
    // sites, not inside a handler group.
    JobLogUtil.checkExecutionAbort(jobExecutionId)
    JobLogUtil.log(jobExecutionId, JobState.INFO, s"Start integration for site with code : ${site.code}", site.code)

    site.typeid match {
      // surface qualitometer
      case 187956186L =>
        // The first argument is the constant true, and the site code selects the station. The
        // returned id is then used for the measure integration.
        surfaceQualitometerController.stationIntegration(true, site.code) match {
          case Some(id) =>
            surfaceQualitometerController.operationAnalysisIntegration(None, Some("DATA_ADD_NEW_DATA"), id, site.code, parameters)
            JobLogUtil.log(jobExecutionId, JobState.INFO, s"End integration for site with code : ${site.code}", site.code)
          case _ => JobLogUtil.log(jobExecutionId, JobState.WARNING, "Station not found", site.code)
        }
      // tide gauge
      case 42409L =>
        jalroLioController.stationIntegration(true, site.code, parameters.user) match {
          case Some(station) =>
            // The tide gauge filter is read from the same job filters, with an empty
            // TiteGaugeFilter as the default.
            val filter: TiteGaugeFilter = JobUtil.getFilters(parameters, jobExecutionId, JobLogUtil, new TiteGaugeFilter(), false)
            // The fallback login differs per controller: "ADMIN" here, "" for synop and "JOB" for
            // ixtedor.
            jalroLioController.measureIntegration(None, station, parameters.user.getOrElse("ADMIN"), filter)
            JobLogUtil.log(jobExecutionId, JobState.INFO, s"End integration for site with code : ${site.code}", site.code)
          case _ => JobLogUtil.log(jobExecutionId, JobState.WARNING, "Station not found", site.code)
        }
      // synop
      case 4512L =>
        // Uses the synop stations that executeSelection loaded in advance, so the station list is
        // not fetched again for each synop site.
        synopController.synopStationIntegration(Some(IntegrationType.STATION_INTEGRATION), synopStations,
          site.code, jobExecutionId, parameters.user) match {
          case Some(id) =>
            synopController.synopMeasureIntegration(Some("DATA_ADD_NEW_DATA"), id, site.code, jobExecutionId, parameters.user.getOrElse(""))
            JobLogUtil.log(jobExecutionId, JobState.INFO, s"End integration for site with code : ${site.code}", site.code)
          case _ => JobLogUtil.log(jobExecutionId, JobState.WARNING, "Station not found", site.code)
        }
      // ixtedor
      case 41395L =>
        // jobExecutionId and the user, which falls back to "JOB", are passed as the second
        // argument list.
        ixtedorController.stationIntegration(true, site.code)(parameters.jobExecutionId,
          parameters.user.getOrElse("JOB")) match {
          case Some(id) =>
            // The positional boolean flags are passed through unchanged. Their order must match
            // the measuresIntegration signature.
            ixtedorController.measuresIntegration(false, id, site.code, true,
              true, parameters, false, false)(jobExecutionId, parameters.user.getOrElse("JOB"))
            JobLogUtil.log(jobExecutionId, JobState.INFO, s"End integration for site with code : ${site.code}", site.code)
          case _ => JobLogUtil.log(jobExecutionId, JobState.WARNING, "Station not found", site.code)
        }
      // The unknown typeid is shown with its name from the site types. For example, a typeid of 12
      // that is not in types logs "Cannot handle site type Unknown(12)".
      case default =>
        val typeName = types.find(t => default == t.id).map(_.parameter).getOrElse("Unknown")
        JobLogUtil.log(jobExecutionId, JobState.WARNING, s"Cannot handle site type $typeName($default)", site.code)
    }
  }

  /**
   * Builds a new InstallationInput from an ICPE site, with installationType 1 and projection 26.
   * The city code is used as both the town and the declaration town. The update login and date are
   * the current user and time.
   */
  def insert(site: ICPE.A6BO_ICPE)(implicit jobExecutionId: Long, user: Option[String]): InstallationInput = {
    // jobExecutionId.toInt keeps only the low 32 bits of the Long, so ids above Int.MaxValue wrap
    // to another value.
    InstallationInput(code = Some(site.code), name = Some(site.name), installationType = Some(1),
      x = Some(site.x), y = Some(site.y), projection = Some(26), townCode = Some(site.cityCode),
      declarationTownCode = Some(site.cityCode), address = site.address, updateLogin = user,
      updateDate = Some(DateTime.now()), jobExecutionId = Some(jobExecutionId.toInt))
  }

  /**
   * Rebuilds the Installation with positional arguments, so the order must match Installation's
   * constructor. The id, code and most fields are copied. The name, coordinates, a town code and
   * the address come from ICPE. The type is set to 1 and the projection to 26, as in insert. The
   * login, date and job id are refreshed.
   */
  def update(site: ICPE.A6BO_ICPE, installation: Installation)(implicit jobExecutionId: Long, user: Option[String]): Installation = {
    Installation(installation.id, installation.code, Some(site.name),
      Some(1), installation.descriptive, installation.creationDate, Some(site.x), Some(site.y), Some(26),
      installation.mnemonic, Some(site.cityCode), installation.townCode, site.address, installation.altitude,
      installation.comments, installation.declarationDate, installation.declarationNumber, installation.endDate,
      installation.closeComment, user, Some(DateTime.now()), installation.confidential,
      installation.executionModeCode, installation.stateCode, installation.ownerCode,
      installation.dataOrigin, installation.exploitationCode, Some(jobExecutionId.toInt), installation.manufacturer,
      installation.designation, installation.status, installation.statusLogin, installation.statusDate)
  }

  /**
   * Creates an IndustrialSite for a new installation id. Only SEVESO category, NAF and SIRET come
   * from ICPE; the other optional fields are None, and awaitingCertification is true.
   */
  def toIndustrialSite(id: Int, site: ICPE.A6BO_ICPE): IndustrialSite = {
    IndustrialSite(
      Some(id),
      familyCode = None,
      SEVESOcategory = site.seveso match {
        case Some(Seveso.NO_SEVESO) => Some(1)
        case Some(Seveso.LOW) => Some(3)
        case Some(Seveso.HIGH) => Some(2)
        case None => Some(0)
      },
      naf = site.naf,
      refurbishedSite = None,
      redevelopedSite = None,
      activityStatus = None,
      activityCode2 = None,
      activityCode3 = None,
      activityCode4 = None,
      staff = None,
      effectiveTranche = None,
      siret = site.siret,
      categoryActivity = None,
      awaitingCertification = Some(true),
      dischargeAgreement = None,
      agreementStartDate = None,
      agreementEndDate = None
    )
  }

  /**
   * Refreshes an existing IndustrialSite from ICPE. SEVESO category, NAF and SIRET are
   * overwritten, awaitingCertification is set to true again, and every other field is kept from
   * the stored site.
   */
  def update(site: IndustrialSite, icpe: ICPE.A6BO_ICPE): IndustrialSite = {
    IndustrialSite(
      site.id,
      familyCode = site.familyCode,
      SEVESOcategory = icpe.seveso match {
        case Some(Seveso.NO_SEVESO) => Some(1)
        case Some(Seveso.LOW) => Some(3)
        case Some(Seveso.HIGH) => Some(2)
        case None => Some(0)
      },
      naf = icpe.naf,
      refurbishedSite = site.refurbishedSite,
      redevelopedSite = site.redevelopedSite,
      activityStatus = site.activityStatus,
      activityCode2 = site.activityCode2,
      activityCode3 = site.activityCode3,
      activityCode4 = site.activityCode4,
      staff = site.staff,
      effectiveTranche = site.effectiveTranche,
      siret = icpe.siret,
      categoryActivity = site.categoryActivity,
      awaitingCertification = Some(true),
      dischargeAgreement = site.dischargeAgreement,
      agreementStartDate = site.agreementStartDate,
      agreementEndDate = site.agreementEndDate
    )
  }
}
