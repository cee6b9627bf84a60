/*
 * Takes integration-engine messages, reads job parameters and a SolviVia filter from them, fetches
 * boreholes from SolviVia and writes them into the installation tables. execute sends the
 * borehole-department routing key to readSolviViaParameters, which validates the JSON and passes
 * the filter to importSolviViaBoreholes. The import loads existing installations and borehole rows
 * once, then fetches SolviVia boreholes by department, city or station code. Each borehole either
 * creates an installation with its borehole, casing, cartography and event rows, or refreshes an
 * installation that already has a job execution id. Progress and errors go to the job log under
 * the job execution id.
 */
package solviVia

import api.Model
import constant.JobState
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import solviVia.dao._
import solviVia.domain.SolviviaFilter
import solviVia.model._
import play.api.libs.json.{JsError, JsValue, Json}
import util.SolviViaUtil
import javax.inject.Inject

/**
 * The DAOs and log utilities arrive as implicit constructor parameters and are shared by every
 * method below.
 */
class SolviViaController @Inject()()(implicit installationDao: InstallationDao,
                                      installationBoreholeDao: InstallationBoreholeDao,
                                      casingDao: CasingDao,
                                      cartographyDataDao: CartographyDataDao,
                                      sandreCodeDao: SandreCodeDao,
                                      installationEventDao: InstallationEventDao,
                                      LogUtil: LogUtil,
                                      JobLogUtil: JobLogUtil) extends Model {
  /**
   * Only the borehole-department key starts an import; any other key is logged and the message is
   * dropped.
   */
  override def execute(routingKey: String, message: JsValue): Unit = routingKey match {
    case IntegrationEngineRouting.INTEGRATION_INFO_TERRE_BOREHOLE_DEPARTMENT => readSolviViaParameters(message)
    case key: String => LogUtil.info("Bad routing key => " + key)
  }

  override def getRoutingKey(): String = IntegrationEngineRouting.INTEGRATION_INFO_TERRE

  /**
   * Only the exception message is recorded, with state ERROR, against the given job execution.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, additionalInformation = "")
  }

  def readSolviViaParameters(message: JsValue): Unit = {
    message.validate[JobParameters].fold(
      error => {
        print(error)
        LogUtil.error("Error validate Json to get job parameters :\n" + JsError.toJson(error).toString())
      },
      jobParameters => {
        val jobExecutionId = jobParameters.jobExecutionId
        // A missing parameter list and an empty one are both treated as errors; otherwise only the
        // first string is read as the filter and the rest are ignored.
        if (jobParameters.parameters.isEmpty || jobParameters.parameters.get.length == 0) {
          LogUtil.error("Error validate Json to execute SolviVia integration : parameters")
          JobLogUtil.log(jobExecutionId, JobState.ERROR,
            s"Error validate Json to execute SolviVia integration : parameters",  additionalInformation = "")
        } else {
          // A string that is not JSON at all throws from Json.parse rather than reaching the error
          // branch of the fold.
          Json.parse(jobParameters.parameters.get.head).validate[SolviviaFilter].fold(
            error => JobLogUtil.log(jobExecutionId, JobState.ERROR,
              "Error validate Json to get SolviVia integration department : " + error,  additionalInformation = ""),
            filter => {
              importSolviViaBoreholes(jobExecutionId, filter)
            }
          )
        }
      })
  }

  def importSolviViaBoreholes(jobExecutionId: Long, filter: SolviviaFilter): Unit = {
    // Both lists are read once, before the loop, so each element is matched only against rows that
    // existed when the run started.
    val installations = installationDao.getAllJobIds()
    val boreholes = installationBoreholeDao.getAllBoreholeAquifers()
    // Only nature codes for piezometers are passed on to the SolviVia queries.
    val sandreCodes = sandreCodeDao.getAll().filter((s : SandreCode) => {s.field == "PIEZOMETRES.CODENATURE"})

    JobLogUtil.log(jobExecutionId, JobState.INFO, s"Getting data from SolviVia...", additionalInformation = "")

    // The mode is compared case-insensitively, and both it and the matching code list are read
    // with .get. An unrecognised mode yields no boreholes, and the job still ends with SUCCESS and
    // a count of 0.
    val solviViaBoreholesByDeptment = if (filter.selectStationsMode.get.equalsIgnoreCase("DEPT")) {
      SolviViaUtil.getSolviViaBoreholesByDeptment(filter.departmentCodes.get, Seq(), 0, sandreCodes,jobExecutionId)
    } else if (filter.selectStationsMode.get.equalsIgnoreCase("CITY")) {
      var res = Seq.empty[SolviViaBorehole]
      // map is used only for its side effect; each city's results are appended in the order of the
      // city codes.
      filter.cityCodes.get.map(city => {
        res ++= SolviViaUtil.getSolviViaBoreholesByCity(city, Seq(), 0, sandreCodes, jobExecutionId)
      })
      res
    } else if (filter.selectStationsMode.get.equalsIgnoreCase("STATION")) {
      var res = Seq.empty[SolviViaBorehole]
      filter.stationCodes.get.map(bss => {
        res ++= SolviViaUtil.getSolviViaBoreholesByBSS(bss, Seq(), 0, sandreCodes,jobExecutionId)
      })
      res
    } else Seq()
    val solviViaBoreholes = solviViaBoreholesByDeptment

    JobLogUtil.log(jobExecutionId, JobState.INFO,
      s"Received ${solviViaBoreholes.length} boreholes data from SolviVia. Integration begins...",
      additionalInformation = "")
    // The fold value is a 1-based counter, so progress is logged at elements 500, 1000, and so on.
    // Elements with an empty code also advance it.
    solviViaBoreholes.foldLeft(1)((index, solviViaElem) => {
      if(index % 500 == 0) JobLogUtil.log(jobExecutionId, JobState.INFO, s"Integrating element $index",  additionalInformation = "")
      if (solviViaElem.code.length > 0) {
        // Stored installations without a code compare as "", which never matches, because empty
        // SolviVia codes are skipped above.
        installations.find(i => i.code.getOrElse("") == solviViaElem.code) match {
          case None => { // Station not exist --> Create
            JobLogUtil.log(jobExecutionId, JobState.INFO,
              s"Insert element ${solviViaElem.code}", additionalInformation = solviViaElem.code)
            // The first element of the insert result is the new installation id, which keys every
            // child row written next.
            val id = installationDao.insert(InstallationInput.toInstallationInput(solviViaElem))._1
            installationBoreholeDao.insert(InstallationBorehole.toInstallationBorehole(solviViaElem, id))
            if (solviViaElem.internalCasingDiameter.isDefined) {
              casingDao.updateAll(id, List(Casing.toCasing(solviViaElem, id)))
            }
            if (solviViaElem.ignMap.isDefined) {
              cartographyDataDao.updateAll(id, List(CartographyData.toCartographyData(solviViaElem, id)))
            }
            // An event needs both a date and a depth; either one alone writes nothing.
            if (solviViaElem.staticEventDate.isDefined && solviViaElem.staticEventDepth.isDefined) {
              installationEventDao.insert(InstallationEventInput.toInstallationEvent(solviViaElem, id))
            }
          }
          case Some(installation) => {
            // An existing installation with no job execution id is left untouched, and nothing is
            // logged for it.
            if (installation.jobExecutionId != None) {
              if (filter.updateStation.getOrElse(false)) {
                // Refresh when either side has no update date, or when the stored date is strictly
                // older than the SolviVia date; equal dates leave the station untouched.
                if (solviViaElem.updateDate.isEmpty || installation.updateDate.isEmpty || (installation.updateDate.isDefined && installation.updateDate.get.getMillis < solviViaElem.updateDate.get.getMillis)) {
                  JobLogUtil.log(jobExecutionId, JobState.INFO,
                    s"Update element ${solviViaElem.code}", additionalInformation = solviViaElem.code)
                  installationDao.update(
                    Installation.toInstallation(InstallationInput.toInstallationInput(solviViaElem), installation.id))

                  boreholes.find(b => b.installationId == installation.id) match {
                    case None => installationBoreholeDao.insert(
                      InstallationBorehole.toInstallationBorehole(solviViaElem, installation.id))
                    case _ => installationBoreholeDao.update(InstallationBorehole.toInstallationBorehole(solviViaElem, installation.id))
                  }

                  if (solviViaElem.internalCasingDiameter.isDefined) {
                    casingDao.updateAll(installation.id, List(Casing.toCasing(solviViaElem, installation.id)))
                  }

                  if (solviViaElem.ignMap.isDefined) {
                    cartographyDataDao.updateAll(installation.id, List(CartographyData.toCartographyData(solviViaElem, installation.id)))
                  }

                  if (solviViaElem.staticEventDate.isDefined && solviViaElem.staticEventDepth.isDefined) {
                    val events = installationEventDao.getEventsByInstallation(installation.id)
                    if (!events.isEmpty) {
                      // Undated events rank as Long.MinValue, so any dated event wins. For
                      // example, events dated at 10 and undated give the one at 10.
                      val lastEvent = events.maxBy(_.eventDate.map(_.getMillis()).getOrElse(Long.MinValue))
                      // A new event is added only when the latest event has a date that differs
                      // from the SolviVia static date. If the latest event is undated, which means
                      // every event is undated, nothing is added.
                      if (lastEvent.eventDate.isDefined && lastEvent.eventDate.get.getMillis != solviViaElem.staticEventDate.get.getMillis) {
                        installationEventDao.insert(InstallationEventInput.toInstallationEvent(solviViaElem, installation.id))
                      }
                    } else {
                      installationEventDao.insert(InstallationEventInput.toInstallationEvent(solviViaElem, installation.id))
                    }
                  }
                }
              }
              else {
                // Reached when updateStation is false or absent.
                JobLogUtil.log(jobExecutionId, JobState.INFO,
                  s"Element not updated ${solviViaElem.code}", additionalInformation = solviViaElem.code)
              }
            }
          }
        }
      }
      index + 1
    })

    // The count is every fetched element, including those skipped or left unchanged.
    JobLogUtil.log(jobExecutionId, JobState.SUCCESS,
      solviViaBoreholes.length + " SolviVia Boreholes processed", additionalInformation = "")
  }
}
