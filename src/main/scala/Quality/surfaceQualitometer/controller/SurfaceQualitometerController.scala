/*
 * Imports surface-water quality stations and their sampling data for one job run, started either
 * by a message-bus routing key through execute or by a client call through executeManually, both
 * of which go through integration. For each station code in the job parameters, stationIntegration
 * finds or builds the station record, trying the aqua6bo station DAO first and the Sandre WFS
 * service second, and createOrUpdateQualitometer writes it. When an import mode is set,
 * operationAnalysisIntegration fetches operations in yearly windows in parallel and maps them to
 * sample, operation, analysis and environmental-measure imports. It then hands them to
 * quavoTroDao. Progress and errors are logged against the job execution id through JobLogUtil.
 */
package Quality.surfaceQualitometer.controller

import java.io.{PrintWriter, StringWriter}

import Quality.ades.dao.OperationDao
import Quality.surfaceQualitometer.dao.Aqua6boSurfaceQualitometerDao
import javax.inject.{Inject, Singleton}
import org.joda.time.{DateTime, DateTimeZone}
import api.Model
import play.api.db.Database
import play.api.libs.json.{JsError, JsValue, Json}
import play.api.libs.ws.WSClient
import Quality.GenericFilter
import Quality.surfaceQualitometer.domain.input._
import Quality.surfaceQualitometer.SurfaceQualitometerFilter
import Quality.surfaceQualitometer.domain.callSandre.SurfaceQualitometerSandre
import constant.{ImportMode, IntegrationType}
import fr.aquasys.daeau.job.model._
import fr.aquasys.daeau.quality.chronicAnalysis.AnalysisImport
import fr.aquasys.daeau.quality.domain.{QualitometerLinks, QualitometerWithLinks}
import fr.aquasys.daeau.quality.itf.QualitometerDao
import fr.aquasys.daeau.quality.model.{EnvironnementalMeasure, Qualitometer}
import fr.aquasys.daeau.quality.operation.{CompleteOperationImport, OperationImport}
import fr.aquasys.daeau.quality.sample.SampleImport
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.city.model.City
import fr.aquasys.daeau.referentials.watermass.domain.WatermassInput
import fr.aquasys.daeau.referentials.watermass.itf.WatermassDao
import fr.aquasys.daeau.referentials.watershed.itf.WatershedDao
import fr.aquasys.daeau.referentials.watershed.model.Watershed
import fr.aquasys.daeau.station.links.watermass.StationWatermass
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import fr.aquasys.utils.DateUtil.getDate
import quavoTro.itf.QuavoTroDao
import quavoTro.model.ImportOptions
import model.ImportQualityDefaultValue
import util.{JobParametersUtil, WSUtil}

import scala.annotation.tailrec
import scala.collection.parallel.CollectionConverters._
import scala.concurrent.Await
import scala.concurrent.duration.{FiniteDuration, MINUTES}
import scala.util.Try

/**
 * All constructor parameters are implicit, so the injected client and DAOs can fill implicit
 * parameters of calls made inside this class.
 */
