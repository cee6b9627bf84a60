/*
 * Imports Météo-France station data and measurements into the pluviometer referential when a job
 * message arrives on the MF observation routing key. executeImport reads the job parameters and
 * filters, then fetches stations from the aqua6bo service. It updates or creates one pluviometer
 * per station inside a single transaction, then imports measurements station by station. Raw rain,
 * temperature and radiation are fetched only when the level-1 series is older than three days; ETP
 * is always fetched. The climato and obs API imports run afterwards only for stations whose
 * level-1 rain series has a date within the last year.
 */
package rendalix

import fr.aquasys.daeau.job.model.{GenericData, JobParameters, JobState}
import api.Model
import javax.inject.Inject
import fr.aquasys.daeau.pluviometry.domain.PluviometerWithLinks
import anorm.{SqlParser, SqlStringInterpolation}
import fr.aquasys.daeau.pluviometry.itf.PluviometerDao
import fr.aquasys.daeau.pluviometry.model.Pluviometer
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import quavoTro.itf.QuavoTroDao
import quavoTro.model.ImportOptions
import fr.aquasys.utils.ReferentialUtil.{STATUS_BRUTE, STATUS_NV1}
import constant.ImportMode
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{JsError, JsValue}
import play.api.libs.ws.WSClient
import util.WSUtil
import fr.aquasys.utils.JobLogUtil
import fr.aquasys.utils.JobUtil
import fr.aquasys.utils.StationTypeUtil

/**
 * Job handler for MF observation imports; every collaborator comes in through injection and is
 * also implicit for the utilities that take it.
 */
