/*
 * Runs the job that imports precipitation data for the stations listed in the job's filters.
 * execute checks the routing key and passes the message to executeImport. executeImport validates
 * the job parameters and builds the filters. For each station entry it finds or creates a
 * pluviometer, fetches radar measures over authenticated HTTP and imports them. It then fetches
 * and imports the AROME, ARPEGE, ECMWF and ECMWF seed forecast series when the filters enable
 * them. Every step is logged through JobLogUtil under the job execution id and the station code.
 */
package rendalix

import api.Model
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.daeau.pluviometry.domain.PluviometerWithLinks
import fr.aquasys.daeau.pluviometry.itf.PluviometerDao
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil, StationTypeUtil}
import quavoTro.itf.{QuavoTroDao, PredImportDao}
import quavoTro.model.ImportOptions
import javax.inject.Inject
import org.joda.time.{DateTime, Hours}
import play.api.db.Database
import play.api.libs.json.{JsError, JsValue}
import play.api.libs.ws.WSClient
import util.WSUtil

/**
 * All collaborators are injected as implicit parameters. Several parameter names match their type
 * names, so inside the class a call such as JobLogUtil.log goes to the injected instance.
 */
class MF_RadarController @Inject()(implicit LogUtil: LogUtil, JobLogUtil: JobLogUtil,
                                   pluviometerDao: PluviometerDao, QuavoTroDao: QuavoTroDao,
                                   PredImportDao: PredImportDao,
                                   database: Database, WSClient: WSClient) extends Model {

  /**
   * Returns the integration topic key. execute then narrows it to the single job key it acts on.
   */
  override def getRoutingKey(): String = INTEGRATION_MF_RADAR_TOPIC

  /**
   * Logs the exception message as an ERROR entry on the job execution, with no station code
   * attached.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  /**
   * Only INTEGRATION_MF_RADAR_JOB starts an import, and its returned station ids are discarded.
   * Any other key is only logged at info level.
   */
  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case INTEGRATION_MF_RADAR_JOB =>
        executeImport(message)
      case _: String =>
        LogUtil.info("Bad routing key in MFController => " + routingKey)
    }
  }

  /**
   * Returns the id of each processed station in filter order. Returns Nil when the message does
   * not validate as JobParameters, in which case nothing is fetched or logged to the job.
   */
  def executeImport(message: JsValue): Seq[Int] = {

    message.validate[JobParameters].fold(
      error => {
        print(error)
        LogUtil.error("Error validate Json to execute MF obs integration :\n" + JsError.toJson(error).toString())
        Nil
      },
      jobParameters => {
        val jobExecutionId = jobParameters.jobExecutionId
        // Option.get throws NoSuchElementException when the parameters carry no user, before any
        // station is touched.
        val user = jobParameters.user.get
        val filters = JobUtil.getFilters(jobParameters, jobExecutionId, JobLogUtil, new MF_RadarFilter(), false)
        filters.stations.map {
          // Each station entry must hold exactly three strings: coordinates, name and city code.
          // Any other shape throws a MatchError and ends the map.
          case Seq(coords, name, cityCode) =>
            // The station code is derived from the coordinates, so coords "2.35_48.85" gives
            // "MF_2.35_48.85". The same coordinates therefore always resolve to the same existing
            // station.
            val code = "MF_" + coords
            val station = pluviometerDao.get(code) match {
              case None =>
                // The coordinates must split on '_' into exactly two numbers. Three parts throw a
                // MatchError, and a non-numeric part throws a NumberFormatException.
                val List(x, y) = coords.split('_').toList.map(_.toDouble)
                // A blank or whitespace-only city code is stored as None rather than as a town
                // code.
                val newStation = new PluviometerWithLinks(
                  None,
                  Some(name),
                  Some(new DateTime()),
                  x = Some(x),
                  y = Some(y),
                  typeId = Some(16),
                  townCode = Some(cityCode).filter(_.trim.nonEmpty),
                  code = Some(code),
                  jobExecutionId = Some(jobExecutionId.toInt)
                )
                pluviometerDao.create(newStation)
                JobLogUtil.log(jobExecutionId, JobState.INFO, "new station created : " + code, code)
                // The station is read back after creation to obtain its generated id. The .get
                // assumes that create persisted a row under this code.
                pluviometerDao.get(code).get
              case Some(station) => station
            }
            JobLogUtil.log(jobExecutionId, JobState.INFO, "fetch measures for coords : " + coords, code)
            // When the filters give no grouping, the request falls back to "daily".
            val url = "https://forecast-data.example/data/climaticPrevi/mf/radar/measures?coords=" + coords + "&group=" + filters.group.getOrElse("daily")
            // None means the call or its parsing failed. The failure is logged and processing
            // moves on to the optional forecast sources for the same station.
            WSUtil.getWithAuth[Seq[MFMeasure]](url) match {
              case None =>
                JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during aqua6bo call " + url, code)
              case Some(measures) =>
                // A fetch that returns no measures is logged as NOTHING_TO_DO, and no import is
                // attempted.
                JobLogUtil.log(jobExecutionId, if (measures.nonEmpty) JobState.INFO else JobState.NOTHING_TO_DO, measures.length + " measures fetched" + (if (measures.nonEmpty) ". Begin import" else ""), code)

                if (measures.nonEmpty) {
                  val res = QuavoTroDao.importPluviometry(
                    station.id.toString, code, user, jobExecutionId, measures.map(_.toGenericData(1)), Some(ImportOptions(importMode = filters.importMode))
                  )
                  // The entry is marked SUCCESS only when at least one measure was written. A
                  // count of zero is logged as NOTHING_TO_DO.
                  JobLogUtil.log(jobExecutionId, if (res > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO, res + " measures imported.", code)
                }
            }
            // contains(true) skips this block both when the flag is absent and when it is false.
            if (filters.addAROMEdata.contains(true)) {
              JobLogUtil.log(jobExecutionId, JobState.INFO, "fetch AROME measures for coords : " + coords, code)
              val url2 = "https://forecast-data.example/data/climaticPrevi/mf/arome/measures?coords=" + coords
              WSUtil.getWithAuth[Seq[MF_PredMeasure]](url2) match {
                case None =>
                  JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during aqua6bo call " + url2, code)
                case Some(measures) =>
                  JobLogUtil.log(jobExecutionId, if (measures.nonEmpty) JobState.INFO else JobState.NOTHING_TO_DO, measures.length + " AROME measures fetched" + (if (measures.nonEmpty) ". Begin import" else ""), code)
                  if (measures.nonEmpty) {
                    val latest = measures.maxBy(_.date.getMillis)
                    // The horizon is the whole number of hours from the first measure's simulation
                    // date to the latest forecast date. For example, a run at 00:00 whose last
                    // value is dated two days later gives 48.
                    val sourceHorizon = Hours.hoursBetween(measures.head.simulationDate.toLocalDateTime, latest.date.toLocalDateTime).getHours
                    val res = PredImportDao.importMeasures(
                      station.id, "Météo France Données AROME", StationTypeUtil.PLUVIOMETRY, filters.importMode.getOrElse(""),
                      measures.map(_.toPred(station.id, "Météo France Données AROME", jobExecutionId, user, sourceHorizon))
                    )
                    JobLogUtil.log(jobExecutionId, if (res > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO, res + " AROME measures imported.", code)
                  }
              }
            }
            // Follows the same fetch, horizon and import sequence as AROME, against the ARPEGE
            // endpoint and under the ARPEGE source label.
            if (filters.addARPEGEdata.contains(true)) {
              JobLogUtil.log(jobExecutionId, JobState.INFO, "fetch ARPEGE measures for coords : " + coords, code)
              val url3 = "https://forecast-data.example/data/climaticPrevi/mf/arpege/measures?coords=" + coords
              WSUtil.getWithAuth[Seq[MF_PredMeasure]](url3) match {
                case None =>
                  JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during aqua6bo call " + url3, code)
                case Some(measures) =>
                  JobLogUtil.log(jobExecutionId, if (measures.nonEmpty) JobState.INFO else JobState.NOTHING_TO_DO, measures.length + " ARPEGE measures fetched" + (if (measures.nonEmpty) ". Begin import" else ""), code)
                  if (measures.nonEmpty) {
                    val latest = measures.maxBy(_.date.getMillis)
                    val sourceHorizon = Hours.hoursBetween(measures.head.simulationDate.toLocalDateTime, latest.date.toLocalDateTime).getHours
                    val res = PredImportDao.importMeasures(
                      station.id, "Météo France Données ARPEGE", StationTypeUtil.PLUVIOMETRY, filters.importMode.getOrElse(""),
                      measures.map(_.toPred(station.id, "Météo France Données ARPEGE", jobExecutionId, user, sourceHorizon))
                    )
                    JobLogUtil.log(jobExecutionId, if (res > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO, res + " ARPEGE measures imported.", code)
                  }
              }
            }
            if (filters.addECMWFdata.contains(true)) {
              JobLogUtil.log(jobExecutionId, JobState.INFO, "fetch ECMWF measures for coords : " + coords, code)
              val url3 = "https://forecast-data.example/data/climaticPrevi/ecmwf/measures?coords=" + coords
              WSUtil.getWithAuth[Seq[MF_PredMeasure]](url3) match {
                case None =>
                  JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during aqua6bo call " + url3, code)
                case Some(measures) =>
                  JobLogUtil.log(jobExecutionId, if (measures.nonEmpty) JobState.INFO else JobState.NOTHING_TO_DO, measures.length + " ECMWF measures fetched" + (if (measures.nonEmpty) ". Begin import" else ""), code)
                  if (measures.nonEmpty) {
                    // values are cumulative per simulation: turn them into per-step values
                    val correctedMeasures = measures.groupBy(_.simulationDate.toString("dd/MM/YYYY HH:mm:ss")).values.toList.flatMap { (list: Seq[MF_PredMeasure]) =>
                      // The fold subtracts the previous cumulative total from each value in date
                      // order, starting from 0. For example, cumulative values 2, 5, 5, 9 become
                      // 2, 3, 0, 4.
                      list.sortBy(_.date.getMillis).foldLeft((List.empty[MF_PredMeasure], 0.0)){
                        case ((built, previousCumul), measure) =>
                          (built :+ measure.copy(value = measure.value - previousCumul), measure.value)
                      }._1
                    }
                    // The latest date and the simulation date used for the horizon are taken after
                    // flattening, so they span all runs together.
                    val latest = correctedMeasures.maxBy(_.date.getMillis)
                    val sourceHorizon = Hours.hoursBetween(correctedMeasures.head.simulationDate.toLocalDateTime, latest.date.toLocalDateTime).getHours
                    val res = PredImportDao.importMeasures(
                      station.id, "Données ECMWF", StationTypeUtil.PLUVIOMETRY, filters.importMode.getOrElse(""),
                      correctedMeasures.map(_.toPred(station.id, "Données ECMWF", jobExecutionId, user, sourceHorizon))
                    )
                    JobLogUtil.log(jobExecutionId, if (res > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO, res + " ECMWF measures imported.", code)
                  }
              }
            }

            if (filters.addECMWFSeedsdata.contains(true)) {
              JobLogUtil.log(jobExecutionId, JobState.INFO, "fetch ECMWF Seeds measures for coords : " + coords, code)
              val url3 = "https://forecast-data.example/data/climaticPrevi/ecmwfSeeds/measures?coords=" + coords
              WSUtil.getWithAuth[Seq[ECMWF_SeedMeasure]](url3) match {
                case None =>
                  JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during aqua6bo call " + url3, code)
                case Some(measures) =>
                  JobLogUtil.log(jobExecutionId, if (measures.nonEmpty) JobState.INFO else JobState.NOTHING_TO_DO, measures.length + " ECMWF Seeds measures fetched" + (if (measures.nonEmpty) ". Begin import" else ""), code)
                  if (measures.nonEmpty) {
                    // values are cumulative per simulation and seed: turn them into per-step values
                    val correctedMeasures = measures.groupBy(m => m.simulationDate.toString("dd/MM/YYYY HH:mm:ss") + "--" + m.seed.toInt.toString).values.toList.flatMap { (list: Seq[ECMWF_SeedMeasure]) =>
                      // Applies the same running difference as for ECMWF, so a seed's cumulative
                      // values 1, 4, 4 become 1, 3, 0.
                      list.sortBy(_.date.getMillis).foldLeft((List.empty[ECMWF_SeedMeasure], 0.0)){
                        case ((built, previousCumul), measure) =>
                          (built :+ measure.copy(value = measure.value - previousCumul), measure.value)
                      }._1
                    }
                    val latest = correctedMeasures.maxBy(_.date.getMillis)
                    val sourceHorizon = Hours.hoursBetween(correctedMeasures.head.simulationDate.toLocalDateTime, latest.date.toLocalDateTime).getHours
                    val res = PredImportDao.importMeasures(
                      station.id, "Données ECMWF Seeds", StationTypeUtil.PLUVIOMETRY, filters.importMode.getOrElse(""),
                      correctedMeasures.map(_.toPred(station.id, "Données ECMWF Seeds", jobExecutionId, user, sourceHorizon))
                    )
                    JobLogUtil.log(jobExecutionId, if (res > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO, res + " ECMWF Seeds measures imported.", code)
                  }
              }
            }
            // The station id is returned for every matched entry, whether or not any fetch or
            // import succeeded.
            station.id
        }
      }
    )
  }
}