@Singleton
class SurfaceQualitometerController @Inject()(implicit ws: WSClient, LogUtil: LogUtil,
                                              aqua6boSurfaceQualitometerDao: Aqua6boSurfaceQualitometerDao,
                                              operationDao: OperationDao,
                                              cityDao: CityDao, JobLogUtil: JobLogUtil,
                                              qualitometerDao: QualitometerDao,
                                              watershedDao : WatershedDao,
                                              watermassDao: WatermassDao,
                                              quavoTroDao: QuavoTroDao,
                                              db: Database
                                             ) extends Model {

  /**
   * Topic this model is bound to; execute then dispatches on the finer routing key of each
   * message.
   */
  override def getRoutingKey(): String = IntegrationEngineRouting.SURFACE_QUALITOMETER_MODEL_TOPIC

  /*
   * Executed if rabbit message fail
   * */
  override def handleError(e : Exception, jobExecutionId: Long): Unit = {
    // The last argument, which elsewhere carries the station code, is left empty, so the error is
    // logged against the job as a whole.
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  override def execute(routingKey: String, message: JsValue) : Unit = {
    // Only the surface qualitometer integration key does any work; any other key is logged and the
    // message is dropped.
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_SURFACE_QUALITOMETER => integration(message)
      case key: String => LogUtil.info("Bad routing key => " + key)
    }
  }

  /*
   * Execute integration manually from client request
   * */
  def executeManually(message : JsValue) : String = {
    val results = integration(message)

    // Each imported station id is wrapped with two current timestamps and no third value; an empty
    // result serialises to an empty JSON array.
    Json.toJson(results.map(GenericData(new DateTime(), new DateTime(), None, _))).toString()
  }

  /*
   * Integration of surface qualitometers operations and analysis
   * */
  def integration (message: JsValue) : Seq[Int] = {
    // Get object JobParameters filled with RabbitMQ JSON message or with client request
    val parameters: JobParameters = message.validate[JobParameters] fold(
      invalid = { error =>
        // The return inside this lambda exits integration itself, so a message that fails to parse
        // yields an empty result without logging to any job.
        LogUtil.error("Fail to parse json :\n" + JsError.toJson(error).toString)
        return Seq()
      },
      valid = { res =>
        res
      }
    )

    // Checked before any work; without the variable the job is marked as failed and nothing is
    // imported.
    if (sys.env.get("APPLICATION_TOKEN").isEmpty) {
      JobLogUtil.log(parameters.jobExecutionId, JobState.ERROR, "APPLICATION_TOKEN env is not in .env", "")
      return Seq()
    }

    try {

      val jobExecutionId : Long = parameters.jobExecutionId
      // Get object GenericFilter filled with filters in jobParameters
      val filters: GenericFilter = JobUtil.getFilters[GenericFilter](
        parameters = parameters,
        jobExecutionId = jobExecutionId,
        JobLogUtil = JobLogUtil,
        new GenericFilter(),
        needFormatFilters = true
      )

      // Get object ImportQualityDefaultValue filled with default value in jobParameters
      val defaultValue: ImportQualityDefaultValue = JobUtil.getFilters[ImportQualityDefaultValue](
        parameters = parameters,
        jobExecutionId = jobExecutionId,
        JobLogUtil = JobLogUtil,
        new ImportQualityDefaultValue(),
        needFormatFilters = true
      )

      // Passed through unchanged to the quality import options.
      val excludedProducers: Option[Seq[Int]] = filters.excludedProducers

      // Get option import mode from jobParameters
      val importMode: Option[String] = parameters.dataTypes.getOrElse(Seq()).find(_.contains(ImportMode.DATA))

      // Only an exact match is kept here, and it is then compared case-insensitively to
      // "stationIntegration" below to decide whether remote station data is fetched.
      val stationInte: Option[String] = parameters.dataTypes.getOrElse(Seq()).find(_.equals(IntegrationType.STATION_INTEGRATION))

      // The parameters list holds the station codes to process; a missing list logs a warning and
      // imports nothing.
      parameters.parameters match {
        case Some(codes) =>
          val importedIds : Seq[Int] = codes.flatMap{
            code => {
              // Null or blank codes are skipped without logging and add no id.
              if (code == null || code.trim().length() <= 0)
                Seq()
              else {
                // Checked before each station, so an abort request stops the run between stations
                // rather than partway through one.
                JobLogUtil.checkExecutionAbort(jobExecutionId)
                JobLogUtil.log(jobExecutionId, JobState.INFO, "Start integration for station with code : " + code, code)
                // The flag is false when no station-integration data type was sent; a station
                // already stored locally is then used as is.
                stationIntegration(stationInte.isDefined && stationInte.get.equalsIgnoreCase("stationIntegration"), code)(jobExecutionId) match {
                  case Some(id) =>

                    // if no integration mode, then no operation analysis integration
                    if(importMode.isDefined && !importMode.get.equalsIgnoreCase("DATA_NOTHING")) {

                      // importMode is the first data type containing ImportMode.DATA; operations
                      // are fetched only when one is present and it is not DATA_NOTHING.
                      operationAnalysisIntegration(excludedProducers, importMode, id, code, parameters)(jobExecutionId)
                      JobLogUtil.log(jobExecutionId, JobState.INFO, "End integration for station with code : " + code, code)
                      Seq(id.toInt)
                    } else {
                      // A station that was found or created but had no data import is left out of
                      // the returned ids and out of the STATION_IDS log.
                      Seq()
                    }
                  case None =>
                    JobLogUtil.log(jobExecutionId, JobState.WARNING, "Station not found", code)
                    Seq()
                }
              }
            }
          }

          // Logs the ids as one comma-separated string, for example "12,40", or an empty string
          // when none were imported.
          JobLogUtil.log(jobExecutionId, JobState.STATION_IDS, importedIds.mkString(","), "")
          importedIds
        case None =>
          JobLogUtil.log(jobExecutionId, JobState.WARNING, "Parameters is not present", "")

          Seq()
      }
    } catch {
      // Interruptions are rethrown rather than logged, so they stop the caller instead of being
      // reported as a job error.
      case e: InterruptedException => throw e
      // Because this catch wraps the whole loop, an exception for one station stops the remaining
      // codes and the method returns an empty list, even if some stations were already imported.
      case e: Exception =>
        e.printStackTrace()
        val sw = new StringWriter()
        val pw = new PrintWriter(sw)
        e.printStackTrace(pw)
        LogUtil.error("Error : " + e.getClass.getName + " : " + e.getMessage + " \n " + sw.toString)
        JobLogUtil.log(parameters.jobExecutionId, JobState.ERROR, e.getMessage, "")

        Seq()
    }
  }

  /*
   * Integration of surface qualitometer in WebServices
   * */
  def stationIntegration(integration : Boolean = true, code: String)(implicit jobExecutionId : Long) : Option[Double] = {
    // Branches on whether the station already exists locally; the local id decides later between
    // update and insert.
    qualitometerDao.get(code) match {
      case Some(station) =>
        // in BaTolo
        if(integration) {
          // integration of info about qualitometer from Aqua6BO
          aqua6boSurfaceQualitometerDao.getStation(code, Some(jobExecutionId)) match {
            case Some(s) =>
              // Finds the watershed by basin code, creating it from the remote code and name when
              // absent, and passes on its id.
              val bassinid = if(s.basinCode.isDefined) {
                watershedDao.getbyCode(s.basinCode.get) match {
                  case Some(watershed) => Some(watershed.id)
                  case None =>
                    val watershedId = watershedDao.create(Watershed(0, s.basinCode, s.basinName))
                    // create returns an optional id; get assumes the insert produced one, and an
                    // empty result throws out of this method.
                    Some(watershedId.get.toDouble)
                }
              }
              else
                None

              // Keeps the existing local id so that createOrUpdateQualitometer takes its update
              // path.
              val qualito = s.toQualitometer(station.id, Some(jobExecutionId), bassinid, Some(1))
              // A missing water mass is created from the remote code, EU code and name; in both
              // cases only the code is passed on, for the station link.
              val watermassCode = if (s.waterMassCode.isDefined) {
                watermassDao.get(s.waterMassCode.get) match {
                  case Some(watermass) =>
                    s.waterMassCode
                  case None =>
                    watermassDao.create(WatermassInput(s.waterMassCode.get, s.waterMassEuCode, s.waterMassName,
                      None, None, None, None, None, None, None, None, None, None,
                      None, None, None, None, None, None, None, None, None))
                    s.waterMassCode
                }
              }
              else
                None

              createOrUpdateQualitometer(qualito, Some(jobExecutionId), watermassCode)
            case None =>
              // Remote lookup missed, so fall back to the WFS service with the existing id,
              // starting the retry count at 1.
              getSandreStation(code, station.id, 1)
          }
        }
        else
          // Without integration the local record is returned unchanged and no remote service is
          // called.
          Some(station.id)

      case None =>
        aqua6boSurfaceQualitometerDao.getStation(code, Some(jobExecutionId)) match {
          case Some(station) =>
            // Unlike the branch for a known station, errors here are caught, logged against the
            // station code, and give None, so the loop goes on to the next code.
            try {
              val bassinid = if(station.basinCode.isDefined) {
                watershedDao.getbyCode(station.basinCode.get) match {
                  case Some(watershed) => Some(watershed.id)
                  case None =>
                    val watershedId = watershedDao.create(Watershed(0, station.basinCode, station.basinName))
                    Some(watershedId.get.toDouble)
                }
              }
              else
                None

              // An id of 0.0 makes createOrUpdateQualitometer insert a new station.
              val qualito = station.toQualitometer(0.0, Some(jobExecutionId), bassinid, Some(1))
              val watermassCode = if (station.waterMassCode.isDefined) {
                watermassDao.get(station.waterMassCode.get) match {
                  case Some(watermass) =>
                    station.waterMassCode
                  case None =>
                    watermassDao.create(WatermassInput(station.waterMassCode.get, station.waterMassEuCode, station.waterMassName,
                      None, None, None, None, None, None, None, None, None, None,
                      None, None, None, None, None, None, None, None, None))
                    station.waterMassCode
                }
              }
              else
                None

              createOrUpdateQualitometer(qualito, Some(jobExecutionId), watermassCode)
            } catch {
              case e: Exception =>
                println(e)
                JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error in station integration : " + e.getMessage, code)
                None
            }

          // Remote station unknown too: the WFS fallback gets id 0.0, so a station it finds is
          // inserted.
          case None => getSandreStation(code, 0.0, 1)
        }
    }
  }

  /*
   * Integration of surface qualitometer from Sandre
   * */
  def getSandreStation(code: String, stationId: Double, nbAppel: Int = 0)(implicit jobExecutionId : Long) : Option[Double] = {
    JobLogUtil.log(jobExecutionId, JobState.INFO, "Station not found with Aqua6BO, calling Sandre WS...", code)

    // The station code is placed as the literal of an equality filter on the station-code
    // property, and GeoJSON output in WGS84 coordinates is requested.
    val url: String = "http://services.sandre.eaufrance.fr/geo/stq?SERVICE=WFS&REQUEST=getFeature" +
      "&VERSION=1.1.0&srsName=epsg%3A4326&TYPENAME=StationMesureEauxSurface&FILTER=%3CFilter%3E%3C" +
      "PropertyIsEqualTo%3E%3CPropertyName%3ECdStationMesureEauxSurface%3C/PropertyName%3E" +
      "%3CLiteral%3E" + code + "%3C/Literal%3E%3C/PropertyIsEqualTo%3E%3C/Filter%3E&outputFormat=" +
      "application/json%3B%20subtype%3Dgeojson&pk_vid=PK_VID_PLACEHOLDER"

    val future = WSUtil.getWithAuthWithReads(url, SurfaceQualitometerSandre.readsWS)

    JobLogUtil.log(jobExecutionId, JobState.INFO, "Calling url : " + url, code)

    // Blocks this thread for up to 15 minutes; Left carries the parsed station and Right the
    // failure.
    Await.result(future, FiniteDuration(15, MINUTES)) match {
      case Left(qualitoSandre) =>
        val qualito = qualitoSandre.toQualitometer(stationId, jobExecutionId)

        createOrUpdateQualitometer(qualito, Some(jobExecutionId))
      case Right(e) =>
        // Retry trace: a first call with 1 retries with 2 and then 3, so three requests are made
        // with 10-second pauses before the failure is classified.
        if (nbAppel < 3) {
          // we give sandre some rest and try again...
          Thread.sleep(10000)
          getSandreStation(code, stationId, nbAppel + 1)
        }
        else if (e.getMessage.contains("error.path.missing")) {
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Station not found with sandre", code)
          None
        }
        else {
          LogUtil.printError(e)
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during Sandre WS call : " + e.getMessage, code)
          None
        }
    }
  }

  /*
   * Create or update surface qualitometer in BaTolo
   * */
  def createOrUpdateQualitometer(qualito : Qualitometer, jobExecutionId : Option[Long],
                                 watermassCode : Option[String] = None) : Option[Double] = {
    // The link uses qualito.id, so on the insert path it is built with id 0 before the real id
    // exists.
    val watermass = if(watermassCode.isDefined){
      Some(List(StationWatermass(qualito.id, watermassCode.get, None, None, None)))
    } else None

    val qualitoLinks = QualitometerLinks(0, None, None, None, None, None, None, watermass)
    // A positive id means the station already exists and is updated; 0 means it is inserted.
    if (qualito.id > 0) {

      if(qualito.townCode.isDefined)
        // Registers the town code with a placeholder name, for example code 12345 gets name
        // "<12345>", before the station is written.
        cityDao.createCities(Seq(City(qualito.townCode.get, Some(s"<${qualito.townCode.get}>"))))

      val res = qualitometerDao.update(QualitometerWithLinks(qualito, qualitoLinks))
      if(res > 0)
        JobParametersUtil.jobLog(jobExecutionId, JobState.SUCCESS, "Station description updated successfully", qualito.code, "")(JobLogUtil)

      // The id is returned even when the update touched no rows; success is logged only when at
      // least one row changed.
      Some(qualito.id)

    } else {

      if(qualito.townCode.isDefined)
        cityDao.createCities(Seq(City(qualito.townCode.get, Some(s"<${qualito.townCode.get}>"))))

      // Insert returns the affected row count and new id; only a positive count yields the id, and
      // both failure shapes log the same error.
      qualitometerDao.insert(QualitometerWithLinks(qualito, qualitoLinks)) match {
        case Some((result, id)) =>
          if (result > 0) {
            JobParametersUtil.jobLog(jobExecutionId, JobState.SUCCESS, "Station description created successfully", qualito.code, "")(JobLogUtil)
            Some(id)
          } else {
            JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Error during surface qualitometer creation", qualito.code, "")(JobLogUtil)
            None
          }
        case None =>
          JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Error during surface qualitometer creation", qualito.code, "")(JobLogUtil)
          None
      }
    }
  }

  /*
   * Integration of operation with analysis of surface qualitometer in BaTolo
   * */
  def operationAnalysisIntegration(excludedProducers : Option[Seq[Int]], importMode : Option[String],
                                   stationId : Double, code : String, parameters: JobParameters)(implicit jobExecutionId : Long) : Unit = {
    // Get object SurfaceQualitometerFilter filled with filters in jobParameters
    val filters: SurfaceQualitometerFilter = JobUtil.getFilters[SurfaceQualitometerFilter](
      parameters = parameters,
      jobExecutionId = jobExecutionId,
      JobLogUtil = JobLogUtil,
      new SurfaceQualitometerFilter(),
      needFormatFilters = true
    )

    // importMode is only defined when dataTypes is, since it was found in that list, so get
    // succeeds on the path from integration.
    JobLogUtil.log(jobExecutionId, JobState.INFO, "Integration Mode : " + parameters.dataTypes.get , code)

    // importMode.contains compares the whole mode string. ADD_LAST_DATA starts from the last
    // stored operation of the station and campaign, or from the default start if none exists.
    val beginDate : DateTime = if (importMode.contains(ImportMode.ADD_LAST_DATA)) {
      // get last operation date
      operationDao.getLastOperation(code, filters.campaignId) match {
        case Some(operation) =>
          operation.start
        case None =>
          // Default start is 1 January 1980, Paris time, minus one day, so the first yearly window
          // opens on 31 December 1979.
          new DateTime(1980, 1, 1, 0, 0, DateTimeZone.forID("Europe/Paris")).minusDays(1)
      }
    } else if (importMode.contains(ImportMode.REPLACE_RECENT_HISTO)) {
      // get last operation date
      operationDao.getLastOperation(code, filters.campaignId) match {
        case Some(operation) =>
          // get the older (min date) between the 2 dates
          Seq(operation.start, new DateTime().minusMonths(filters.recentHistoReplacePeriod.getOrElse(6))).minBy(_.getMillis)
        case None =>
          new DateTime(1980, 1, 1, 0, 0, DateTimeZone.forID("Europe/Paris")).minusDays(1)
      }
    } else {
      new DateTime(1980, 1, 1, 0, 0, DateTimeZone.forID("Europe/Paris")).minusDays(1)
    }

    // Get object ImportQualityDefaultValue filled with default value in jobParameters
    val defaultValue: ImportQualityDefaultValue = JobUtil.getFilters[ImportQualityDefaultValue](
      parameters = parameters,
      jobExecutionId = jobExecutionId,
      JobLogUtil = JobLogUtil,
      new ImportQualityDefaultValue(),
      needFormatFilters = true
    )

    /** run blocking code */
    val allOperations = {

      // Splits the range from the begin date to now into windows of at most one year, one remote
      // call per window.
      val allDates = getOperationsCallDatesRec(beginDate, new DateTime(), Nil)
      // one call per year period, run in parallel
      val allOperations : Seq[SurfaceQualitometerOperationInput] = allDates.par.map(datesOps => {
        val (start, end) = datesOps

        // Any exception left after the retries propagates out of the parallel map and up to the
        // catch in integration.
        getOperationsParCall(start, end, 1 , code, jobExecutionId, parameters.filters) match {
          case operations => operations
        }
      }).seq.flatten

      // The analysis count sums the analyses of every operation, counting an operation without
      // analyses as zero.
      JobLogUtil.log(jobExecutionId, JobState.INFO, "End call Aqua6BO, " + allOperations.length + " operations, " +
        allOperations.flatMap(_.analysis.getOrElse(Seq())).length + " analysis found.", code)

      allOperations
    }

    // Each remote operation gives one complete import holding its operation, sample, analyses and
    // optional environmental measures, all tied to the local station id.
    val constructedOperations = allOperations.map(sqo => {

      // Sample fields are taken from the operation; its sample code goes in the sample-code slot
      // and the accreditation and method codes are turned into strings.
      val sample = SampleImport(0, stationId, sqo.dateOperation, sqo.comment, None, None, sqo.producerCode,
        None, Some(sqo.sampleCode), None, None, None, None, None, sqo.accreditationCode.map(_.toString), None,
        None, None, None, sqo.methodCode.map(_.toString), None, sqo.samplerCode
      )

      // The support code is turned into a Double and the job execution id is stored on the
      // operation for traceability.
      val ope = fr.aquasys.daeau.quality.operation.OperationImport(stationId, 0 ,sqo.dateOperation, None, None, None, None, None,
        sqo.comment, None, None, None, None, None, None, None, None, None, sqo.producerCode, None, None, sqo.samplerCode,
        None, sqo.supportCode.map(e => e.toDouble), None, None, None, None, None, None, None, None, None,
        None, None, None, None, None, None, None, Some(jobExecutionId), None, None, None, sqo.campaignId)

      // An operation without analyses gets an empty list, not None.
      val listAnalys = if (sqo.analysis.isDefined) {

        sqo.analysis.get.map(ana => {
          AnalysisImport(
            stationId,
            0,
            0,
            0,
            None,
            ana.measureDate,
            Some(ana.parameterCode),
            None,
            ana.unitCode,
            None,
            None,
            ana.measure,
            ana.remarkCode.map(_.toString),
            ana.insituCode.map(_.toString),
            ana.quantificationLimit,
            ana.detectionLimit,
            ana.saturationLimit,
            if (ana.qualificationCode.isDefined) {
              // The value sent with the analysis takes priority over the job default; this pattern
              // is repeated for status, fraction and laboratory.
              Some(ana.qualificationCode.get.toString)
            } else if (defaultValue.qualification.isDefined) {
              Some(defaultValue.qualification.get.toString)
            } else {
              None
            },
            if (ana.statusCode.isDefined) {
              Some(ana.statusCode.get.toString)
            } else if (defaultValue.status.isDefined) {
              Some(defaultValue.status.get.toString)
            } else {
              None
            },
            if (ana.fractionCode.isDefined) {
              Some(ana.fractionCode.get.toString )
            } else if (defaultValue.fraction.isDefined){
              Some(defaultValue.fraction.get.toString)
            } else {
              None
            },
            None,
            Try(ana.methodCode.get).toOption,
            None,
            None,
            None,
            if (ana.laboratoryCode.isDefined) {
              // The laboratory code is already a string and passes through as is; only the default
              // value is converted.
              ana.laboratoryCode
            } else if (defaultValue.labo.isDefined){
              Some(defaultValue.labo.get.toString)
            } else {
              None
            },
            None,
            ana.laboratoryRef,
            None,
            None,
            None,
            None,
            None,
            None,
            ana.accreditationCode.map(_.toString),
            None,
            None,
            None,
            None,
            None,
            ana.extractionMethodCode,
            None,
            None,
            None,
            None,
            None,
            None,
            Some(jobExecutionId),
            None,
            None,
            None
          )
        })

      } else Seq()

      // Environmental measures stay None when absent, unlike analyses, which default to an empty
      // list.
      val listMe = if(sqo.listMesureEnvironnementale.isDefined) Some({
        sqo.listMesureEnvironnementale.get.map( mesur => {
          EnvironnementalMeasure(stationId, mesur.codeOperation, mesur.codeCondition, mesur.dteMeasure, mesur.timeMeasure,
            mesur.comment, mesur.qualification, mesur.status, mesur.method, None, mesur.param, mesur.unit, mesur.data)
        })
      }) else None

      // The fourth field is left empty for every operation built here.
      fr.aquasys.daeau.quality.operation.CompleteOperationImport(ope, sample, listAnalys, None, listMe)
    })

    // No operations at all is logged as nothing to do, and the importer is not called.
    if(constructedOperations.isEmpty)
      JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No data found for surface qualitometer for code : " + code, code)
    else
      // The station id is sent as an integer string, so 42.0 becomes "42"; the parameters must
      // carry a user, since get throws otherwise.
      quavoTroDao.importQuality(stationId.toInt.toString, code, jobExecutionId, constructedOperations, parameters.user.get,
        Some(ImportOptions(None, importMode, None ,None ,filters.campaignId.map(id => id.toInt), excludedProducers, filters.recentHistoReplacePeriod)))
  }

  /**
   * Builds [start, end) pairs one year apart, appending each to the accumulated list, and returns
   * them when the start reaches the end date.
   */
  @tailrec
  private def getOperationsCallDatesRec(startDate : DateTime, endDate: DateTime,
                                        built: List[(DateTime, DateTime)]): List[(DateTime, DateTime)] = {
    if (startDate.getMillis < endDate.getMillis) {
      // The last window is clipped to endDate; with an end 3 months after a start plus one year,
      // the second pair spans only those 3 months. A start not before the end gives Nil.
      val newEndDate = if (startDate.plusYears(1).getMillis > endDate.getMillis) endDate else startDate.plusYears(1)

      getOperationsCallDatesRec(startDate.plusYears(1), endDate, built :+ (startDate, newEndDate))
    } else built
  }

  /**
   * Fetches one window with up to three attempts and one-second pauses; attempt starts at 1.
   */
  private def getOperationsParCall(startDate: DateTime, endDate: DateTime, attempt : Int,
                                   stationCode : String, jobExecutionId : Long, filters: Option[Seq[String]]) : Seq[SurfaceQualitometerOperationInput] = {
    try {

      aqua6boSurfaceQualitometerDao.getOperationAnalysis(stationCode, Some(startDate), Some(endDate), Some(jobExecutionId), filters, true) match {
        case Some(newOperations) =>
          // A non-empty answer is returned at once; an empty one is retried, since an empty window
          // is not trusted on the first try.
          if(newOperations.nonEmpty){

            JobLogUtil.log(jobExecutionId, JobState.INFO,
              "Call received for dates: " + getDate(startDate) + " to " + getDate(endDate) + " : " + newOperations.length, stationCode)
            newOperations
          }
          else if (attempt == 3) {

            // An empty answer on the third attempt is accepted as a window with no data.
            JobLogUtil.log(jobExecutionId, JobState.INFO,
              "No operations received for dates: " + getDate(startDate) + " to " + getDate(endDate), stationCode)
            Seq()
          }
          else {

            Thread.sleep(1000)
            getOperationsParCall(startDate, endDate, attempt + 1, stationCode, jobExecutionId, filters)
          }
        // A missing answer is turned into an exception so that the catch below retries it like any
        // other failure.
        case None => throw new Exception("Error on attempt to get operation analysis")
      }
    } catch {
      case e : Exception =>
        // On the third failed attempt the error is logged and rethrown wrapped with its cause,
        // which stops the parallel fetch for this station.
        if (attempt == 3) {
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error on data recuperation (with 3 attempts) for code : " + stationCode, stationCode)
          throw new Exception("Error on data recuperation (with 3 attempts) for code : " + stationCode, e)
        }
        else {
          Thread.sleep(1000)
          getOperationsParCall(startDate, endDate, attempt + 1, stationCode, jobExecutionId, filters)
        }
    }
  }
}
