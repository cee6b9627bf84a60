/*
 * Runs a hydrometry integration job from a message: it parses job parameters, resolves station
 * codes, then for each code creates or updates the station, imports new height and flow measures
 * with optional thresholds and events, and optionally imports forecast values. Execution goes from
 * execute or executeManually into integration, then per station through stationIntegration,
 * measuresIntegration and predMeasuresIntegration, which calls predMeasuresCallWithVariable once
 * per variable. The job execution id and user travel as implicit parameters through these methods,
 * and each step writes progress to the job log under the station code. Station codes come either
 * straight from the job parameters or from a remote search by city or department.
 */
package ixtedor.controller

import api.Model
import constant.{ImportMode, IntegrationType}
import fr.aquasys.daeau.ixtedor.chronic.{HydroChronicDao, HydroChronicMeasure}
import fr.aquasys.daeau.ixtedor.itf.IxtedorEventDao
import fr.aquasys.daeau.iaeau.model.PredMeasure
import fr.aquasys.daeau.job.model.{GenericData, JobParameters, JobState}
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.city.model.City
import fr.aquasys.daeau.station.itf.StationThresholdDao
import fr.aquasys.daeau.station.threshold.StationThreshold
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{AlgoUtil, JobLogUtil, JobUtil, MathUtil, StationTypeUtil}
import quavoTro.anorms.AnormHydroChronicImportDao
import quavoTro.itf.PredImportDao
import quavoTro.model.ImportOptions
import ixtedor.dao.IxtedorStationDao
import ixtedor.dao.http.Aqua6boIxtedorDao
import ixtedor.dao.http.Aqua6boIxtedorDao.BanqueHydroTimeoutException
import ixtedor.domain.HydroJobParams
import ixtedor.domain.vigicruesPred.VigicruePredMeasure
import javax.inject.{Inject, Singleton}
import play.api.libs.json._
import org.joda.time.{DateTime, Hours}
import play.api.libs.ws.WSClient
import _root_.util.{JobParametersUtil, WSUtil}

import scala.concurrent.Await
import scala.concurrent.duration._

