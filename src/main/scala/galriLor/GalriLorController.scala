/*
 * Runs a weather-measure import job when a broker message arrives: it reads the job parameters and
 * filters, fetches weather measures over HTTP, and stores them per station. In "Fichiers" mode a
 * single observation or history call covers all points, and the results are matched to stations by
 * point id. In "JSON" mode each station is fetched and imported on its own. Observation and
 * history data become GenericData saved as pluviometry chronics through quavoTroDao, while
 * forecast data become CalculatedMeasure rows saved through CalculatedMeasureDao. The implicit
 * jobExecutionId set in execute is threaded through every import and fetch method so that all log
 * entries land on the same job.
 */
package galriLor

import api.Model
import fr.aquasys.daeau.iaeau.dao.CalculatedMeasureDao
import fr.aquasys.daeau.iaeau.model.CalculatedMeasure
import fr.aquasys.daeau.job.model.{GenericData, JobParameters, JobState}
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.{JobLogUtil, JobUtil, StationTypeUtil}
import fr.aquasys.utils.DateUtil.setMaxDay
import quavoTro.itf.QuavoTroDao
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.libs.json.JsValue
import play.api.libs.ws.WSClient
import util.WSUtil

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt
import scala.util.{Failure, Success, Try}

/**
 * The whole constructor list is implicit, so these injected instances are also available as
 * implicits inside the class; within it the capitalised names refer to the instances, not to
 * companion objects.
 */