class MFController @Inject()(
      implicit  LogUtil: LogUtil,
                JobLogUtil: JobLogUtil,
                pluviometerDao: PluviometerDao,
                QuavoTroDao: QuavoTroDao,
                database: Database,
                WSClient: WSClient
  ) extends Model {

  /**
   * Base URL of the aqua6bo service, read from AQUA6BO_URL with a fallback; every request URL in
   * this class starts with it.
   */
  private val AQUA6BO = sys.env.getOrElse("AQUA6BO_URL", "https://api.example")

  override def getRoutingKey(): String = IntegrationEngineRouting.INTEGRATION_MF_OBS_TOPIC
  /**
   * Records the exception message as an ERROR entry on the job execution log.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }


  /**
   * Only the MF obs job key starts an import; any other key is logged at info level and ignored.
   */
  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_MF_OBS_JOB => executeImport(message)
      case other: String => LogUtil.info("Bad routing key in MFController => " + other)
    }
  }

  /**
   * Returns Nil when the message is not valid JobParameters, after printing the error and logging
   * it as JSON; otherwise runs the whole import and returns Unit.
   */
  def executeImport(message: JsValue): Any = message.validate[JobParameters].fold(
    error => {
      print(error)
      LogUtil.error("Error validate Json to execute MF obs integration :\n" + JsError.toJson(error).toString())
      Nil
    },
    jobParameters => {
      // Made implicit so getStationsToImport, importDataType and the API imports pick up the
      // execution id without passing it.
      implicit val jobExecutionId: Long = jobParameters.jobExecutionId
      // The job must carry a user; a missing user makes this get throw before anything is fetched.
      val user = jobParameters.user.get
      val filters: MFFilter = JobUtil.getFilters[MFFilter](jobParameters, jobExecutionId, JobLogUtil, MFFilter(), false)

      JobLogUtil.log(jobExecutionId, JobState.INFO, s"Fetching stations...", "")

      val stationsToImport: Seq[MFStation] = getStationsToImport(filters)(jobExecutionId)
      JobLogUtil.log(jobExecutionId, JobState.INFO, s"${stationsToImport.length} stations fetched. Begin import...", "")

      // Loaded once before the transaction so each fetched station is matched in memory rather
      // than by one query per station.
      val allPluvios = pluviometerDao.getAll()

      // All updates and creations share one transaction, so a failure on one station rolls back
      // the pluviometers written so far.
      val pluvios = database.withTransaction { implicit c =>
        // Matches on code; pluviometers without a code compare as the empty string.
        stationsToImport.map(s => allPluvios.find(_.code.getOrElse("") == s.code) match {
          case Some(sFound) =>
            // An existing pluviometer keeps its id and creation date, and the rest of its fields
            // are rebuilt from the MF station.
            val newPluvio = s.toPluvio(sFound.id, sFound.creationDate, user, jobExecutionId)
            pluviometerDao.updateWC(new PluviometerWithLinks(newPluvio))
            newPluvio
          case None =>
            // New pluviometers start with id 0 and the current time as creation date; the id
            // returned by createWC is copied in so the measure imports below target the stored
            // row.
            val newPluvio = s.toPluvio(0, Some(new DateTime()), user, jobExecutionId)
            val (_, id) = pluviometerDao.createWC(new PluviometerWithLinks(newPluvio))
            newPluvio.copy(id = id.toInt)
        })
      }

      JobLogUtil.checkExecutionAbort(jobExecutionId)
      JobLogUtil.log(jobExecutionId, JobState.INFO, s"${stationsToImport.length} stations updated/created with success", "")
      JobLogUtil.log(jobExecutionId, JobState.INFO, s"starting measures import", "")


      // Three days before today at midnight; raw data is imported only while the level-1 series
      // ends before this point.
      val startDateApiClimato = new DateTime().withTimeAtStartOfDay().minusDays(3)

      pluvios.foreach{ p =>
        JobLogUtil.checkExecutionAbort(jobExecutionId)

        // Données Brutes (Obs) :
          // Pluie
        if(filters.rain.contains(true) && filters.rainDt.isDefined) {
          // The same gate is used for rain, temperature and radiation: import when there is no
          // level-1 data or its last date is older than the cutoff. For example, with the last
          // level-1 rain on day D-5 and today D, D-5 is before D-3 00:00, so rain is fetched.
          val lastDateNv1 = getLastDate(p.id, filters.rainDt.get, STATUS_NV1)
          if (lastDateNv1.isEmpty || lastDateNv1.get.getMillis < startDateApiClimato.getMillis) {
            importDataType(filters, p, filters.rainDt.get, "P", user)
          }
        }

          // Température
        if(filters.temperature.contains(true) && filters.temperatureDt.isDefined) {
          val lastDateNv1 = getLastDate(p.id, filters.temperatureDt.get, STATUS_NV1)
          if (lastDateNv1.isEmpty || lastDateNv1.get.getMillis < startDateApiClimato.getMillis) {
            importDataType(filters, p, filters.temperatureDt.get, "T", user)
          }
        }
          // ETP
        if(filters.etp.contains(true) && filters.etpDt.isDefined) {
          // ETP has no level-1 gate and is fetched on every run when enabled.
          importDataType(filters, p, filters.etpDt.get, "E", user)
        }
          // Ensoleillement
        if(filters.radiation.contains(true) && filters.radiationDt.isDefined) {
          val lastDateNv1 = getLastDate(p.id, filters.radiationDt.get, STATUS_NV1)
          if (lastDateNv1.isEmpty || lastDateNv1.get.getMillis < startDateApiClimato.getMillis) {
            importDataType(filters, p, filters.radiationDt.get, "R", user)
          }
        }

        // Données climato :

        if(filters.rain.contains(true) && filters.rainDt.isDefined) {
          // Queried again after the raw imports above; a station with no level-1 rain falls back
          // to a hundred years ago so the one-year test below fails.
          val newLastDateNv1 = getLastDate(p.id, filters.rainDt.get, STATUS_NV1).getOrElse(new DateTime().minusYears(100))
          // Both MF API imports depend on rain being enabled, since they read the rain type id to
          // find their start dates.
          if (new DateTime().minusYears(1).getMillis < newLastDateNv1.getMillis) {
            importDataFromAPI_Climato(filters, p, user)
            importDataFromAPI_Obs(filters, p, user)
          }
        }


      }
      // Reports the ids of all updated or created pluviometers as one comma-separated string,
      // including ids just assigned by createWC.
      JobLogUtil.log(jobExecutionId, JobState.STATION_IDS, pluvios.map(_.id).mkString(","), "")
    }
  )

  /**
   * codeMode must be cities, departments or stations; any other value throws a MatchError. A code
   * whose call returns None adds no stations, so failed requests are skipped silently.
   */
  private def getStationsToImport(filters: MFFilter)(implicit jobExecutionId: Long) : Seq[MFStation] = {
    filters.codeMode match {
      // Each city or department call yields an optional list of stations; flatMap drops failed
      // calls and flatten merges the lists.
      case "cities" => filters.cityCodes.getOrElse(List()).flatMap(code => {
        val url = s"$AQUA6BO/data/climatic/mf/stations?city=" + code
        JobLogUtil.log(jobExecutionId, JobState.INFO, s"Call aqua6bo url $url", code)
        WSUtil.getWithAuth[Seq[MFStation]](url)
      }).flatten
      case "departments" => filters.departmentCodes.getOrElse(List()).flatMap(code => {
        val url = s"$AQUA6BO/data/climatic/mf/stations?department=" + code
        JobLogUtil.log(jobExecutionId, JobState.INFO, s"Call aqua6bo url $url", code)
        WSUtil.getWithAuth[Seq[MFStation]](url)
      }).flatten
      // A station-code call returns a single station, so flatMap on the Option alone is enough.
      case "stations" => filters.stationCodes.getOrElse(List()).flatMap(code => {
        val url = s"$AQUA6BO/data/climatic/mf/stations?code=" + code
        JobLogUtil.log(jobExecutionId, JobState.INFO, s"Call aqua6bo url $url", code)
        WSUtil.getWithAuth[MFStation](url)
      })
    }
  }

  /**
   * Fetches one measure type for one pluviometer and imports it with the job's own import mode;
   * typeId is the local data type and typeAqua6bo the remote letter (P, T, E or R).
   */
  def importDataType(filters: MFFilter, p: Pluviometer, typeId: Int, typeAqua6bo: String, user: String)
                    (implicit jobExecutionId: Long): Unit = {
    // An explicit filter start date wins. Otherwise, in ADD_LAST_DATA mode (the default when no
    // mode is set), the last stored date for this type is used. In any other mode no startDate
    // parameter is sent, so the remote side chooses the range.
    val startDate = filters.startDate.orElse(
      filters.importMode.getOrElse(ImportMode.ADD_LAST_DATA) match {
        case ImportMode.ADD_LAST_DATA => QuavoTroDao.getLastDateByStation(StationTypeUtil.PLUVIOMETRY, typeId, p.id)
        case _ => None
      }
    ).map(d => s"&startDate=${d.getMillis}").getOrElse("")

    // The pluviometer must have a code; get throws otherwise, and the same holds in both API
    // import methods.
    val url = AQUA6BO + "/data/climatic/mf/measures?code=" + p.code.get + "&typeId=" + typeAqua6bo + startDate
    JobLogUtil.log(jobExecutionId, JobState.INFO, s"Call aqua6bo url $url", p.code.get)
    WSUtil.getWithAuth[Seq[MFMeasure]](url) match {
      case None =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error during aqua6bo call $url", p.code.get)
      case Some(measures) =>
        // An empty result is logged as NOTHING_TO_DO and nothing is written.
        JobLogUtil.log(jobExecutionId, if (measures.nonEmpty) JobState.INFO else JobState.NOTHING_TO_DO, s"${measures.length} measures fetched" +
          (if (measures.nonEmpty) ". Begin import" else ""), p.code.get)
        if (measures.nonEmpty) {
            val res = QuavoTroDao.importPluviometry(p.id.toString, p.code.get, user, jobExecutionId,
              measures.map(_.toGenericData(typeId)), Some(ImportOptions(importMode = filters.importMode)))
            JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"$res measures imported.", p.code.get)
        }
    }
  }

  /**
   * Returns the latest measure date for a pluviometer, data type and status, or None when no row
   * matches.
   */
  def getLastDate(idStation: Int, typeId: Int, status: Int): Option[DateTime] =
    database.withConnection{ c =>
      // STATUS_BRUTE also matches rows whose status is null; every other status is matched
      // exactly.
      val statusStr = if(status == STATUS_BRUTE) " (statutmesure is null or statutmesure = 1)" else s" statutmesure = $status"
      // statusStr is inlined as raw SQL, the other values are bound parameters
      SQL"select max(datemesure) from chroniques_pluvio where codepluviometre = $idStation and typeid = $typeId and #$statusStr".
        as(SqlParser.scalar[DateTime].singleOpt)(c)
    }


  /**
   * Imports level-1 data from the climato endpoint and replaces any data already stored in the
   * fetched range for each enabled type.
   */
  def importDataFromAPI_Climato(filters: MFFilter, p: Pluviometer, user: String)(implicit jobExecutionId: Long): Unit = {


    // rainDt.get relies on the caller invoking this only when rain is enabled with a type id.
    val lastDateNv1: Option[DateTime] = getLastDate(p.id, filters.rainDt.get, STATUS_NV1)

    val startDateApiClimato: DateTime = new DateTime().withTimeAtStartOfDay().minusDays(3)
    // The window ends yesterday at the start of the current hour. At 14:25 on day D it ends at D-1
    // 14:00.
    val endDateApiClimato: Long = new DateTime().withTime(new DateTime().getHourOfDay,0,0,0).minusDays(1).getMillis
    // Starts at the later of the last level-1 rain date and D-3 00:00. With the last level-1 date
    // at D-2 06:00, the window is D-2 06:00 to D-1 14:00.
    val startDate = List(lastDateNv1,Some(startDateApiClimato)).flatten.map(_.getMillis).max
    val url = AQUA6BO + "/data/climatic/mfAPI/climatic?code=" + p.code.get + "&startDate=" + startDate + "&endDate=" + endDateApiClimato

    JobLogUtil.log(jobExecutionId, JobState.INFO, s"Call aqua6bo url $url", p.code.get)
    // One response feeds rain, temperature and radiation. Each measure may yield zero or more
    // records per type through flatMap.
    WSUtil.getWithAuth[Seq[MFMeasureFull]](url) match {
      case None =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error during aqua6bo call for CLIMATO API with url $url", p.code.get)
      case Some(measures) =>
        JobLogUtil.log(jobExecutionId, if (measures.nonEmpty) JobState.INFO else JobState.NOTHING_TO_DO, s"${measures.length} measures fetched", p.code.get)
        if (measures.nonEmpty) {
          // RAIN
          if (filters.rain.contains(true) && filters.rainDt.isDefined) {
            val rainMeasures: Seq[GenericData] = measures.flatMap(_.toGenericDataRain(filters.rainDt.get, STATUS_NV1))
            JobLogUtil.log(jobExecutionId, JobState.INFO, s"Importing ${rainMeasures.length} rain measures...", p.code.get)
            val res = QuavoTroDao.importPluviometry(p.id.toString, p.code.get, user, jobExecutionId, rainMeasures,
              Some(ImportOptions(importMode = Some(ImportMode.REPLACE_DATA)))
            )
            JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"$res rain measures imported.", p.code.get)

          }

          // TEMP
          if (filters.temperature.contains(true) && filters.temperatureDt.isDefined) {
            val tempMeasures: Seq[GenericData] = measures.flatMap(_.toGenericDataTemperature(filters.temperatureDt.get, STATUS_NV1))
            JobLogUtil.log(jobExecutionId, JobState.INFO, s"Importing ${tempMeasures.length} temperature measures...", p.code.get)
            val res = QuavoTroDao.importPluviometry(p.id.toString, p.code.get, user, jobExecutionId, tempMeasures,
              Some(ImportOptions(importMode = Some(ImportMode.REPLACE_DATA))))
            JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"$res temperature measures imported.", p.code.get)

          }
          // RAD
          if (filters.radiation.contains(true) && filters.radiationDt.isDefined) {
            val radiationMeasures: Seq[GenericData] = measures.flatMap(_.toGenericDataRadiation(filters.radiationDt.get, STATUS_NV1))
            JobLogUtil.log(jobExecutionId, JobState.INFO, s"Importing ${radiationMeasures.length} radiation measures...", p.code.get)
            val res = QuavoTroDao.importPluviometry(p.id.toString, p.code.get, user, jobExecutionId, radiationMeasures,
              Some(ImportOptions(importMode = Some(ImportMode.REPLACE_DATA))))
            JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"$res radiation measures imported.", p.code.get)
          }
        }

    }

  }

  def importDataFromAPI_Obs(filters: MFFilter, p: Pluviometer, user: String)(implicit jobExecutionId: Long): Unit = {
    // Mirrors the climato import for the obs endpoint, but reads and writes raw-status data.
    val lastDateNv1: Option[DateTime] = getLastDate(p.id, filters.rainDt.get, STATUS_BRUTE)

    // The window covers the last 24 hours ending at the start of the current hour. At 14:25 on day
    // D it runs from D-1 14:00 to D 14:00.
    val startDateApiBrute = new DateTime().withTime(new DateTime().getHourOfDay,0,0,0).minusDays(1)
    val endDateApiBrute = new DateTime().withTime(new DateTime().getHourOfDay,0,0,0).getMillis
    // A later raw rain date moves the start forward. For example, a last raw date of D 09:00 gives
    // a window from D 09:00 to D 14:00.
    val startDate = List(lastDateNv1,Some(startDateApiBrute)).flatten.map(_.getMillis).max

    val url =  AQUA6BO + "/data/climatic/mfAPI/obs?code=" + p.code.get + "&startDate=" + startDate + "&endDate=" + endDateApiBrute
    JobLogUtil.log(jobExecutionId, JobState.INFO, s"Call aqua6bo url $url", p.code.get)
    WSUtil.getWithAuth[Seq[MFMeasureFull]](url) match {
      case None =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error during aqua6bo call for OBS API with url $url", p.code.get)
      case Some(measures) =>
        JobLogUtil.log(jobExecutionId, if (measures.nonEmpty) JobState.INFO else JobState.NOTHING_TO_DO, s"${measures.length} measures fetched", p.code.get)
        if (measures.nonEmpty) {
          // RAIN
          if (filters.rain.contains(true) && filters.rainDt.isDefined) {
            val rainMeasures = measures.flatMap(_.toGenericDataRain(filters.rainDt.get, STATUS_BRUTE))
            JobLogUtil.log(jobExecutionId, JobState.INFO, s"Importing ${rainMeasures.length} rain measures...", p.code.get)
            val res = QuavoTroDao.importPluviometry(p.id.toString, p.code.get, user, jobExecutionId, rainMeasures,
              Some(ImportOptions(importMode = Some(ImportMode.REPLACE_DATA)))
            )
            JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"$res rain measures imported.", p.code.get)

          }

          // TEMP
          if (filters.temperature.contains(true) && filters.temperatureDt.isDefined) {
            val tempMeasures: Seq[GenericData] = measures.flatMap(_.toGenericDataTemperature(filters.temperatureDt.get, STATUS_BRUTE))
            JobLogUtil.log(jobExecutionId, JobState.INFO, s"Importing ${tempMeasures.length} temperature measures...", p.code.get)
            val res = QuavoTroDao.importPluviometry(p.id.toString, p.code.get, user, jobExecutionId, tempMeasures,
              Some(ImportOptions(importMode = Some(ImportMode.REPLACE_DATA))))
            JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"$res temperature measures imported.", p.code.get)

          }

          // RAD
          if (filters.radiation.contains(true) && filters.radiationDt.isDefined) {
            val radiationMeasures: Seq[GenericData] = measures.flatMap(_.toGenericDataRadiation(filters.radiationDt.get, STATUS_BRUTE))
            JobLogUtil.log(jobExecutionId, JobState.INFO, s"Importing ${radiationMeasures.length} radiation measures...", p.code.get)
            val res = QuavoTroDao.importPluviometry(p.id.toString, p.code.get, user, jobExecutionId, radiationMeasures,
              Some(ImportOptions(importMode = Some(ImportMode.REPLACE_DATA))))
            JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"$res radiation measures imported.", p.code.get)
          }
        }

    }
  }

}