@Singleton
class IxtedorController @Inject()(implicit ws: WSClient, LogUtil: LogUtil,
                                     ixtedorStationDao: IxtedorStationDao, aqua6boIxtedorDao: Aqua6boIxtedorDao,
                                     AnormHydroChronicImportDao: AnormHydroChronicImportDao, stationThresholdDao: StationThresholdDao,
                                     IxtedorEventDao: IxtedorEventDao, HydroChronicDao: HydroChronicDao, cityDao : CityDao,
                                     PredImportDao: PredImportDao, JobLogUtil: JobLogUtil) extends Model  {

  override def getRoutingKey(): String = IntegrationEngineRouting.HYDRO_MODEL_TOPIC

  override def execute(routingKey: String, message: JsValue): Unit = {
    // Only INTEGRATION_HYDRO starts work; any other key is logged and ignored, so nothing is
    // written to the job log.
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_HYDRO => integration(message)
      case _: String => LogUtil.info("Bad routing key => " + routingKey)
    }
  }

  def executeManually(message: JsValue): String = {
    val results = integration(message)
    // Each imported station id becomes a GenericData whose two dates are both the current time;
    // when no station was imported or the message failed to parse, the result is "[]".
    Json.toJson(results.map(id => GenericData(new DateTime(), new DateTime(), None, id.toInt))).toString
  }

  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  private def integration(message: JsValue): Seq[Int] = {
    // A message that is not valid JobParameters is only logged through LogUtil, since no execution
    // id is known yet, and yields no ids.
    message.validate[JobParameters].fold(
      error => {
        LogUtil.error("Fail to parse json :\n" + JsError.toJson(error).toString)
        Nil
      },
      parameters => {
        // Both values are implicit so every integration method below receives them without passing
        // them; the user falls back to HYDRO_JOB.
        implicit val jobExecutionId: Long = parameters.jobExecutionId
        implicit val user: String = parameters.user.getOrElse("HYDRO_JOB")
        // Without APPLICATION_TOKEN in the environment, the job logs an error against the
        // execution and imports nothing.
        if(!sys.env.contains("APPLICATION_TOKEN")) {
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Env APPLICATION_TOKEN is not in ENV", "")
          Nil
        } else {
          try {
            val si = JobParametersUtil.hasDataType(parameters, IntegrationType.STATION_INTEGRATION)
            // Unlike the other flags, this matches any data type whose text contains DATA, not one
            // exact value.
            val di = parameters.dataTypes.getOrElse(Nil).exists(x => x.contains("DATA"))
            // Full integration skips the last-stored-date lookup, so measures are fetched without
            // a start date; REPLACE_HISTO also turns it on.
            val dfi = JobParametersUtil.hasDataType(parameters, IntegrationType.DATA_FULL_INTEGRATION) ||
              JobParametersUtil.hasDataType(parameters, ImportMode.REPLACE_HISTO)
            val h = JobParametersUtil.hasDataType(parameters, "heightIntegration")
            val d = JobParametersUtil.hasDataType(parameters, "debitIntegration")
            val withThresholds = JobParametersUtil.hasDataType(parameters, "withThresholds")
            val withEvents = JobParametersUtil.hasDataType(parameters, "withEvents")
            val withPredData = JobParametersUtil.hasDataType(parameters, "withPred")
            val filters = JobUtil.getFilters[HydroJobParams](parameters, jobExecutionId, JobLogUtil, HydroJobParams(), true)
            val stationsCodes: Seq[String] = getStationsCodes(filters, parameters)

            // Stations are handled one after another; a station found or created but with neither
            // data flag set contributes no id.
            val importedIds: Seq[Int] = stationsCodes.flatMap(code => {
              stationIntegration(si, code) match {
                case Some(id) if di || dfi  =>
                  JobLogUtil.log(jobExecutionId, JobState.INFO,
                    "Start data integration (height : " + h + " and flow : "+ d +") for station : " + code, code)
                  measuresIntegration(dfi, id, code, h, d, parameters, withEvents, withThresholds)

                  JobLogUtil.log(jobExecutionId, JobState.INFO, "End integration for station with code : " + code, code)
                  // Forecasts run after the measure import because predMeasuresIntegration anchors
                  // them on the latest stored measure.
                  if(withPredData) {
                    predMeasuresIntegration(id, code, h, d)
                  }
                  Seq(id)
                case Some(_) => Nil
                case _ =>
                  JobLogUtil.log(jobExecutionId, JobState.WARNING, "Station not found", code)
                  Nil
              }
            })
            // Ids are joined with commas, so stations 12 and 40 are logged as "12,40".
            JobLogUtil.log(jobExecutionId, JobState.STATION_IDS, importedIds.mkString(","), "")
            importedIds
          } catch {
            // Any exception stops the remaining stations and discards ids gathered so far; an
            // InterruptedException does so without any error log.
            case _ : InterruptedException => Nil
            // The exception's code is used as the log key so the failure is attached to the
            // station that could not be fetched.
            case e: BanqueHydroTimeoutException =>
              e.printStackTrace()
              JobLogUtil.log(jobExecutionId, JobState.ERROR, "Site hydro.eaufrance.fr injoignable", e.code)
              LogUtil.printError(e)
              Nil
            case e : Exception =>
              e.printStackTrace()
              JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during execution : " + e.getMessage, "")
              LogUtil.printError(e)
              Nil
          }
        }
      }
    )

  }

  /**
   * With importStation set, fetches the station remotely, registers its town, then updates the
   * local record if the code exists or inserts it otherwise, returning the local id; without it,
   * only looks the code up locally. None means the station was not found remotely or locally, and
   * the caller then logs a warning and skips it. The abort check runs first so a cancelled job
   * stops before any remote call.
   */
  def stationIntegration(importStation: Boolean = true, code: String)(implicit jobExecutionId: Long, user: String): Option[Int] = {
    JobLogUtil.checkExecutionAbort(jobExecutionId)
    if(importStation) {
      val station = aqua6boIxtedorDao.getStation(code)
      station match {
        case Some(bhStation) =>
          JobLogUtil.log(jobExecutionId, JobState.INFO, "Start station integration for station : " + code, code)

          // The town code is left-padded to five characters: 1234 becomes "01234", while 75056
          // gives "075056" and takeRight keeps "75056".
          bhStation.townCode.foreach(cityCode =>
            cityDao.createCities(List(City(("0" + cityCode.toString).takeRight(5), bhStation.townName)))
          )

          ixtedorStationDao.get(code) match {
            case Some(stationFound) =>
              // The id is returned even when the update changed no row, so data integration still
              // runs on the existing station.
              val (id, result) = ixtedorStationDao.update(stationFound.id.toInt, bhStation, Some(user), jobExecutionId)
              if(result > 0) {
                JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Station updated with success.", code)
              } else {
                JobLogUtil.log(jobExecutionId, JobState.WARNING, "Station found, but no update done in database.", code)
              }
              Some(id.toInt)
            case None =>
              val (id, result) = ixtedorStationDao.insert(bhStation, Some(user), jobExecutionId)
              if(result > 0) {
                JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Station created with success.", code)
              } else {
                JobLogUtil.log(jobExecutionId, JobState.ERROR, "Station found but no update done in database.", code)
              }
              Some(id.toInt)
          }
        case None =>
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Station not found on Banque Hydro, url : " +
            sys.env.getOrElse("AQUA6BO_URL", "https://backend.example") + "/data/ixtedor/banquehydro/station?code=" + code, code)
          None
      }
    } else {
      ixtedorStationDao.get(code).map(station => station.id.toInt)
    }
  }

  /**
   * Returns at once when neither height nor flow is requested, so events are also skipped then.
   * Height uses data type 4 and flow type 5; each does an incremental fetch from the last stored
   * date, an import, then an optional threshold merge, and events are refreshed once at the end.
   */
  def measuresIntegration(fullIntegration: Boolean = false, stationId: Int, code: String,
                          height: Boolean = true, debit: Boolean = true, parameters: JobParameters,
                          withEvents: Boolean, withThresholds: Boolean)(implicit jobExecutionId: Long, user: String): Unit = {
    JobLogUtil.checkExecutionAbort(jobExecutionId)
    if(!height && !debit) return ;

    // The first data type starting with DATA becomes the import mode; it is None when there is
    // none.
    val dataType = parameters.dataTypes.getOrElse(Nil).find(x => x.startsWith("DATA"));
    val importOptions = new ImportOptions(importMode = dataType)

    if(height) {
      val lastDate = if(!fullIntegration) {
        // One millisecond is added to the last stored height date, so 10:00:00.000 becomes
        // 10:00:00.001; the date stays None in full mode or when the station has no height yet.
        AnormHydroChronicImportDao.getLastDateConnect(stationId, dataType = 4).map(d => d.plusMillis(1))
      } else {
        None
      }
      JobLogUtil.log(jobExecutionId, JobState.INFO, "Last height date : " + lastDate.map(d => d.toString("dd/MM/YYYY")).getOrElse(""), code)
      val heights = aqua6boIxtedorDao.getHeights(code, lastDate)
      if(heights.isEmpty) {
        JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No new height measures", code)
      } else {
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Start height measures integration into database...", code)
        // The importing user is taken from the job parameters or ADMIN, not from the implicit
        // user, which defaults to HYDRO_JOB.
        val results = AnormHydroChronicImportDao.importMeasuresConnect(stationId, parameters.user.getOrElse("ADMIN"),
          jobExecutionId, heights, Some(importOptions))
        // Separate checks mean a negative count logs nothing.
        if(results > 0) {
          JobLogUtil.log(jobExecutionId, JobState.SUCCESS, results + " height measures integrated.", code)
        }
        if(results == 0) {
          JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No new height measures imported", code)
        }
      }

      if(withThresholds) {
        // Thresholds whose name contains any low-water label get no status and all others get
        // status "1"; since it is a substring test, a name like "DOE 2020" also loses its status.
        val thresholds = aqua6boIxtedorDao.getBanqueHydroThresholds(code, "H")
          .map(_.toStationThreshold(4))
          .map((t: StationThreshold) => t.copy(status = if(Seq("DSV", "DSA", "DCR", "DOE", "Autre (Etiage - Vigilance)", "Autre (Etiage - Alerte)", "Autre (Etiage - Vigilance Renforcée)", "Autre (Etiage - Alerte Renforcée)").exists(c => t.name.getOrElse("").contains(c))) None else Some("1")))
        // Only the station's existing height thresholds, with data type "4", take part in the
        // merge and are listed before the fetched ones.
        val oldThresholds = stationThresholdDao.get(stationId.toString, StationTypeUtil.IXTEDOR)
          .filter(_.dataType.contains("4"))
        // Duplicates are found by name plus value rounded to two decimals, with a missing name
        // read as empty and a missing value as 0.0, so "Alerte" at 1.234 and "Alerte" at 1.231
        // share one key.
        val thresholdsProcessed = AlgoUtil.uniqBy(oldThresholds ++ thresholds,
          (t : StationThreshold) => t.name.getOrElse("") + ":" + MathUtil.roundAt2(t.value.getOrElse(0.0)).toString)
        val tUpdated = stationThresholdDao.updateWithDataType(stationId.toString, StationTypeUtil.IXTEDOR, 4, thresholdsProcessed)
        if(tUpdated > 0) {
          JobLogUtil.log(jobExecutionId, JobState.SUCCESS, tUpdated + " thresholds updated.", code)
        }
      }

    }
    // The flow branch repeats the height steps with data type 5 and its own last date.
    if(debit) {
      val lastDate = if(!fullIntegration) {
        AnormHydroChronicImportDao.getLastDateConnect(stationId, dataType = 5).map(d => d.plusMillis(1))
      } else {
        None
      }
      JobLogUtil.log(jobExecutionId, JobState.INFO, "Last flow date : " + lastDate.map(d => d.toString("dd/MM/YYYY")).getOrElse(""), code)
      val debits = aqua6boIxtedorDao.getDebits(code, lastDate)
      if(debits.isEmpty) {
        JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No new flow measures", code)
      } else {
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Start flow measures integration into database...", code)
        val results = AnormHydroChronicImportDao.importMeasuresConnect(stationId, parameters.user.getOrElse("ADMIN"),
          jobExecutionId, debits, Some(importOptions))
        if(results > 0) {
          JobLogUtil.log(jobExecutionId, JobState.SUCCESS, results + " flow measures integrated.", code)
        }
        if(results == 0) {
          JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No new flow measures imported", code)
        }
      }

      // Flow thresholds follow the same status rule and merge, using variable Q and data type 5.
      if(withThresholds) {
        val thresholds = aqua6boIxtedorDao.getBanqueHydroThresholds(code, "Q")
          .map(_.toStationThreshold(5))
          .map((t: StationThreshold) => t.copy(status = if(Seq("DSV", "DSA", "DCR", "DOE", "Autre (Etiage - Vigilance)", "Autre (Etiage - Alerte)", "Autre (Etiage - Vigilance Renforcée)", "Autre (Etiage - Alerte Renforcée)").exists(c => t.name.getOrElse("").contains(c))) None else Some("1")))
        val oldThresholds = stationThresholdDao.get(stationId.toString, StationTypeUtil.IXTEDOR)
          .filter(_.dataType.contains("5"))
        val thresholdsProcessed = AlgoUtil.uniqBy(oldThresholds ++ thresholds,
          (t : StationThreshold) => t.name.getOrElse("") + ":" + MathUtil.roundAt2(t.value.getOrElse(0.0)).toString)
        val tUpdated = stationThresholdDao.updateWithDataType(stationId.toString, StationTypeUtil.IXTEDOR, 5, thresholdsProcessed)
        if(tUpdated > 0) {
          JobLogUtil.log(jobExecutionId, JobState.SUCCESS, tUpdated + " thresholds updated.", code)
        }
      }
    }

    // Events are fetched in full each run and tagged with the station id and execution id before
    // being written.
    if(withEvents) {
      val events = aqua6boIxtedorDao.getBanqueHydroEvents(code)
      val eUpdated = IxtedorEventDao.updateEvents(stationId, user, events.map(_.toHydroEvent(stationId, jobExecutionId)))
      if(eUpdated > 0) {
        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, eUpdated + " events updated.", code)
      }
    }
  }

  /**
   * For each requested variable, the latest stored measure is read; when the station has none for
   * that variable, no forecast is requested for it.
   */
  private def predMeasuresIntegration(stationId: Int, code: String, height: Boolean = true,
                                 debit: Boolean = true)(implicit jobExecutionId: Long, user: String): Unit = {
    if(height) {
      val lastHeight = HydroChronicDao.getLastMeasures(Seq(stationId), Seq(4)).headOption
      lastHeight.foreach(lastHeight => predMeasuresCallWithVariable(stationId, code, "H", lastHeight))
    }

    if(debit) {
      val lastFlow = HydroChronicDao.getLastMeasures(Seq(stationId), Seq(5)).headOption
      lastFlow.foreach(lastFlow => predMeasuresCallWithVariable(stationId, code, "Q", lastFlow))
    }
  }

  /**
   * Fetches forecasts for one variable, reads the list under Simul and Prevs, builds one row per
   * forecast plus a starting row from the last stored measure, and imports them in REPLACE_DATA
   * mode under a source name that depends on the variable.
   */
  private def predMeasuresCallWithVariable(stationId: Int, code: String, variable: String, lastMeasure: HydroChronicMeasure)
                                  (implicit jobExecutionId: Long, user: String): Unit = {
    val readsVigicruePred: Reads[Seq[VigicruePredMeasure]] = (JsPath \ "Simul" \ "Prevs").read[Seq[VigicruePredMeasure]]

    val url = "https://www.vigicrues.gouv.fr/services/previsions.json/index.php?CdStationHydro=" + code +
    "&GrdSimul=" + variable + "&FormatSortie=json"

    JobLogUtil.log(jobExecutionId, JobState.INFO,
      "Call Vigicrues pred measures for variable " + variable + " : " + url, code)

    // The call blocks up to five minutes; as used here, Left carries the parsed forecasts and
    // Right the failure.
    Await.result(WSUtil.simpleGetWithReads(url, readsVigicruePred), 5.minutes) match {
        case Left(measures) =>
          if (measures.isEmpty) {
            JobLogUtil.log(jobExecutionId, JobState.INFO,
              "No Vigicrues pred measures found for variable " + variable, code)
          } else {
            // The simulation date is the date of the last stored measure, not a time given by the
            // forecast service.
            val simulationDate = lastMeasure.date
            val source =
              "Prévision Vigicrues " + (if (variable == "H") "Hauteur" else "Débit")
            // Sorting by forecast time makes the last element the latest one, used for
            // hoursToLast: with a simulation at 08:00 and a last forecast at 14:00 the next day,
            // hoursToLast is 30, and a forecast at 12:00 the same day gets hours 4.
            val sorted = measures.sortBy(_.DtPrev.getMillis)
            // The mean forecast becomes the value and the max and min forecasts the upper and
            // lower bounds; the variable id is 4 for H and 5 otherwise.
            val preds = sorted.map(m => PredMeasure(
              variableId = if(variable == "H") 4 else 5, t = m.DtPrev, value = Some(m.ResMoyPrev), unit = "hours",
              stationId = stationId, simulationDate = simulationDate, source = source, resMax = Some(m.ResMaxPrev), resMin = Some(m.ResMinPrev),
              jobExecutionId = Some(jobExecutionId), user = user, hoursToLast = Hours.hoursBetween(simulationDate.toLocalDateTime,
                sorted.last.DtPrev.toLocalDateTime).getHours, hours = Hours.hoursBetween(simulationDate.toLocalDateTime, m.DtPrev.toLocalDateTime).getHours))

            //Ajout mesure le jour de la simulation
            val first = PredMeasure(variableId = if(variable == "H") 4 else 5, t = lastMeasure.date, value = lastMeasure.value, unit = "hours",
              stationId = stationId, simulationDate = simulationDate, source = source, resMax = lastMeasure.value, resMin = lastMeasure.value,
              jobExecutionId = Some(jobExecutionId), user = user, hoursToLast = Hours.hoursBetween(simulationDate.toLocalDateTime,
                sorted.last.DtPrev.toLocalDateTime).getHours, hours = 0)

            // The starting row is prepended at hours 0, with the observed value as value, max and
            // min, so the imported series begins at the observation.
            val res = PredImportDao.importMeasures(stationId, source, StationTypeUtil.IXTEDOR, ImportMode.REPLACE_DATA, first +: preds)
            JobLogUtil.log(jobExecutionId, JobState.SUCCESS,
              res + " Vigicrues pred measures imported for variable " + variable, code)
          }
        case Right(e) =>
          // A missing Simul/Prevs path is recognised by the text of the error message and logged
          // as an absence of forecasts, not as an error; any change to that message text turns it
          // into an ERROR entry.
          if(e.getMessage contains "/Simul/Prevs,List(JsonValidationError(List(error.path.missing") {
            JobLogUtil.log(jobExecutionId, JobState.INFO,
              "No pred measures found for viable " + variable, code)
          } else {
            JobLogUtil.log(jobExecutionId, JobState.ERROR,
              "Error with Call Vigicrues pred measures for variable " + variable, code)
            JobLogUtil.log(jobExecutionId, JobState.ERROR,e.getMessage, code)
            LogUtil.printError(e)
          }
      }
  }

  /**
   * Collects CdStationHydro from each station of every site in order; a site without a stations
   * array contributes nothing, while a station lacking the code makes as[String] throw.
   */
  private val readsCodesHydroportail: Reads[List[String]] = {
    (JsPath \ "sites").read[List[JsObject]].map(sites => {
      sites.flatMap(site => {
        (site \ "stations").asOpt[List[JsObject]].getOrElse(Nil)
          .map( station => (station \ "CdStationHydro").as[String])
      })
    })
  }

  /**
   * Mode defaults to "stations", where the job parameter list is used as codes directly; "cities"
   * and "departments" build a search query from the filter values and return the codes found
   * remotely.
   */
  private def getStationsCodes(filters: HydroJobParams, parameters: JobParameters)
                              (implicit jobExecutionId: Long): Seq[String] = {
    filters.stationsMode.getOrElse("stations") match {
      case "stations" => parameters.parameters.getOrElse(Nil)
      case "cities" | "departments" =>
        // Values are repeated as array parameters joined by "&", so cities 01001 and 01002 give
        // "hydro_entities_search[cities][]=01001&hydro_entities_search[cities][]=01002".
        val codes = if(filters.stationsMode.contains("cities")) {
          filters.cities.getOrElse(Nil).map(c => "hydro_entities_search[cities][]=" + c).mkString("&")
        } else {
          filters.departments.getOrElse(Nil).map(d => "hydro_entities_search[departments][]=" + d).mkString("&")
        }

        val url = s"https://hydro.eaufrance.fr/rechercher/ajax/entites-hydrometriques?" + codes
        JobLogUtil.log(jobExecutionId, JobState.INFO,
          "Call hydroportail to get stations from " + filters.stationsMode.get + " : "
            + url, "")

        // A failed call returns no codes, so the job then processes no station and ends without
        // importing anything.
        Await.result(WSUtil.simpleGetWithReads(url, readsCodesHydroportail), 5.minutes) match {
          case Left(list) =>
            JobLogUtil.log(jobExecutionId, JobState.INFO,
              list.length + " stations found from hydroportail", "")
            list
          case Right(e) =>
            JobLogUtil.log(jobExecutionId, JobState.ERROR,
              "Error while getting stations codes from Hydroportail : " + e.getMessage, "")
            logUtil.printError(e)
            Nil
        }
    }
  }
}
