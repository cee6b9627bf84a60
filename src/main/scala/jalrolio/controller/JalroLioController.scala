/*
 * Runs integration jobs for tide-gauge stations that arrive as messages on two routing keys. Each
 * message is parsed into job parameters and a filter of options. For each station code, the main
 * route syncs the local station record from the remote source. It then imports the enabled measure
 * types, daily tide summaries and optionally events, logging progress against the job execution
 * id. Date ranges of a month or more are split into monthly chunks before the remote calls. The
 * oceanogram route instead fetches one dataset per code and imports surge, sea height and tide
 * coefficients from it.
 */
package jalrolio.controller

import java.io.PrintWriter
import java.io.StringWriter

import api.Model
import org.joda.time.{DateTime, Months, Period}
import org.joda.time.format.DateTimeFormat
import javax.inject.{Inject, Singleton}

import constant.ImportMode
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.daeau.ixtedor.itf.IxtedorEventDao
import fr.aquasys.daeau.job.model.{GenericData, JobParameters, JobState}
import fr.aquasys.daeau.station.links.pointprel.PointPrelDao
import fr.aquasys.utils.{JobLogUtil, JobUtil, StationTypeUtil}
import quavoTro.anorms.AnormHydroChronicImportDao
import quavoTro.model.ImportOptions
import ixtedor.dao.IxtedorStationDao
import ixtedor.model.IxtedorStation
import play.api.libs.json.{JsError, JsValue}
import play.api.libs.ws.WSClient
import jalrolio.constant.JalroLioConstants
import jalrolio.dao.StationsHydroMaree
import jalrolio.dao.http.Aqua6boJalroLioDao
import jalrolio.model.HydroMaree
import util.DateUtil

/**
 * One shared instance serves both routing keys; the remote DAO, station, event and measure DAOs
 * and the job logger arrive by injection and are used by every job.
 */
