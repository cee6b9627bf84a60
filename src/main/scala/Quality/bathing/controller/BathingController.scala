/*
 * Turns queued job messages into bathing-water quality imports. A validated message carries a
 * station-selection mode, a list of city, department or station codes, and filters. Each code is
 * resolved to bathing sites and their measure lists over HTTP. importMeasure then finds or creates
 * the station through getStation and builds one operation, sample and analysis set per measure
 * with getAnaFormated, then hands the batch to quavoTroDao. Progress, warnings and errors go to
 * the job log under the message's jobExecutionId, usually tagged with the code being handled.
 */
package Quality.bathing.controller

import Quality.bathing.model.{BathingMeasureOutput, BathingSiteOutput}
import api.Model
import constant.ImportMode
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.daeau.quality.chronicAnalysis.AnalysisImport
import fr.aquasys.daeau.quality.domain.QualitometerWithLinks
import fr.aquasys.daeau.quality.itf.QualitometerDao
import fr.aquasys.daeau.quality.operation.{CompleteOperationImport, OperationImport}
import fr.aquasys.daeau.quality.sample.SampleImport
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import javax.inject.{Inject, Singleton}
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import quavoTro.itf.QuavoTroDao
import quavoTro.model.ImportOptions
import org.joda.time.format.DateTimeFormat
import play.api.libs.json.{JsError, JsValue}
import play.api.libs.ws.WSClient
import util.WSUtil

/**
 * Singleton whose injected dependencies are all implicit. The LogUtil parameter shares its type's
 * name, so inside the class LogUtil refers to this instance.
 */