class GalriLorController @Inject() (implicit LogUtil: LogUtil, JobLogUtil: JobLogUtil,
                                           quavoTroDao: QuavoTroDao,
                                           CalculatedMeasureDao: CalculatedMeasureDao, ws: WSClient) extends Model {

  override def getRoutingKey(): String =
    IntegrationEngineRouting.WEATHER_MEASURE_TOPIC

  /**
   * Records only the exception message as an ERROR entry, with an empty station code.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit =
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")

  /**
   * Only INTEGRATION_WEATHER_MEASURES starts a job; any other key is written to the application
   * log and produces no job log entry.
   */
  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_WEATHER_MEASURES =>
        execute(message)
      case key: String =>
        LogUtil.info(s"Bad routing key => $key")
    }
  }

  /**
   * Allow to execute the job after receiving the rabbit message
   * @param message As JSON, contains the job parameters
   */
  def execute(message: JsValue): Unit = {
    // If the JSON cannot be read as JobParameters, ErrorUtil.jsonError is called with 400 and no
    // import runs.
    message.validate[JobParameters].fold(
      _ => ErrorUtil.jsonError("Can't read job parameters input for weather measures job" , 400),
      jobParameters => {
        // Declared implicit so it reaches importFiles, importWMPoint and the fetch methods without
        // being passed by hand.
        implicit val jobExecutionId: Long = jobParameters.jobExecutionId
        val filters = JobUtil.getFilters[GalriLorFilter](jobParameters, jobExecutionId, JobLogUtil, GalriLorFilter())

        // Only "Fichiers" and "JSON" are matched, so any other apiMode throws a MatchError out of
        // execute.
        filters.apiMode match {
          case "Fichiers" => importFiles(filters, jobParameters)
          // Each station makes its own HTTP calls, and importWMPoint catches its own failures, so
          // one failing station does not stop the loop.
          case "JSON" => filters.stations.foreach { pluvio =>
            importWMPoint(pluvio, filters, jobParameters)
          }
        }
      }
    )
  }

  /**
   * Handles obs or histo data only, never forecasts. An absent importMode counts as 1 (obs), and
   * any other value takes the histo branch, which needs both dates. Fetch errors are not caught
   * here, so they propagate out of the job.
   */
  def importFiles(filters: GalriLorFilter, jobParameters: JobParameters)(implicit jobExecutionId: Long): Unit = {
    // Fetch Obs Measures
    val allObsMeasures = if(filters.importMode.getOrElse(1) == 1) {
      // A missing or non-positive obsDays yields an empty sequence, and then nothing is stored.
      if(filters.obsDays.exists(o => o > 0)) getObs(filters, None) else Seq.empty[WMJson]
    } else {
      if(filters.startDate.isDefined && filters.endDate.isDefined) getHisto(filters, None) else Seq.empty[WMJson]
    }

    // Groups on the Option point id. For example, if measures come back for points 12 and 40 and
    // only one station has idWM 12, just point 12's group is stored. Groups with no id or an
    // unmatched id are skipped without a log entry.
    allObsMeasures.groupBy(_.pointId).foreach { case(pointId, results) =>
      // find takes the first matching station, so if two stations share an idWM only the first one
      // receives the data.
      filters.stations.find(station => pointId.exists(id => station.idWM.contains(id))).foreach { station =>
        // The user falls back to "ADMIN". A positive count is logged as SUCCESS, and zero as
        // NOTHING_TO_DO.
        val res = quavoTroDao.importPluviometryChronic(station.id.toString, station.code, jobParameters.user.getOrElse("ADMIN"),
          jobExecutionId, toGenericData(filters, results))
        if(res > 0) {
          JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"$res obs measures saved.", station.code)
        } else {
          JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "Nothing new to import", station.code)
        }
      }
    }
  }

  /**
   * Import all measures for one station
   * @param pluvio The station
   * @param filters The job's filters
   */
  def importWMPoint(pluvio: WMStation, filters: GalriLorFilter, jobParameters: JobParameters)(implicit jobExecutionId: Long): Unit = {
    // Stations without an idWM are logged as ERROR and skipped before any HTTP call.
    if(pluvio.idWM.isEmpty) {
      JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Can't get Weather Measures id for station ${pluvio.code}", pluvio.code)
      return
    }

    // Obs data are saved before forecasts are fetched, so a later failure leaves the earlier save
    // in place. Any exception is logged against this station instead of ending the job.
    Try {
      val pointId = pluvio.idWM.get
      JobLogUtil.log(jobExecutionId, JobState.INFO, s"Start import for point id $pointId", pluvio.code)

      // Mode 1 (also the default) imports obs and then forecasts, and mode 2 imports history. Any
      // other value matches neither block and does nothing.
      if(filters.importMode.getOrElse(1) == 1) { // OBS & PREV
        // Save the obs data
        if(filters.obsDays.exists(o => o > 0)) {
          val obsMeasures = toGenericData(filters, getObs(filters, Some(pointId.toString)))
          val res = quavoTroDao.importPluviometryChronic(pluvio.id.toString, pluvio.code, jobParameters.user.getOrElse("ADMIN"),
            jobExecutionId, obsMeasures)
          if(res > 0) {
            JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"$res obs measures saved.", pluvio.code)
          } else {
            JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "Nothing new to import", pluvio.code)
          }
        }

        // Save the prev data
        if(filters.prevDays.exists(o => o > 0)) {
          // Forecasts go to CalculatedMeasureDao instead of the chronic import used for obs and
          // history.
          val prevMeasures = toCalculatedMeasure(filters, getPrev(filters, pointId.toString), pluvio.id)
          val res = CalculatedMeasureDao.setMeasures(pluvio.id, -1, StationTypeUtil.PLUVIOMETRY, prevMeasures)
          if(res > 0) {
            JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"$res prev measures saved.", pluvio.code)
          } else {
            JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "Nothing new to import", pluvio.code)
          }
        }
      }

      if(filters.importMode.getOrElse(1) == 2) { // HISTO
        // Save the histo data
        if(filters.startDate.isDefined && filters.endDate.isDefined) {
          // Compares the setMaxDay bound of endDate, the same bound getHisto sends, with the
          // current instant. The thrown exception is caught by the surrounding Try and logged for
          // this station.
          if(setMaxDay(filters.endDate.get).getMillis > new DateTime().getMillis) {
            throw new Exception("End date can't be superior than today")
          }
          val obsMeasures = toGenericData(filters, getHisto(filters, Some(pointId.toString)))
          val res = quavoTroDao.importPluviometryChronic(pluvio.id.toString, pluvio.code, jobParameters.user.getOrElse("ADMIN"),
            jobExecutionId, obsMeasures)
          if(res > 0) {
            JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"$res obs measures saved.", pluvio.code)
          } else {
            JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "Nothing new to import", pluvio.code)
          }
        }
      }

    } match {
      case Success(_) =>
      case Failure(err) =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error during import : ${err.getMessage}", pluvio.code)
        LogUtil.printError(err)
    }
  }

  /**
   * Get historical data from the /obs route, between the filter's start and end dates
   * @param filter The job's filters
   * @param pointId The station's id
   */
  def getHisto(filter: GalriLorFilter, pointId: Option[String])(implicit jobExecutionId: Long): Seq[WMJson] = {
    // Both .get calls rely on the callers' isDefined checks. The start is moved to 00:00 of its
    // day, so a 14:00 start still covers the whole day.
    val start = filter.startDate.get.withTimeAtStartOfDay().getMillis
    val end = setMaxDay(filter.endDate.get).getMillis
    // With no pointId the parameter is left out entirely, which is how importFiles makes one call
    // for all stations.
    val point = pointId.map(p => s"&pointId=$p").getOrElse("")
    // The base URL comes from the AQUA6BO_URL environment variable, falling back to the default
    // host.
    val url = s"${sys.env.getOrElse("AQUA6BO_URL", "https://weather-api.example")}/data/galriLor/obs?startDate=$start&" +
      s"endDate=$end&dailyProduct=${filter.dailyObsProduct}&hourlyProduct=${filter.hourlyObsProduct}&apiMode=${filter.apiMode}$point"

    // This blocks for up to five minutes. A timeout is thrown by Await.result itself and skips the
    // Failure branch below. A failed request logs three ERROR entries and is rethrown so the
    // caller's Try or the job records it.
    Await.result(WSUtil.simpleGetWithAuthTry[Seq[WMJson]](url, WMJson.readSeq), 5.minutes) match {
      case Failure(err) =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "error during Obs call", pointId.getOrElse(""))
        JobLogUtil.log(jobExecutionId, JobState.ERROR, err.getMessage, pointId.getOrElse(""))
        JobLogUtil.log(jobExecutionId, JobState.ERROR, s"failed url : $url", pointId.getOrElse(""))
        LogUtil.printError(err)
        throw err
      case Success(res) =>
        JobLogUtil.log(jobExecutionId, JobState.INFO, s"Obs call succeed : ${res.size} measures fetched", pointId.getOrElse(""))
        res
    }
  }

  /**
   * Get data from the /obs route
   * @param filter The job's filters
   * @param pointId The station's id
   */
  def getObs(filter: GalriLorFilter, pointId: Option[String])(implicit jobExecutionId: Long): Seq[WMJson] = {
    // obsDays.get is reached only after callers check that it is positive. The window is now minus
    // obsDays days up to now, so obsDays 3 asks for the last 72 hours.
    val start = new DateTime().minusDays(filter.obsDays.get).getMillis
    val point = pointId.map(p => s"&pointId=$p").getOrElse("")
    val url = s"${sys.env.getOrElse("AQUA6BO_URL", "https://weather-api.example")}/data/galriLor/obs?startDate=$start&" +
      s"endDate=${new DateTime().getMillis}&dailyProduct=${filter.dailyObsProduct}&hourlyProduct=${filter.hourlyObsProduct}&apiMode=${filter.apiMode}$point"

    Await.result(WSUtil.simpleGetWithAuthTry[Seq[WMJson]](url, WMJson.readSeq), 5.minutes) match {
      case Failure(err) =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "error during Obs call", pointId.getOrElse(""))
        JobLogUtil.log(jobExecutionId, JobState.ERROR, err.getMessage, pointId.getOrElse(""))
        JobLogUtil.log(jobExecutionId, JobState.ERROR, s"failed url : $url", pointId.getOrElse(""))
        LogUtil.printError(err)
        throw err
      case Success(res) =>
        JobLogUtil.log(jobExecutionId, JobState.INFO, s"Obs call succeed : ${res.size} measures fetched", pointId.getOrElse(""))
        res
    }
  }

  /**
   * Get data from the /prev route
   * @param filter The job's filters
   * @param pointId The station's id
   */
  def getPrev(filter: GalriLorFilter, pointId: String)(implicit jobExecutionId: Long): Seq[WMJson] = {
    // Forecasts are requested by day offsets rather than timestamps, from day 0 to prevDays
    // (defaulting to 9). A pointId is always required here.
    val url = s"${sys.env.getOrElse("AQUA6BO_URL", "https://weather-api.example")}/data/galriLor/prev?pointId=$pointId&" +
      s"startDay=0&endDay=${filter.prevDays.getOrElse(9)}&dailyProduct=${filter.dailyPrevProduct}&hourlyProduct=${filter.hourlyPrevProduct}&apiMode=${filter.apiMode}"

    Await.result(WSUtil.simpleGetWithAuthTry[Seq[WMJson]](url, WMJson.readSeq), 5.minutes) match {
      case Failure(err) =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "error during Prev call", pointId)
        JobLogUtil.log(jobExecutionId, JobState.ERROR, err.getMessage, pointId)
        JobLogUtil.log(jobExecutionId, JobState.ERROR, s"failed url : $url", pointId)
        LogUtil.printError(err)
        throw err
      case Success(res) =>
        JobLogUtil.log(jobExecutionId, JobState.INFO, s"Prev call succeed : ${res.size} measures fetched", pointId)
        res
    }
  }

  /**
   * Convert WMJson to List[GenericData] for obs/histo
   * @param filter The job's filters
   * @param data The WMJson to convert
   */
  def toGenericData(filter: GalriLorFilter, data: Seq[WMJson]): Seq[GenericData] = {
    // Each record yields one row per filter field that holds a data-type id, in a fixed order, and
    // unset fields are skipped. For example, with rain and temperature set, 24 records give 48
    // rows.
    data.flatMap( d => Seq(
      filter.rain.map(id => genericData(d.date, d.rain, id)),
      filter.radiation.map(id => genericData(d.date, d.radiation, id)),
      filter.temperature.map(id => genericData(d.date, d.temperature, id)),
      filter.humidity.map(id => genericData(d.date, d.humidity, id)),
      filter.forecastId.map(id => genericData(d.date, d.forecastId, id)),
      filter.ETP.map(id => genericData(d.date, d.ETP, id))
    ).flatten)
  }

  /**
   * Both dates are set to the measure time, and the value is always Some.
   */
  def genericData(d: DateTime, value: Double, dataType: Int): GenericData = GenericData(d, d, Some(value), dataType)

  /**
   * Convert WMJson to List[CalculatedMeasure] for prev
   * @param filter The job's filters
   * @param data The WMJson to convert
   * @param idStation The station's id
   */
  def toCalculatedMeasure(filter: GalriLorFilter, data: Seq[WMJson], idStation: Int): Seq[CalculatedMeasure] = {
    // Same field-to-type mapping as toGenericData, with every row also tagged with the station id.
    data.flatMap( d => Seq(
      filter.rain.map(id => calculatedMeasure(d.date, d.rain, id, idStation)),
      filter.radiation.map(id => calculatedMeasure(d.date, d.radiation, id, idStation)),
      filter.temperature.map(id => calculatedMeasure(d.date, d.temperature, id, idStation)),
      filter.humidity.map(id => calculatedMeasure(d.date, d.humidity, id, idStation)),
      filter.forecastId.map(id => calculatedMeasure(d.date, d.forecastId, id, idStation)),
      filter.ETP.map(id => calculatedMeasure(d.date, d.ETP, id, idStation))
    ).flatten)
  }

  /**
   * Argument order is station id, data type, date, value.
   */
  def calculatedMeasure(d: DateTime, value: Double, dataType: Int, idStation: Int): CalculatedMeasure =
    fr.aquasys.daeau.iaeau.model.CalculatedMeasure(idStation, dataType, d, Some(value))
}