@Singleton
class JalroLioController @Inject()(implicit ws: WSClient, LogUtil: LogUtil,
                                    aqua6boJalroLioDao: Aqua6boJalroLioDao, ixtedorStationDao: IxtedorStationDao,
                                    AnormHydroChronicImportDao: AnormHydroChronicImportDao, ixtedorEventDao: IxtedorEventDao,
                                    stationsHydroMaree: StationsHydroMaree, PointPrelDao: PointPrelDao,
                                    JobLogUtil: JobLogUtil
                                   ) extends Model {
  override def getRoutingKey(): String = INTEGRATION_JALROLIO

  /**
   * Dispatches on the key of the incoming message: the main key runs the station integration, the
   * oceanogram key runs the oceanogram import, and any other key is only logged, with no job log
   * entry.
   */
  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case key if key == INTEGRATION_JALROLIO => {
        integration(message)
      }
      case key if key == INTEGRATION_OCEANOGRAM => {
        OcenagramIntegration(message)
      }
      case other: String => {
        LogUtil.info("Bad routing key => " + other)

      }
    }
  }
  /**
   * Records the failure under the job execution id with an empty station code, so it is not tied
   * to any station.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  /**
   * Invalid JSON is only written to the application log, because no job execution id can be read
   * from it.
   */
  private def integration(message: JsValue): Unit = {
    message.validate[JobParameters].fold(
      valid = { parameters =>
        // Implicit so every helper below receives the job id without passing it by hand.
        implicit val jobExecutionId: Long = parameters.jobExecutionId
        try {
          // The filter is read from the job parameters, with an empty TiteGaugeFilter as fallback;
          // its Option fields decide which steps run.
          val filter: TiteGaugeFilter = JobUtil.getFilters[TiteGaugeFilter](parameters, jobExecutionId, JobLogUtil, TiteGaugeFilter(), false)
          val stationInte: Option[Boolean] = filter.stationIntegration
          val importMode: Option[String] = filter.importMode

          // A single try covers the whole loop, so an exception on one code stops every later code
          // of the same message.
          parameters.parameters match {
            case Some(codes) =>
              codes.foreach { code =>
                // Checked before each code, so an abort request takes effect between stations, not
                // in the middle of one.
                JobLogUtil.checkExecutionAbort(jobExecutionId)
                JobLogUtil.log(jobExecutionId, JobState.INFO, "Start integration for station with code : " + code, code)

                // Station sync runs only when stationIntegration is explicitly true; when it is
                // absent, an existing local station is used as is. Measures are imported only for
                // a station that is found and when importMode is set to something other than
                // NOTHING.
                stationIntegration(stationInte.isDefined && stationInte.get, code, parameters.user) match {
                  case Some(station) =>
                    if (importMode.isDefined && importMode.get != ImportMode.NOTHING) {
                      measureIntegration(importMode, station, parameters.user.getOrElse("ADMIN"), filter)
                    }
                  case None =>
                    JobLogUtil.log(jobExecutionId, JobState.WARNING, "Station not found", code)
                }

                // Events run even when the station was not found above; eventsIntegration itself
                // checks for the local station and does nothing without it.
                if (filter.withEvents.contains(true)) {
                  eventsIntegration(stationInte.isDefined && stationInte.get, code, parameters.user)
                }
                JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "End integration for station with code : " + code, code)
              }
            case None => JobLogUtil.log(jobExecutionId, JobState.WARNING, "Parameters is not present", "")
          }
        } catch {
          case e: Exception =>
            e.printStackTrace()
            val sw = new StringWriter
            val pw = new PrintWriter(sw)
            e.printStackTrace(pw)
            LogUtil.error("Error : " + e.getClass.getName + " : " + e.getMessage + " \n " + sw.toString)
            // The stack trace goes to the application log, while the job log keeps only the
            // message.
            JobLogUtil.log(parameters.jobExecutionId, JobState.ERROR, e.getMessage, "")
        }
      },
      invalid = { error =>
        LogUtil.error("Fail to parse json :\n" + JsError.toJson(error).toString())
      })
  }

  /**
   * With the local station present and si true, it is overwritten with the remote data (typed 4,
   * stamped now and with this job). The local record read before the update is returned. If the
   * remote lookup fails in that case, None is returned and measures are skipped. Without a local
   * station, the remote one is inserted and then re-read by code, so the result carries its new
   * id. It is None when neither side has the code.
   */
  def stationIntegration(si: Boolean = true, code: String, user: Option[String])(implicit jobExecutionId: Long): Option[IxtedorStation] = {
    ixtedorStationDao.get(code) match {
      case Some(station) =>
        if (si) {
          aqua6boJalroLioDao.getStation(code) match {
            case Some(s) =>
              ixtedorStationDao.update(
                station.id.toInt,
                s.copy(
                  updateDate = Some(DateTime.now()),
                  jobExecutionId = Some(jobExecutionId),
                  typeStation = Some(4)
                ).toBHStation(), user, jobExecutionId)
              // The returned value is the record read before the update, not the updated one.
              Some(station)
            case None =>
              None
          }
        }
        else
          Some(station)
      case None =>
        aqua6boJalroLioDao.getStation(code) match {
          case Some(station) =>
            ixtedorStationDao.insert(
              station.copy(
                updateDate = Some(DateTime.now()),
                jobExecutionId = Some(jobExecutionId),
                typeStation = Some(4)
              ).toBHStation(), user, jobExecutionId)
            ixtedorStationDao.get(code)
          case None =>
            None
        }
    }
  }

  /**
   * Returns true when the station exists locally, after adding each remote event of the code as a
   * technical event. It returns false without any remote call otherwise.
   */
  def eventsIntegration(si: Boolean = true, code: String, user: Option[String])(implicit jobExecutionId: Long): Boolean = {
    ixtedorStationDao.get(code) match {
      case Some(_) =>
        aqua6boJalroLioDao.getStationEvents(code)
          .map(ixtedorEventDao.addTechnicalEvent)
        true
      case None => false
    }
  }

  /**
   * Each block below runs only when its flag is Some(true). Every block except height and tide
   * reads its data type from the matching ...Dt field, and that field must be set when the flag is
   * on. Otherwise .get throws, and the catch in integration stops the message.
   */
  def measureIntegration(dataIntegration: Option[String], station: IxtedorStation, user: String, filter: TiteGaugeFilter)(implicit jobExecutionId: Long): Unit = {
    val importOptions = Some(new ImportOptions(importMode = dataIntegration))

    JobLogUtil.log(jobExecutionId, JobState.INFO, "Start measure integration", station.stationCode.get)

    if (filter.height.contains(true)) {
      // Height resumes from the last stored date of type 4, or from the 1940 start date on a first
      // run, up to now.
      val lastadate1 = AnormHydroChronicImportDao.getLastDateConnect(station.id.toInt, 4)
      if (lastadate1.isDefined) {
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Last Date in bdd " + lastadate1.get + " for type 4", station.stationCode.get)
      }
      getMeasures(station, lastadate1.getOrElse(DateUtil.BEGIN_DATE_1940), DateTime.now(), user, importOptions, 4, JalroLioConstants.RAW_HIGHT_FREQUENCE, filter)
    }

    if (filter.forecastTide.contains(true)) {
      val lastadate2 = AnormHydroChronicImportDao.getLastDateConnect(station.id.toInt, filter.forecastTideDt.get)
      if (lastadate2.isDefined) {
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Last Date in bdd " + lastadate2.get + " for type " + filter.forecastTideDt.get, station.stationCode.get)
      }
      // Stored forecasts from now to one month ahead at the default point (point 0 when none is
      // configured) are deleted first, so the fresh forecast replaces them rather than mixing with
      // older values.
      AnormHydroChronicImportDao.deleteMeasures(station.id.toInt, filter.forecastTideDt.get, PointPrelDao.getDefaultPoint(StationTypeUtil.IXTEDOR, station.id.toInt, filter.forecastTideDt.get).map(_.point).getOrElse(0), DateTime.now(), DateTime.now().plusMonths(1))
      // The start is the earlier of the last stored date and now. A last date in the future, e.g.
      // now plus 20 days from a previous forecast, therefore restarts at now. With nothing stored,
      // the start is one month back.
      getSimplyMeasures(station, Seq(lastadate2.getOrElse(DateTime.now().minusMonths(1)), DateTime.now()).minBy(_.getMillis), DateTime.now().plusMonths(1), user, importOptions, filter.forecastTideDt.get, JalroLioConstants.TIDAL_PREDICTION, filter)
    }

    if (filter.surcharge.contains(true)) {
      val lastadate3 = AnormHydroChronicImportDao.getLastDateConnect(station.id.toInt, filter.surchargeDt.get)
      if (lastadate3.isDefined) {
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Last Date in bdd " + lastadate3.get + " for type " + filter.surchargeDt.get, station.stationCode.get)
      }
      AnormHydroChronicImportDao.deleteMeasures(station.id.toInt, filter.surchargeDt.get, PointPrelDao.getDefaultPoint(StationTypeUtil.IXTEDOR, station.id.toInt, filter.surchargeDt.get).map(_.point).getOrElse(0), DateTime.now(), DateTime.now().plusMonths(1))
      getSimplyMeasures(station, Seq(lastadate3.getOrElse(DateTime.now().minusMonths(1)), DateTime.now()).minBy(_.getMillis), DateTime.now().plusMonths(1), user, importOptions, filter.surchargeDt.get, JalroLioConstants.OVERSIZE_FORECAST, filter)
    }

    if (filter.surchargeandforecast.contains(true)) {
      val lastadate4 = AnormHydroChronicImportDao.getLastDateConnect(station.id.toInt, filter.surchargeandforecastDt.get)
      if (lastadate4.isDefined) {
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Last Date in bdd " + lastadate4.get + " for type " + filter.surchargeandforecastDt.get, station.stationCode.get)
      }
      AnormHydroChronicImportDao.deleteMeasures(station.id.toInt, filter.surchargeandforecastDt.get, PointPrelDao.getDefaultPoint(StationTypeUtil.IXTEDOR, station.id.toInt, filter.surchargeandforecastDt.get).map(_.point).getOrElse(0), DateTime.now(), DateTime.now().plusMonths(1))
      getSimplyMeasures(station, Seq(lastadate4.getOrElse(DateTime.now().minusMonths(1)), DateTime.now()).minBy(_.getMillis), DateTime.now().plusMonths(1), user, importOptions, filter.surchargeandforecastDt.get, JalroLioConstants.OVERSIZE_TIDAL, filter)
    }

    if (filter.surchargeReal.contains(true)) {
      val lastadate5 = AnormHydroChronicImportDao.getLastDateConnect(station.id.toInt, filter.surchargeRealDt.get)
      if (lastadate5.isDefined) {
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Last Date in bdd " + lastadate5.get + " for type " + filter.surchargeRealDt.get, station.stationCode.get)
      }
      // No deletion and no clamp to now here: the import resumes from the last stored date, or one
      // month back, up to one month ahead.
      getSimplyMeasures(station, lastadate5.getOrElse(DateTime.now().minusMonths(1)), DateTime.now().plusMonths(1), user, importOptions, filter.surchargeRealDt.get, JalroLioConstants.OVERSIZE_DISCOUNT, filter)
    }

    if (filter.tide.contains(true)) {
      val lastadate6 = AnormHydroChronicImportDao.getLastDateConnect(station.id.toInt, 1)
      if (lastadate6.isDefined) {
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Last Date in bdd " + lastadate6.get + " for type " + 1, station.stationCode.get)
      }
      // Tide summaries use type 1 and are stored as daily rows through getTide rather than as
      // generic measures.
      getTide(station.id.toInt, station.stationCode.get, lastadate6.getOrElse(DateTime.now().minusMonths(1)), DateTime.now().plusMonths(1), user, importOptions, 1)
    }

    JobLogUtil.log(jobExecutionId, JobState.INFO, "End measure integration", station.stationCode.get)
  }

  /**
   * The import spans the delayed raw stream and the requested stream. Only the requested stream is
   * reduced per hour: the method chain binds tighter than ++, so delayed raw measures are appended
   * as fetched. Both are stored under measureType.
   */
  def getMeasures(station: IxtedorStation, begin: DateTime, end: DateTime, user: String, importOptions: Option[ImportOptions], measureType: Int, measureConstant: String, filter: TiteGaugeFilter)(implicit jobExecutionId: Long) {
    val stationId: Int = station.id.toInt
    val intervals: Seq[(DateTime, DateTime)] = getListOfDate(begin, end)

    // per hour, only the highest measure of the requested type is kept
    val observations = intervals.flatMap(dates => aqua6boJalroLioDao.getMeasures(station.stationCode.get, dates._1, dates._2, JalroLioConstants.RAW_DELAYED, 0)) ++
      intervals.flatMap(dates => aqua6boJalroLioDao.getMeasures(station.stationCode.get, dates._1, dates._2, measureConstant, 0))
        .groupBy(op => {
          // The key is year, month, day and hour in the DateTime's own zone. For example, readings
          // at 10:05 and 10:50 share one key, and the larger measure wins. A missing date throws
          // here.
          val date: DateTime = op.measureDate.get
          (date.getYear, date.getMonthOfYear, date.getDayOfMonth, date.getHourOfDay)
        }).map {
      case ((key), seq) =>
        seq.maxBy(_.measure)
    }

    // Nothing is written and NOTHING_TO_DO is logged when both streams are empty.
    if (observations.nonEmpty) {
      val data: Seq[GenericData] = observations
        .map(op => op.toGenericData(measureType, filter.status, filter.qualification, filter.producer, filter.validator, filter.manager, filter.nature, filter.obtainingMode))

      JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"Begin integration of ${data.size} measures", station.stationCode.get)

      AnormHydroChronicImportDao.importMeasuresConnect(stationId, user, jobExecutionId, data, importOptions)

      JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"Integration of ${data.size} measures", station.stationCode.get)
    }
    else {
      JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No measures to import", station.stationCode.get)
    }
  }

  /**
   * Builds one tide row per day, keyed by the day string from the remote data and parsed as UTC
   * yyyy-MM-dd.
   */
  def getTide(stationId: Int, code: String, begin: DateTime, end: DateTime, user: String, importOptions: Option[ImportOptions], measureType: Int)(implicit jobExecutionId: Long): Unit = {

    val intervals: Seq[(DateTime, DateTime)] = getListOfDate(begin, end)
    val shomTideDateParser = DateTimeFormat.forPattern("yyyy-MM-dd").withZoneUTC()

    val data = for {
      dates <- intervals
      getResult <- aqua6boJalroLioDao.getTides(code, dates._1, dates._2, 0)
    } yield getResult

    if (data.nonEmpty) {
      // Readings are first grouped by day, then by tide type, so each day's lows and highs can be
      // ordered in time.
      val grouped = data.groupBy(_.dateMeasure)
      var dataToImport: Seq[HydroMaree] = Seq[HydroMaree]()

      for (dateMeasure <- grouped.keys) {
        val groupedByTide = grouped.get(dateMeasure).get.groupBy(_.tide)

        var heurePmMatin: Option[DateTime] = None
        var hauteurPmMatin: Option[Double] = None
        var heureBmMatin: Option[DateTime] = None
        var hauteurBmMatin: Option[Double] = None

        var heurePmSoir: Option[DateTime] = None
        var hauteurPmSoir: Option[Double] = None
        var heureBmSoir: Option[DateTime] = None
        var hauteurBmSoir: Option[Double] = None

        var coefficientMatin: Option[Int] = None
        var coefficientSoir: Option[Int] = None

        // Types are matched ignoring case; types other than low and high are ignored. The earliest
        // reading of a type fills the morning slot and the second fills the evening slot. Readings
        // beyond the second are dropped.
        for (typ <- groupedByTide.keys) {
          val sorted = groupedByTide.get(typ).get.sortBy(l => l.measureDate.get.getMillis)
          val siz = sorted.size

          if (typ.equalsIgnoreCase("low")) {
            if (siz > 0) {
              heureBmMatin = sorted(0).measureDate
              hauteurBmMatin = sorted(0).measure
            }
            if (siz > 1) {
              heureBmSoir = sorted(1).measureDate
              hauteurBmSoir = sorted(1).measure
            }
          }

          // For example, highs at 16:40 and 04:12 sort to 04:12 as morning and 16:40 as evening,
          // each with its own coefficient. A day with a single high leaves the evening fields
          // None.
          if (typ.equalsIgnoreCase("high")) {
            if (siz > 0) {
              heurePmMatin = sorted(0).measureDate
              hauteurPmMatin = sorted(0).measure

              coefficientMatin = sorted(0).coeff
            }
            if (siz > 1) {
              heurePmSoir = sorted(1).measureDate
              hauteurPmSoir = sorted(1).measure
              coefficientSoir = sorted(1).coeff
            }
          }

        }
        dataToImport ++= Seq(new HydroMaree(stationId, shomTideDateParser.parseDateTime(dateMeasure), heurePmMatin, hauteurPmMatin, heureBmMatin, hauteurBmMatin, heurePmSoir, hauteurPmSoir, heureBmSoir, hauteurBmSoir, coefficientMatin, coefficientSoir, jobExecutionId = Some(jobExecutionId)))
      }

      JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"Begin integration of ${dataToImport.size} measures", code)
      // Rows are inserted one by one; the import options are not used on this path.
      dataToImport.map(m => stationsHydroMaree.insert(m))
      JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"Integration of ${dataToImport.size} measures", code)
    }
    else {
      JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No measures to import", code)
    }

  }

  /**
   * Same flow as getMeasures but with the requested stream only, and every fetched value is kept
   * with no hourly reduction.
   */
  def getSimplyMeasures(station: IxtedorStation, begin: DateTime, end: DateTime, user: String, importOptions: Option[ImportOptions], measureType: Int, measureConstant: String, filter: TiteGaugeFilter)(implicit jobExecutionId: Long) {
    val stationId: Int = station.id.toInt
    val intervals: Seq[(DateTime, DateTime)] = getListOfDate(begin, end)

    val observations = intervals.flatMap(dates => aqua6boJalroLioDao.getMeasures(station.stationCode.get, dates._1, dates._2, measureConstant, 0))

    if (observations.nonEmpty) {
      val data: Seq[GenericData] = observations
        .map(op => op.toGenericData(measureType, filter.status, filter.qualification, filter.producer, filter.validator, filter.manager, filter.nature, filter.obtainingMode))

      JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"Begin integration of ${data.size} measures", station.stationCode.get)

      AnormHydroChronicImportDao.importMeasuresConnect(stationId, user, jobExecutionId, data, importOptions)

      JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"Integration of ${data.size} measures", station.stationCode.get)
    }
    else {
      JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No measures to import", station.stationCode.get)
    }
  }

  /**
   * Splits a range into monthly chunks for the remote calls. Under one whole month, for example 1
   * Jan to 20 Jan, it returns the range unchanged. From 1 Jan to 15 Mar, the steps are Jan 1, Feb
   * 1, Mar 1 and Apr 1, since Apr 1 is not after Apr 15. The pairs are then (Jan 1, Feb 1), (Feb 1
   * +1s, Mar 1) and (Mar 1 +1s, Apr 1). The last chunk can reach up to a month past the end.
   */
  def getListOfDate(beginDate: DateTime, endDate: DateTime): Seq[(DateTime, DateTime)] = {
    if (Months.monthsBetween(beginDate, endDate).getMonths < 1) {
      Seq((beginDate, endDate))
    }
    else {
      // Each step adds a month to the previous step, so a start on 31 Jan gives 28 Feb and then 28
      // Mar.
      val listOfDate = Iterator.iterate(beginDate)(_.plus(Period.months(1))).takeWhile(!_.isAfter(endDate.plusMonths(1))).toSeq
      listOfDate.drop(1).foldLeft(Seq.empty[(DateTime, DateTime)])(
        (acc, dateInList) => if (acc.nonEmpty) {
          // Starting one second after the previous chunk's end keeps a boundary instant from being
          // fetched twice.
          acc :+ (acc.last._2.plusSeconds(1), dateInList)
        } else {
          acc :+ (beginDate, dateInList)
        })
    }
  }

  /**
   * Parses the message the same way as the main route, with delta defaulting to "1". There is no
   * abort check between codes.
   */
  def OcenagramIntegration(message: JsValue): Unit = {
    message.validate[JobParameters].fold(
      valid = { parameters =>
        implicit val jobExecutionId: Long = parameters.jobExecutionId
        try {
          val filter: OceanogramFilter = JobUtil.getFilters[OceanogramFilter](parameters, jobExecutionId, JobLogUtil, OceanogramFilter(delta = "1"), false)
          val importMode: Option[String] = filter.importMode

          // Calling head on the Option throws when no parameters are present, and the catch below
          // turns that into an ERROR log.
          for (code <- parameters.parameters.head) {
            JobLogUtil.log(jobExecutionId, JobState.INFO, "Start integration for station with code : " + code, code)
            if (importMode.isDefined && importMode.get != ImportMode.NOTHING)
              OceanogramMeasureIntegration(importMode, code, parameters.user.getOrElse("ADMIN"), filter)

            JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "End integration for station with code : " + code, code)
          }
        } catch {
          case e: Exception =>
            e.printStackTrace()
            LogUtil.error("Error : " + e.getClass.getName + " : " + e.getMessage + " \n ")
            JobLogUtil.log(parameters.jobExecutionId, JobState.ERROR, e.getMessage, "")
        }
      },
      invalid = { error =>
        println("Fail to parse json :\n" + JsError.toJson(error).toString())
        LogUtil.error("Fail to parse json :\n" + JsError.toJson(error).toString())
      })
  }

  /**
   * Needs the station to exist locally; get(...).get throws for an unknown code. The whole dataset
   * is fetched in one call, without date chunks or deletion.
   */
  def OceanogramMeasureIntegration(dataIntegration: Option[String], station: String, user: String, filter: OceanogramFilter)(implicit jobExecutionId: Long){
    val importOptions = Some(new ImportOptions(importMode = dataIntegration))
    val stationId = ixtedorStationDao.get(station).get.id.toInt

    val dateFormater = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
    var url: String = ""

    // Only the part before '#' is sent as the code, so "ABC#2" requests code=ABC. The full string
    // is still used for the local lookup and the logs.
    if (station.contains("#"))
      // delta must parse as an integer; a value such as "1.5" throws NumberFormatException.
      url = JalroLioConstants.OCEANOGRAM_URL + "code=" + station.substring(0, station.indexOf("#")) + "&delta=" + filter.delta.toInt
    else
      url = JalroLioConstants.OCEANOGRAM_URL + "code=" + station + "&delta=" + filter.delta.toInt

    JobLogUtil.log(jobExecutionId, JobState.INFO, "Call url : "+url, station)

    val oceano = aqua6boJalroLioDao.getOceanogramData(url, station, filter.delta.toString, 0)

    // When no dataset comes back, nothing is imported and nothing is logged.
    if (oceano.isDefined) {

      if(filter.surchargeReal.contains(true)) {
        // Surge values are stored under surchargeRealDt. The start and end dates are both the
        // reading time, parsed in the default zone.
        val data = oceano.get.valueVariable
          .map(vv => GenericData(dateFormater.parseDateTime(vv.datetime), dateFormater.parseDateTime(vv.datetime), vv.surge, filter.surchargeRealDt.get, filter.status, filter.qualification, filter.obtainingMode, filter.producer, filter.validator, filter.manager, filter.nature))

        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"Begin integration of ${data.size} surge", station)

        AnormHydroChronicImportDao.importMeasuresConnect(stationId, user, jobExecutionId, data, importOptions)

        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"Integration of ${data.size} surge", station)
      }

      if (filter.height.contains(true)) {
        // Sea-height values come from the same readings and are stored under heightDt.
        val data = oceano.get.valueVariable
          .map(vv => GenericData(dateFormater.parseDateTime(vv.datetime), dateFormater.parseDateTime(vv.datetime), vv.ssh, filter.heightDt.get, filter.status, filter.qualification, filter.obtainingMode, filter.producer, filter.validator, filter.manager, filter.nature))

        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"Begin integration of ${data.size} height", station)

        AnormHydroChronicImportDao.importMeasuresConnect(stationId, user, jobExecutionId, data, importOptions)

        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"Integration of ${data.size} height", station)
      }
      if (filter.tide.contains(true)) {
        val dataToImport =
          (oceano.get.externalData flatMap { ed => if(ed.tideCoef.isDefined) {
            List(new HydroMaree(stationId, ed.date, None, None, None, None, None, None, None, None, Some(ed.tideCoef.get(0).toInt), Some(ed.tideCoef.get(1).toInt), jobExecutionId = Some(jobExecutionId)))
        } else List()}
        )

        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"Begin integration of ${dataToImport.size} measures", station)

        dataToImport.map(m => stationsHydroMaree.insert(m))

        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"Integration of ${dataToImport.size} measures", station)
      }
    }
  }

}