@Singleton
class BathingController @Inject()(implicit ws : WSClient,
                                  quavoTroDao: QuavoTroDao, LogUtil: LogUtil,
                                  qualitometerDao: QualitometerDao, sandreCodeDao : SandreCodeDao,
                                  jobLogUtil: JobLogUtil)
    extends Model{

  /**
   * Only this routing key is acted on by execute; the consumer is expected to subscribe with it.
   */
  override def getRoutingKey(): String = IntegrationEngineRouting.INTEGRATION_BATHING_MEASURE

  /**
   * Writes only the exception message at ERROR level, with an empty code tag, so no stack trace
   * reaches the job log.
   */
  override def handleError(e: Exception, jobExecutionId : Long): Unit = {
    jobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }
  /**
   * Dispatches on the routing key. Any other key is logged at info level and the message is
   * dropped without touching the job log.
   */
  override def execute(routingKey: String, message: JsValue): Unit = routingKey match {
    case IntegrationEngineRouting.INTEGRATION_BATHING_MEASURE =>
      executeGetMesureBathing(message)
    case other: String => LogUtil.info("Bad routing key => " + other)
  }

  /**
   * A message that fails JobParameters validation is logged only to the application log, because
   * no jobExecutionId is known yet. The job parameters must carry a user: calling .get on a
   * missing user throws before any import starts.
   */
  def executeGetMesureBathing(message : JsValue): Unit ={
    message.validate[JobParameters].fold(
      error => LogUtil.error("Error validate Json to execute integration :\n"
        + JsError.toJson(error).toString()),
      jobParameters => {
        // get job execution id from message
        val jobExecutionId: Long = jobParameters.jobExecutionId
        val user: String = jobParameters.user.get
        // Parses the filters from the job parameters, falling back to an empty BathingFilter;
        // producer and selectStationsMode are read from the result.
        val filters = JobUtil.getFilters[BathingFilter](jobParameters, jobExecutionId, jobLogUtil, BathingFilter(), false)
        // Producer used for the imported operations and samples
        val defaultProducer = filters.producer
        // Import mode: the first data type that corresponds to a DATA import mode
        val importMode = jobParameters.dataTypes.getOrElse(List("DATA_ADD_LAST_DATA"))
          .find(p => p.contains(ImportMode.DATA))
        // List of cities, departments or stations to import
        if (jobParameters.parameters.isDefined) {
          // Each parameter string is read according to the selected mode. Any other mode value has
          // no case here, so the match throws a MatchError.
          filters.selectStationsMode match {
            // City mode: each parameter is a city code whose bathing sites are fetched, then every
            // site's measures are imported.
            case "cityMode" => jobParameters.parameters.get.map(insee => {
              val url = "https://bathing-data.example/data/bathingWater/city?code=" + insee
              jobLogUtil.log(jobExecutionId, JobState.INFO, "Call url : " + url, insee)
              val listSite: Option[Seq[BathingSiteOutput]] =
                // A None result means nothing usable came back, and only a warning is logged for
                // that city.
                WSUtil.getWithAuth[Seq[BathingSiteOutput]](url, 4)
              // Launch import for each station
              if (listSite.isDefined) {
                listSite.get.map(idsite => {
                  // Builds a three-character department prefix by left-padding with zeros: "33"
                  // becomes "00033" and takeRight(3) keeps "033", while "2A" and "2B" both map to
                  // "002".
                  val part1: String = idsite.departmentCode match{
                    case "2A" => "002"
                    case "2B" => "002"
                    case _ => "000".concat(idsite.departmentCode).takeRight(3)
                  }
                  // The station code is the prefix followed by the site's object id, for example
                  // "033" plus an object id; the same code is used for the measures query and for
                  // station lookup.
                  val station = part1.concat(idsite.objectId)
                  val urlSite = "https://bathing-data.example/data/bathingWater/measures?code=" + station
                  jobLogUtil.log(jobExecutionId, JobState.INFO, "Call url : " + urlSite, station)
                  // Passes the site's label, city code and coordinates along, so a new station
                  // gets them and an existing one gets its location refreshed.
                  importMeasure(WSUtil.getWithAuth[Seq[BathingMeasureOutput]](urlSite, 4), station,
                    idsite.label, idsite.cityCode, jobExecutionId, user, defaultProducer, importMode,
                    idsite.xCoordinate, idsite.yCoordinate)
                })
              } else {
                jobLogUtil.log(jobExecutionId, JobState.WARNING, "No data found for the city ", insee)
              }
            })
            // Department mode works like city mode, except sites are queried by department code.
            case "departmentMode" => jobParameters.parameters.get.map(dept => {
              val url = "https://bathing-data.example/data/bathingWater/sites?departmentCode=" + dept
              jobLogUtil.log(jobExecutionId, JobState.INFO,"Call url : " + url , dept)
              val listSite: Option[Seq[BathingSiteOutput]] =
                WSUtil.getWithAuth[Seq[BathingSiteOutput]](url, 4)
              // Launch import for each station
              if (listSite.isDefined) {
                listSite.get.map(idsite => {
                  val part1: String = idsite.departmentCode match{
                    case "2A" => "002"
                    case "2B" => "002"
                    case _ => "000".concat(idsite.departmentCode).takeRight(3)
                  }
                  // Prefix and station code are built the same way as in city mode, so the same
                  // site yields the same station code in both modes.
                  val station = part1.concat(idsite.objectId)

                  val urlSite = "https://bathing-data.example/data/bathingWater/measures?code=" + station
                  jobLogUtil.log(jobExecutionId, JobState.INFO, "Call url : " + urlSite, station)
                  importMeasure(WSUtil.getWithAuth[Seq[BathingMeasureOutput]](urlSite, 4), station,
                    idsite.label, idsite.cityCode, jobExecutionId, user, defaultProducer, importMode,
                    idsite.xCoordinate, idsite.yCoordinate)
                })
              } else {
                jobLogUtil.log(jobExecutionId, JobState.WARNING, "No data found for the department ", dept )
              }
            })
            // Stations mode uses each parameter directly as the station code and as the name of
            // any new station. It has no city code and no coordinates, so an existing station's
            // location is left unchanged.
            case "stationsMode" => jobParameters.parameters.get.map { station =>
              val url = "https://bathing-data.example/data/bathingWater/measures?code=" + station
              jobLogUtil.log(jobExecutionId, JobState.INFO, "Call url : " + url, station)
              importMeasure(WSUtil.getWithAuth[Seq[BathingMeasureOutput]](url, 4), station,
                station, "", jobExecutionId, user, defaultProducer, importMode, None, None)
            }
          }
        } else {
          // Without a parameter list nothing is fetched, and the job is logged as an error.
          jobLogUtil.log(jobExecutionId, JobState.ERROR, "No parameters found ", "")
        }
      }
    )
  }
  // Import measures for each station
  def importMeasure(listMeasure: Option[Seq[BathingMeasureOutput]], code: String, name: String,
                    codeInsee: String, jobExecutionId: Long, user: String, defaultProducer: Option[Double],
                    usedImportMode: Option[String], xCoordinate: Option[Double], yCoordinate: Option[Double]): Unit = {
    // Only a None list is reported as missing data. Some(empty) still resolves or creates the
    // station and sends an empty batch.
    if (listMeasure.isDefined) {
      // Finds the station or creates it; a None id means the insert returned nothing, and the
      // station is then skipped without any log entry.
      val qualito: Option[Double] = getStation(code, name, codeInsee, jobExecutionId, user, xCoordinate, yCoordinate)
      // Measure dates must have the yyyy-MM-dd shape; any other form makes parseDateTime throw
      // outside the try below, which stops the whole job.
      val dtf = DateTimeFormat.forPattern("YYYY-MM-dd")
      // For each measure of a station : create analysis, operation and sample
      // Save analysis, operation and sample of all measures in 'data'
      if (qualito.isDefined) {
        // One CompleteOperationImport per measure, each pairing an operation and a sample on the
        // measure date with the analyses built from that measure.
        val data: Seq[CompleteOperationImport] = listMeasure.get.map { measure =>
          val anaList = getAnaFormated(measure, qualito.get, jobExecutionId, user)

          // The producer id is truncated from Double to Int, and the job execution id is recorded
          // on the operation; the remaining values are fixed constants.
          val operationImport = OperationImport(qualito.get, 0, dtf.parseDateTime(measure.date), None, None, None, None, None, None,
            None, None, None, None, None, None, None, None, defaultProducer.map(_.toInt), None, None, None,
            None, None, Some(3.0), None, None, None, None, None, None, None, None, None, None, None, None,
            None, None, None, None, Some(jobExecutionId), None, None, None, None, None, None)

          // The sample shares the operation's station, date and producer.
          val sampleImport = SampleImport(0, qualito.get, dtf.parseDateTime(measure.date), None, None, defaultProducer.map(_.toInt), None,
            None, None, None, None, None, None, None, None, None, None, None, None, None,
            Some("3"), None, None, None, None, None, None, None)
          CompleteOperationImport(operationImport, sampleImport, anaList, None, None, None, None, None)
        }
        // The station id is passed as an integer string, for example 1234.0 becomes "1234". A
        // failure is logged against this station code, so the remaining stations still run.
        try {
          quavoTroDao.importQuality(qualito.get.toInt.toString, code, jobExecutionId, data, user,
            Some(ImportOptions(importMode = usedImportMode)))
        }
        catch {
          case e: Throwable =>
            println(e)
            jobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, code)
        }
      }
    } else {
      jobLogUtil.log(jobExecutionId, JobState.WARNING, "No data found for the station ", code )
    }
  }
  // Selects and formats relevant analyzes
  def getAnaFormated(measure: BathingMeasureOutput, qualito: Double, jobExecutionId: Long, user: String): Seq[AnalysisImport] = {
    // Builds at most eight analyses in a fixed order: one for each optional measure field that is
    // present. A measure with no fields gives an empty list.
    var listAna: Seq[AnalysisImport] = Seq()
    val dtf = DateTimeFormat.forPattern("YYYY-MM-dd")
    if (measure.totalColiforms.isDefined) {
      val coliform = measure.totalColiforms.get
      listAna = listAna ++ Seq(AnalysisImport(qualito, 0, 0, 0,
        Some(dtf.parseDateTime(measure.date)), Some(dtf.parseDateTime(measure.date)),
        Some("1447"), None, Some("226"), None, None, Some(coliform.replace("<", "").replace(">", "").toDouble),
        if (coliform.contains(">")) {
          // A value containing ">" gets qualifier code "8", one containing "<" gets "9", and a
          // plain number gets "1". For example "<15" is stored as 15.0 with code "9".
          Some("8")
        } else if (coliform.contains("<")) {
          Some("9")
        } else {
          Some("1")
        }
        , None, None, None, None, Some("1"), Some("2"), Some("23"),
        None, None, None, None, None, None, None, None, None, None, None, None, None, None,
        None, None, None, None, None, None, None, None, None, None, None, None, None,
        Some(jobExecutionId), None, None, None
      ))
    }
    // Same parsing and qualifier rule as the total coliforms, under a different parameter code.
    if (measure.escherichiaColi.isDefined) {
      val coli = measure.escherichiaColi.get
      listAna = listAna ++ Seq(AnalysisImport(qualito, 0, 0, 0,
        Some(dtf.parseDateTime(measure.date)), Some(dtf.parseDateTime(measure.date)),
        Some("1449"), None, Some("226"), None, None, Some(coli.replace("<", "").replace(">", "").toDouble),
        if (coli.contains(">")) {
          Some("8")
        } else if (coli.contains("<")) {
          Some("9")
        } else {
          Some("1")
        }
        , None, None, None, None, Some("1"), Some("2"), Some("23"),
        None, None, None, None, None, None, None, None, None, None, None, None, None, None,
        None, None, None, None, None, None, None, None, None, None, None, None, None,
        Some(jobExecutionId), None, None, None
      ))
    }
    // Same parsing and qualifier rule again, under its own parameter code.
    if (measure.fecalStreptococci.isDefined) {
      val fecal = measure.fecalStreptococci.get
      listAna = listAna ++ Seq(AnalysisImport(qualito, 0, 0, 0,
        Some(dtf.parseDateTime(measure.date)), Some(dtf.parseDateTime(measure.date)),
        Some("5479"), None, Some("226"), None, None, Some(fecal.replace("<", "").replace(">", "").toDouble),
        if (fecal.contains(">")) {
          Some("8")
        } else if (fecal.contains("<")) {
          Some("9")
        } else {
          Some("1")
        }
        , None, None, None, None, Some("1"), Some("2"), Some("23"),
        None, None, None, None, None, None, None, None, None, None, None, None, None, None,
        None, None, None, None, None, None, None, None, None, None, None, None, None,
        Some(jobExecutionId), None, None, None
      ))
    }
    // Boolean presence fields are stored as a coded label: true maps to "Absence" and false to
    // "Présence", looked up in this field's code list.
    if (measure.mineralOils.isDefined) {
      val option: Option[SandreCode] =
        sandreCodeDao.findByLibelle("PARAMETRE.5479", if (measure.mineralOils.get){"Absence"}
        else {"Présence"})
      // getOrElse takes its argument by name, so the code is created only when the lookup finds
      // nothing. After that, later measures reuse the stored code id as the analysis value.
      val code: Int = option.map{
        code => code.code
      }.getOrElse(
        sandreCodeDao.createSandreCodeFromLabel(
          SandreCode("PARAMETRE.5479", 0, if (measure.mineralOils.get){"Absence"}
          else {"Présence"}, None, None, None, None, None, None, None, None, Some(jobExecutionId), Some(user), None), Some(user)))
      listAna = listAna ++ Seq(AnalysisImport(qualito, 0, 0, 0,
        Some(dtf.parseDateTime(measure.date)), Some(dtf.parseDateTime(measure.date)),
        Some("5479"), None, Some("162"), None, None, Some(code.toDouble),
        Some("1"), None, None, None, None, Some("1"), Some("2"), Some("23"),
        None, None, None, None, None, None, None, None, None, None, None, None, None, None,
        None, None, None, None, None, None, None, None, None, None, None, None, None,
        Some(jobExecutionId), None, None, None
      ))
    }
    // Same absence/presence coding as above, with its own code list and parameter.
    if (measure.phenols.isDefined) {
      val option: Option[SandreCode] = sandreCodeDao.findByLibelle("PARAMETRE.1440", if (measure.phenols.get){"Absence"} else {"Présence"})
      val code: Int = option.map {
        code => code.code
      }.getOrElse(
        sandreCodeDao.createSandreCodeFromLabel(
          SandreCode("PARAMETRE.1440", 0, if (measure.phenols.get) {"Absence"} else {"Présence"}, None, None, None, None, None, None, None, None, Some(jobExecutionId), Some(user), None), Some(user)))

      listAna = listAna ++ Seq(AnalysisImport(qualito, 0, 0, 0,
        Some(dtf.parseDateTime(measure.date)), Some(dtf.parseDateTime(measure.date)),
        Some("1440"), None, Some("162"), None, None, Some(code.toDouble),
        Some("1"), None, None, None, None, Some("1"), Some("2"), Some("23"),
        None, None, None, None, None, None, None, None, None, None, None, None, None, None,
        None, None, None, None, None, None, None, None, None, None, None, None, None,
        Some(jobExecutionId), None, None, None
      ))
    }
    // Same absence/presence coding again, with its own code list and parameter.
    if (measure.moss.isDefined) {
      val option: Option[SandreCode] = sandreCodeDao.findByLibelle("PARAMETRE.1444", if (measure.moss.get){"Absence"} else {"Présence"})
      val code: Int = option.map {
        code => code.code
      }.getOrElse(
        sandreCodeDao.createSandreCodeFromLabel(
          SandreCode("PARAMETRE.1444", 0, if (measure.moss.get) {"Absence"} else {"Présence"}, None, None, None, None, None, None, None, None, Some(jobExecutionId), Some(user), None), Some(user)))

      listAna = listAna ++ Seq(AnalysisImport(qualito, 0, 0, 0,
        Some(dtf.parseDateTime(measure.date)), Some(dtf.parseDateTime(measure.date)),
        Some("1444"), None, Some("162"), None, None, Some(code.toDouble),
        Some("1"), None, None, None, None, Some("1"), Some("2"), Some("23"),
        None, None, None, None, None, None, None, None, None, None, None, None, None, None,
        None, None, None, None, None, None, None, None, None, None, None, None, None,
        Some(jobExecutionId), None, None, None
      ))
    }
    // This boolean is stored directly as 1.0 when true and 0.0 when false, with no code-list
    // lookup and no unit.
    if (measure.coloringChange.isDefined) {
      val coloring = measure.coloringChange.get
      listAna = listAna ++ Seq(AnalysisImport(qualito, 0, 0, 0,
        Some(dtf.parseDateTime(measure.date)), Some(dtf.parseDateTime(measure.date)),
        Some("2948"), None, None, None, None, if (coloring) Some(1.0) else Some(0.0),
        Some("1"), None, None, None, None, Some("1"), Some("2"), Some("23"),
        None, None, None, None, None, None, None, None, None, None, None, None, None, None,
        None, None, None, None, None, None, None, None, None, None, None, None, None,
        Some(jobExecutionId), None, None, None
      ))
    }
    // The secchi text is used verbatim as the code-list label, so each distinct text gets its own
    // code the first time it is seen.
    if (measure.secchi.isDefined) {
      val option: Option[SandreCode] = sandreCodeDao.findByLibelle("PARAMETRE.1332", measure.secchi.get)
      val code: Int = option.map {
        code => code.code
      }.getOrElse(
        sandreCodeDao.createSandreCodeFromLabel(SandreCode("PARAMETRE.1332", 0, measure.secchi.get, None, None, None, None, None, None, None, None, Some(jobExecutionId), Some(user), None), Some(user)))

      listAna = listAna ++ Seq(AnalysisImport(qualito, 0, 0, 0,
        Some(dtf.parseDateTime(measure.date)), Some(dtf.parseDateTime(measure.date)),
        Some("1332"), None, Some("111"), None, None, Some(code.toDouble),
        Some("1"), None, None, None, None, Some("1"), Some("2"), Some("23"),
        None, None, None, None, None, None, None, None, None, None, None, None, None, None,
        None, None, None, None, None, None, None, None, None, None, None, None, None,
        Some(jobExecutionId), None, None, None
      ))
    }
    // The list is returned in the order the fields were checked above.
    listAna
  }

  // Returns the id of the station, creating it when it does not exist yet
  def getStation(code: String, name: String, codeInsee: String, jobExecutionId: Long, user: String,
                 xCoordinate: Option[Double], yCoordinate: Option[Double]): Option[Double] = {
    // Looks the station up by code; only when no station is found is a new one inserted with this
    // name, city code, coordinates and creating user.
    qualitometerDao.get(code) match {
      case None =>
        qualitometerDao.insert(QualitometerWithLinks(None, Some(code), Some(name), None,
          None, None, xCoordinate, yCoordinate, Some(31), None, None,
          Some(codeInsee), None, None, None, None, None, None, None, None, None, None, None, None,
          Some("12"), None, None, None, None, None, None, None, None, None, None,
          None, None, None, None, None, None, None, None, None, None, None,
          Some(user), None, None, None, Some(jobExecutionId.toInt),
          None, None, None, None, None, None, None, None, None, None, None,
          None, None, None, None, None, None, None, None, None, None, None)
        )match{
          // The second element of the insert result is taken as the new station's id.
          case Some(result) => Some(result._2.toDouble)
          case _ => None}
      case Some(station) =>
        // An existing station's location is overwritten only when an x coordinate is given, and a
        // y coordinate must then be present as well, since .get is called on it.
        if(xCoordinate.isDefined) qualitometerDao.updateLocalisation(user, station.id, xCoordinate.get, yCoordinate.get, 31)
        // Ids are returned as Double so both branches share the type that importMeasure expects.
        Some(station.id.toDouble)
    }
  }
}
