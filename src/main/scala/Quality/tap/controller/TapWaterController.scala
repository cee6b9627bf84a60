/*
 * Runs a job that pulls tap water installations, monitoring points, samplings and analysis results
 * from the source behind aqua6boTapWaterDao and writes them as installations, distribution units,
 * qualitometers, station links and quality operations. Control enters through execute, which sends
 * the integration routing key to integration. integration parses the job parameters, expands
 * department codes into station codes when needed, and calls threatmentStation once per code.
 * threatmentStation splits the date range into windows and fetches each window. It creates or
 * links the installations, registers parameters and units, and then integrates each point through
 * stationIntegration and samplingsIntegration, which hands off to manageAnalysis. The per-run
 * state is listIds, the ids logged at the end, and stationsPurgedMap, which is passed implicitly
 * so that a full history replace happens at most once per station in a run.
 */
package Quality.tap.controller

import java.text.NumberFormat
import java.util.Locale
import javax.inject.{Inject, Singleton}

import Quality.GenericFilter
import Quality.ades.dao.OperationDao
import Quality.tap.dao.Aqua6boTapWaterDao
import Quality.tap.domain.{TapWaterAnalysis, TapWaterInstallation, TapWaterMonitoringPoint, TapWaterSampling}
import api.Model
import city.dao.Aqua6boCityDao
import city.model.A6BO_City
import city.utils.CityUtils
import constant.ImportMode
import fr.aquasys.daeau.distribution_unit.domain.DistributionUnitWithLinks
import fr.aquasys.daeau.distribution_unit.itf.DistributionUnitDao
import fr.aquasys.daeau.distribution_unit.links.associatedTown.{DistributionAssociatedTown, DistributionAssociatedTownDao}
import fr.aquasys.daeau.installation.domain.InstallationWithLinks
import fr.aquasys.daeau.installation.itf.InstallationDao
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.daeau.production_unit.itf.ProductionUnitDao
import fr.aquasys.daeau.quality.QualityDao
import fr.aquasys.daeau.quality.chronicAnalysis.AnalysisImport
import fr.aquasys.daeau.quality.domain.QualitometerWithLinks
import fr.aquasys.daeau.quality.itf.{QualitometerDao, QualitometerPointDao}
import fr.aquasys.daeau.quality.model.{Qualitometer, QualitometerPoint}
import fr.aquasys.daeau.quality.operation.{CompleteOperationImport, OperationImport}
import fr.aquasys.daeau.quality.sample.SampleImport
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.contributor.model.Contributor
import fr.aquasys.daeau.referentials.fraction.itf.FractionDao
import fr.aquasys.daeau.referentials.parameter.itf.ParameterDao
import fr.aquasys.daeau.referentials.support.itf.SupportDao
import fr.aquasys.daeau.referentials.unit.itf.UnitDao
import fr.aquasys.daeau.station.links.stationlink.{StationLink, StationLinkDao}
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import quavoTro.anorms.AnormQualityImportDao
import quavoTro.itf.QuavoTroDao
import quavoTro.model.ImportOptions
import org.joda.time.{DateTime, DateTimeZone, Period}
import play.api.db.Database
import play.api.libs.json.{JsError, JsValue}
import util.JobParametersUtil
import util.qualito.{ParameterUtil, UnitUtil}

import scala.collection.mutable
import scala.collection.mutable.{HashMap, TreeSet}
import scala.util.Try

/**
 * Holds no per-call data except listIds, which integration resets at the start of each run, and
 * the shared French-locale number format.
 */
@Singleton
/**
  * Class that makes the Aqua6BO Tap Water integration
  */
class TapWaterController @Inject() (
  implicit jobLogUtil: JobLogUtil, database: Database, LogUtil: LogUtil, qualitometerDao: QualitometerDao,
  aqua6boTapWaterDao: Aqua6boTapWaterDao, contributorDao: ContributorsDao, supportDao: SupportDao,
  aqua6boCityDao: Aqua6boCityDao, operationDao: OperationDao, cityDao: CityDao, fractionDao: FractionDao,
  parameterDao: ParameterDao, installationDao: InstallationDao, qualitometerPointDao: QualitometerPointDao,
  distributionUnitDao: DistributionUnitDao, productionUnitDao: ProductionUnitDao, unitDao: UnitDao,
  stationLinkDao: StationLinkDao, qualityDao: QualityDao, anormQualityImportDao: AnormQualityImportDao,
  quavoTroDao: QuavoTroDao, db: Database,
  distributionAssociatedTownDao: DistributionAssociatedTownDao
) extends Model {

  /**
    * Returns the routing key of the controller
    *
    * @return the routing key
    */
  override def getRoutingKey(): String = IntegrationEngineRouting.TAP_WATER_MODEL_TOPIC

  /**
    * Catch an exception
    *
    * @param e the exception
    */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = jobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")

  /**
    * Call the method needed depending on the routing key
    *
    * @param routingKey The routing key depending on the method required
    * @param message The parameter as JSON
    */
  override def execute(routingKey: String, message: JsValue): Unit =
    // Only the tap water integration key does any work; any other key is logged at info level and
    // ignored.
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_TAP_WATER => integration(message)
      case other: String => LogUtil.info("Bad routing key => " + other)
    }

  /**
   * Collects the id of every qualitometer that reaches sample integration during one run. The
   * TreeSet keeps them sorted and unique, and the comma-separated list is logged as STATION_IDS
   * when the run ends.
   */
  private var listIds: TreeSet[Int] = new TreeSet[Int]()

  /**
   * French locale, so a comma is the decimal separator: "0,05" parses to 0.05. NumberFormat.parse
   * reads the longest numeric prefix and ignores any trailing text.
   */
  val format: NumberFormat = NumberFormat.getInstance(Locale.FRANCE)

  /**
    * Makes the integration of Aqua6BO tap water data
    */
  def integration(message: JsValue): Unit = {
    // When the JSON does not match JobParameters, only the validation errors are logged. No job
    // log entry is written, because no job execution id is known yet.
    message
      .validate[JobParameters]
      .fold(
        error => LogUtil.error("Fail to parse json :\n" + JsError.toJson(error).toString()),
        parameters => {
          // The run is refused with a job error if APPLICATION_TOKEN is absent from the process
          // environment. Its value is never read here.
          if (!sys.env.contains("APPLICATION_TOKEN")) {
            jobLogUtil.log(parameters.jobExecutionId, JobState.ERROR, "APPLICATION_TOKEN env is not in .env", "")
          } else {
            try {

              implicit val jobExecutionId: Long = parameters.jobExecutionId
              // Starts a fresh id set for this run, so the STATION_IDS log lists only stations
              // handled now.
              listIds = new TreeSet[Int]()
              val filter = JobUtil.getFilters(parameters, jobExecutionId, jobLogUtil, new TapWaterFilter(), false)

              // A default producer is required because every imported operation and sample takes
              // its producer from it. The exception thrown here is caught below and logged as a
              // job error.
              if(filter.producer.isEmpty){
                throw new Exception("Le producteur par défaut n'est pas renseigné. Veuillez en sélectionner un.")
              }
              // Created once per run and passed implicitly down to manageAnalysis, which records
              // each station whose history was replaced.
              implicit val stationsPurgedMap: HashMap[Int, Boolean] = new HashMap[Int, Boolean]

              (filter.codes, filter.codesType, filter.stationTypes) match {
                // The codes, the codes type and the station types must all be present; any missing
                // one falls to the warning case and nothing is imported.
                case (Some(codes), Some(codesType), Some(_)) =>
                  for (q <- codes) {
                    jobLogUtil.checkExecutionAbort(jobExecutionId)
                    jobLogUtil.log(jobExecutionId, JobState.INFO, "Start integration for code : " + q + " / types : " + filter.stationTypes.getOrElse(Nil).mkString(", "), q)

                    // Department codes are first resolved into station codes over the filter
                    // dates. The fallback start is a fixed date in the Europe/Paris zone and the
                    // fallback end is now. Each resolved station is then treated as stationCodes.
                    if(codesType == "departmentCodes"){
                      aqua6boTapWaterDao.getStations(q, codesType, filter.beginDate.getOrElse(new DateTime(2016, 1, 1, 0, 0, DateTimeZone.forID("Europe/Paris"))), filter.endDate.getOrElse(DateTime.now), Some(jobExecutionId), filter.stationTypes.getOrElse(Nil)) match {
                        case None => jobLogUtil.log(parameters.jobExecutionId, JobState.ERROR, "Error on data recuperation for code : " + q, q)
                        // distinct drops a station returned twice for the same department, so it
                        // is not integrated twice in one pass.
                        case Some(data) if data.nonEmpty => data.distinct.map(station => threatmentStation(filter, parameters, "stationCodes", station))
                        case Some(_) => jobLogUtil.log(parameters.jobExecutionId, JobState.NOTHING_TO_DO, "No data found for code : " + q, q)
                      }
                    }else{
                      threatmentStation(filter, parameters, codesType, q)
                    }
                  }
                case _ => jobLogUtil.log(jobExecutionId, JobState.WARNING, "No codes type in filters", "")

              }
              // Logged even when some codes failed, listing every id gathered before the end or
              // before the error.
              jobLogUtil.log(jobExecutionId, JobState.STATION_IDS, listIds.mkString(","), "")
            } catch {
              // An interruption is rethrown instead of being logged as an ordinary error, so it
              // still leaves the job.
              case e: InterruptedException => throw e
              case e: Exception =>
                LogUtil.printError(e)
                jobLogUtil.log(parameters.jobExecutionId, JobState.ERROR, e.getMessage, "")
            }
          }
        }
      )

  }

  /**
   * Imports one code over a series of date windows. It returns the codes of the points visited and
   * the next window number, which starts at 1 and goes up by one per window whatever the outcome.
   * The implicit jobExecutionId defaults to the one in the parameters.
   */
  def threatmentStation(filter: TapWaterFilter, parameters: JobParameters, codesType: String, code: String)(implicit jobExecutionId: Long = parameters.jobExecutionId, stationsPurgedMap: HashMap[Int, Boolean]): (Seq[String], Int) = {
    // Caches cities by INSEE code for this call, so each town is resolved through CityUtils at
    // most once across all windows and points.
    val cities = mutable.Map[String, A6BO_City]()
    val filters = JobUtil.getFilters(parameters, jobExecutionId, jobLogUtil, new GenericFilter(), logFilters = true)
    val filtersTW = JobUtil.getFilters(parameters, jobExecutionId, jobLogUtil, new TapWaterFilter(), logFilters = true)
    // Takes the first data type that contains ImportMode.DATA. When the parameters carry no data
    // types, DATA_ADD_LAST_DATA is assumed. With no match the mode is None, which later counts as
    // ADD_NEW_DATA.
    val importMode: Option[String] = parameters.dataTypes.getOrElse(Seq("DATA_ADD_LAST_DATA")).find(s => s.contains(ImportMode.DATA))
    // When false, existing qualitometers are only looked up and never rewritten.
    val si = filter.stationIntegration.getOrElse(false)

    val excludedProducers = filters.excludedProducers
    val defaultProducer = filter.producer
    val defaultLabo = filter.labo
    val defaultFraction = filter.fraction
    // Only stationCodes adapt the start to the last stored operation. Every other codes type uses
    // the filter dates as given.
    val intervals: Seq[(Option[DateTime], Option[DateTime])] =
      if(codesType == "stationCodes") {
        // Resumes from the start of the last operation stored for this code, restricted to the
        // campaign when one is set. With no operation, it uses a fixed early date minus one day,
        // so all history is fetched.
        if (importMode.contains(ImportMode.ADD_LAST_DATA)) {
          val firstDate = operationDao.getLastOperation(code, filters.campaignId.map(_.toDouble)) match {
            case Some(operation) => operation.start
            case _ => new DateTime(1980, 1, 1, 0, 0, DateTimeZone.forID("Europe/Paris")).minusDays(1)
          }
          buildIntervals(codesType, Some(firstDate), filter.endDate)
        } else if (importMode.contains(ImportMode.REPLACE_RECENT_HISTO)){
          val firstDate = operationDao.getLastOperation(code, filters.campaignId.map(_.toDouble)) match {
            case Some(operation) => operation.start
            case _ => new DateTime(1980, 1, 1, 0, 0, DateTimeZone.forID("Europe/Paris")).minusDays(1)
          }
          buildIntervals(codesType, Some(List(firstDate, new DateTime().minusMonths(filtersTW.recentHistoReplacePeriod.getOrElse(6))).minBy(_.getMillis())), Some(new DateTime()))
        } else {
          buildIntervals(codesType, filter.beginDate, filter.endDate)
        }
      } else {
        // Town codes and other types ignore the import mode. buildIntervals decides whether they
        // are split.
        buildIntervals(codesType, filter.beginDate, filter.endDate)
      }
    val size = intervals.length

    jobLogUtil.log(jobExecutionId, JobState.INFO, "Integration mode : " + importMode.getOrElse(ImportMode.ADD_NEW_DATA), "")

    // The accumulator holds the point codes already integrated in earlier windows and the 1-based
    // window number used in the "n / size" progress log.
    intervals.foldLeft((Seq.empty[String], 1))((fold, dates) => {
      jobLogUtil.checkExecutionAbort(jobExecutionId)
      jobLogUtil.log(parameters.jobExecutionId, JobState.INFO, fold._2 + " / " + size, code)

      // None means the fetch failed and is logged as an error; an empty result is only
      // informational. Both move on to the next window without stopping the run.
      aqua6boTapWaterDao.getSamplings(code, codesType, dates._1, dates._2, Some(jobExecutionId), filter.stationTypes.getOrElse(Nil)) match {
        case None => jobLogUtil.log(parameters.jobExecutionId, JobState.ERROR, "Error on data recuperation for code : " + code, code); (fold._1, fold._2 + 1)
        case Some(installations) if installations.nonEmpty =>
          // Gathers all samplings of all points before the installations are handled. It is used
          // only for the counts logged below.
          val samplings = installations.flatMap(_.points).flatMap(_.samplings)
          // First pass over the installations. It creates or updates installations and links
          // points whose qualitometer already exists. Points whose qualitometer is created later
          // in this window are linked by the second pass below.
          installations.map(insta => insta.`type` match {
            // CAP and MCA share the same handling. Nature ESO maps to installation type 0 and any
            // other nature maps to 8.
            case "CAP" =>
              val instId = installationDao.get(insta.code) match {
                case Some(inst) =>
                  // An existing installation is rewritten only when station integration is on. A
                  // town already stored is kept, and the point's INSEE town fills it only when it
                  // is empty.
                  if (filtersTW.stationIntegration.getOrElse(false)) {
                    installationDao.updateInstallation(inst.copy(
                      townCode = Some(inst.townCode.getOrElse(insta.inseecommune.getOrElse(""))),
                      installationType = if (insta.nature.equalsIgnoreCase("ESO")) Some(0) else Some(8)
                    ))
                  }
                  inst.id
                case _ =>
                  // A coordinate is used only when present and non-empty. A non-numeric value
                  // throws NumberFormatException, which ends the run through the catch in
                  // integration.
                  val (newId, _) = installationDao.insert(new InstallationWithLinks(None, Some(insta.code), Some(insta.name),
                    if (insta.nature.equalsIgnoreCase("ESO")) Some(0) else Some(8),
                    x = if (insta.coord_x.isDefined && insta.coord_x.get.size > 0) Some(insta.coord_x.get.toDouble) else None,
                    y = if (insta.coord_y.isDefined && insta.coord_y.get.size > 0) Some(insta.coord_y.get.toDouble) else None,
                    townCode = insta.inseecommune,
                    jobExecutionId = Some(jobExecutionId.toInt)))
                  newId
              }
              // Adds a type-7 link from the installation to the point only if no such link to that
              // point code exists yet, so repeated windows add no duplicates.
              insta.points.map(pt => qualitometerDao.get(pt.code) match {
                case Some(_) =>
                  if(!stationLinkDao.get(insta.code, 7).exists(st => st.stationLinkedCode == pt.code)){
                    stationLinkDao.add(StationLink(insta.code, 7, pt.code, 3, None))
                  }
                case None => None
              })
            case "MCA" =>
              val instId = installationDao.get(insta.code) match {
                case Some(inst) =>
                  if (filtersTW.stationIntegration.getOrElse(false)) {
                    installationDao.updateInstallation(inst.copy(
                      townCode = Some(inst.townCode.getOrElse(insta.inseecommune.getOrElse(""))),
                      installationType = if (insta.nature.equalsIgnoreCase("ESO")) Some(0) else Some(8)
                    ))
                  }
                  inst.id
                case _ =>
                  val (newId, _) = installationDao.insert(new InstallationWithLinks(None, Some(insta.code), Some(insta.name),
                    if (insta.nature.equalsIgnoreCase("ESO")) Some(0) else Some(8),
                    x = if (insta.coord_x.isDefined && insta.coord_x.get.size > 0) Some(insta.coord_x.get.toDouble) else None,
                    y = if (insta.coord_y.isDefined && insta.coord_y.get.size > 0) Some(insta.coord_y.get.toDouble) else None,
                    townCode = insta.inseecommune,
                    jobExecutionId = Some(jobExecutionId.toInt)))
                  newId
              }
              insta.points.map(pt => qualitometerDao.get(pt.code) match {
                case Some(_) =>
                  if(!stationLinkDao.get(insta.code, 7).exists(st => st.stationLinkedCode == pt.code)){
                    stationLinkDao.add(StationLink(insta.code, 7, pt.code, 3, None))
                  }
                case None => None
              })
            // Treatment installations always get installation type 14, whatever their nature.
            case "TTP" =>
              val instId = installationDao.get(insta.code) match {
                case Some(inst) =>
                  if (filtersTW.stationIntegration.getOrElse(false)) {
                    installationDao.updateInstallation(inst.copy(
                      townCode = Some(inst.townCode.getOrElse(insta.inseecommune.getOrElse(""))),
                      installationType = Some(14)
                    ))
                  }
                  inst.id
                case _ =>
                  val (newId, _) = installationDao.insert(new InstallationWithLinks(None, Some(insta.code), Some(insta.name),
                    Some(14),
                    x = if (insta.coord_x.isDefined && insta.coord_x.get.size > 0) Some(insta.coord_x.get.toDouble) else None,
                    y = if (insta.coord_y.isDefined && insta.coord_y.get.size > 0) Some(insta.coord_y.get.toDouble) else None,
                    townCode = insta.inseecommune,
                    jobExecutionId = Some(jobExecutionId.toInt)))
                  newId
              }
              insta.points.map(pt => qualitometerDao.get(pt.code) match {
                case Some(_) =>
                  if(!stationLinkDao.get(insta.code, 7).exists(st => st.stationLinkedCode == pt.code)){
                    stationLinkDao.add(StationLink(insta.code, 7, pt.code, 3, None))
                  }
                case None => None
              })
            // UDI entries become distribution units instead of installations and get type-6 links.
            // Each point with a non-empty INSEE code also adds its town to the unit's associated
            // towns.
            case "UDI" =>
              distributionUnitDao.get(insta.code) match {
                case Some(ui) =>
                  insta.points.map(pt => {
                    if(!stationLinkDao.get(ui.code.get, 6).exists(st => st.stationLinkedCode == pt.code)){
                      stationLinkDao.add(StationLink(ui.code.get, 6, pt.code, 3, None))
                    }
                    if (pt.inseeCode.nonEmpty) {
                      // Each associated-town insert runs in its own transaction.
                      // insertIfNotDefined is given the unit id and the single town to add.
                      db.withTransaction { implicit c =>
                        distributionAssociatedTownDao.insertIfNotDefined(ui.id.get, Seq(DistributionAssociatedTown(Some(ui.id.get.toLong), Some(pt.inseeCode), None, None)))
                      }
                    }
                  })
                case _ =>
                  // A missing unit is created through update with no id, and the returned id is
                  // used for the town associations.
                  val distributionUnit = new DistributionUnitWithLinks(None, Some(insta.code), Some(insta.name))
                  val (_, id) = distributionUnitDao.update(distributionUnit)
                  insta.points.map(pt => {
                    if(!stationLinkDao.get(insta.code, 6).exists(st => st.stationLinkedCode == pt.code)){
                      stationLinkDao.add(StationLink(insta.code, 6, pt.code, 3, None))
                    }
                    if (pt.inseeCode.nonEmpty) {
                      db.withTransaction { implicit c =>
                        distributionAssociatedTownDao.insertIfNotDefined(id, Seq(DistributionAssociatedTown(Some(id.toLong), Some(pt.inseeCode), None, None)))
                      }
                    }
                  })
              }
            case _ =>
          })
          val analysis = samplings.flatMap(_.results)
          jobLogUtil.log(jobExecutionId, JobState.INFO, "End call Aqua6BO, " + samplings.length + " samplings found," +  analysis.length + " analysis found.", code)

          val results = samplings.flatMap(_.results)
          // Chooses which parameter code to register. cdparam is used when it is non-empty, and
          // when it equals 99999 only if cdparamSE is null; otherwise cdparamSE is used. So
          // "99999" with cdparamSE set gives cdparamSE, while "99999" with cdparamSE null stays
          // "99999".
          val parametersResults: Seq[(String, Option[String])] = results.map(r => {
            if(r.cdparam != null && r.cdparam.length > 0 && (!r.cdparam.equalsIgnoreCase("99999") || r.cdparamSE == null)){
              (r.cdparam, None)
            }else{
              (r.cdparamSE, None)
            }
          })

          // Any failure while registering parameters or units is printed and swallowed, so the
          // import of stations and samples still goes ahead.
          try {
            ParameterUtil.handleParameters(parametersResults)(logUtil, jobLogUtil, parameterDao, db, jobExecutionId)
          }catch{
            case e: Throwable => println("pb param " + e)
          }
          val units: Seq[(String, Option[String])] = results.map(r => (r.cdUnitRef, None))

          try {
            UnitUtil.handleUnits(units)(logUtil, jobLogUtil, unitDao, db, jobExecutionId)
          }catch{
            case e: Throwable => println("pb unit " + e)
          }
          // Integrates every point of every installation and returns each point code visited,
          // whether or not a station was found, so later windows skip rewriting its description.
          val alreadyUpdate: Seq[String] = installations.flatMap(installation => {
            val points = installation.points
            points.map(p => {
              // Resolves the point's town from the cache or through CityUtils. A town that cannot
              // be resolved leaves the city as None, and the point is still integrated.
              cities.get(p.inseeCode) match {
                case Some(city) => (Some(city), p)
                case None =>
                  CityUtils.handleCity(p.inseeCode, logUtil) match {
                    case Some(x) => cities(p.inseeCode) = x; (Some(x), p)
                    case None => (None, p)
                  }
              }
            }).map(tuple => {

              // The nature stored on the qualitometer. TTP becomes "EMI", UDI becomes "DIS", and
              // CAP and all other types keep the installation's own nature.
              val nature = installation.`type` match {
                case "CAP" => installation.nature
                case "TTP"  => "EMI"
                case "UDI"  => "DIS"
                case _ => installation.nature
              }

              // The description is rewritten only when station integration is on and the point was
              // not already handled in an earlier window. Otherwise the existing id is reused as
              // it is.
              stationIntegration(si && !fold._1.contains(tuple._2.code), tuple._2.code, installation, tuple._2, code, tuple._1, Some(nature)) match {
                case None => jobLogUtil.log(jobExecutionId, JobState.WARNING, "Element not found", tuple._2.code)
                case Some(id) =>
                  // A failed BSS lookup is printed and replaced by Some(""), so the samples are
                  // still imported with an empty code.
                  val codeBss = try{
                    qualitometerDao.getBSSCode(id)
                  }catch{
                    case e: Throwable => println("pb getcodebss " + id + " " + e)
                      Some("")
                  }

                  // Uses the filter dates rather than the window dates, so a window that begins at
                  // the last operation can still return samplings that this filter drops.
                  val samplings = filterByDate(tuple._2.samplings, filter.beginDate, filter.endDate)

                  samplingsIntegration(excludedProducers, importMode, id, codeBss.getOrElse(""), parameters, samplings, defaultProducer, defaultLabo, defaultFraction, filters.campaignId, filtersTW.recentHistoReplacePeriod)
                  listIds.add(id.toInt)
              }
              // The point code goes into the accumulator even when no station id was found.
              tuple._2.code
            })
          })

          // Second pass, after the qualitometers have been created. It links newly created points
          // for CAP, TTP and UDI. Installations missing here are inserted with no coordinates or
          // town.
          installations.map(insta => insta.`type` match {
            case "CAP" =>
              val instId = installationDao.get(insta.code) match {
                case Some(inst) => inst.id
                case _ =>
                  val (newId, _) = installationDao.insert(new InstallationWithLinks(None, Some(insta.code), Some(insta.name),
                    if (insta.nature.equalsIgnoreCase("ESO")) Some(0) else Some(8),
                    jobExecutionId = Some(jobExecutionId.toInt)))
                  newId
              }
              insta.points.map(pt => qualitometerDao.get(pt.code) match {
                case Some(_) =>
                  if(!stationLinkDao.get(insta.code, 7).exists(st => st.stationLinkedCode == pt.code)){
                    stationLinkDao.add(StationLink(insta.code, 7, pt.code, 3, None))
                  }
                case None => None
              })
            case "TTP" =>
              val instId = installationDao.get(insta.code) match {
                case Some(inst) => inst.id
                case _ =>
                  val (newId, _) = installationDao.insert(new InstallationWithLinks(None, Some(insta.code), Some(insta.name),
                    Some(14),
                    jobExecutionId = Some(jobExecutionId.toInt)))
                  newId
              }
              insta.points.map(pt => qualitometerDao.get(pt.code) match {
                case Some(_) =>
                  if(!stationLinkDao.get(insta.code, 7).exists(st => st.stationLinkedCode == pt.code)){
                    stationLinkDao.add(StationLink(insta.code, 7, pt.code, 3, None))
                  }
                case None => None
              })
            case "UDI" =>
              distributionUnitDao.get(insta.code) match {
                case Some(ui) =>
                  insta.points.map(pt => {
                    if(!stationLinkDao.get(ui.code.get, 6).exists(st => st.stationLinkedCode == pt.code)){
                      stationLinkDao.add(StationLink(ui.code.get, 6, pt.code, 3, None))
                    }
                    if (pt.inseeCode.nonEmpty) {
                      db.withTransaction { implicit c =>
                        distributionAssociatedTownDao.insertIfNotDefined(ui.id.get, Seq(DistributionAssociatedTown(Some(ui.id.get.toLong), Some(pt.inseeCode), None, None)))
                      }
                    }
                  })
                case _ =>
                  val distributionUnit = new DistributionUnitWithLinks(None, Some(insta.code), Some(insta.name))
                  val (_, id) = distributionUnitDao.update(distributionUnit)
                  insta.points.map(pt => {
                    if(!stationLinkDao.get(insta.code, 6).exists(st => st.stationLinkedCode == pt.code)){
                      stationLinkDao.add(StationLink(insta.code, 6, pt.code, 3, None))
                    }
                    if (pt.inseeCode.nonEmpty) {
                      db.withTransaction { implicit c =>
                        distributionAssociatedTownDao.insertIfNotDefined(id, Seq(DistributionAssociatedTown(Some(id.toLong), Some(pt.inseeCode), None, None)))
                      }
                    }
                  })
              }
            case _ =>
          })

          (fold._1 ++ alreadyUpdate, fold._2 + 1)
        // The source answered with nothing for this window. This is logged as info and the counter
        // still advances.
        case Some(_) => jobLogUtil.log(parameters.jobExecutionId, JobState.INFO, "Aqua6Bo returns no results for code : " + code, code); (fold._1, fold._2 + 1)
      }
    })

  }

  /**
   * Both bounds are strict: a sampling dated exactly at the begin or end date is dropped. A
   * missing bound leaves that side open.
   */
  def filterByDate(samplings: Seq[TapWaterSampling], beginDate: Option[DateTime], endDate: Option[DateTime]):  Seq[TapWaterSampling] = {
    (beginDate, endDate) match {
      case (Some(b), Some(e)) => samplings.filter(s => s.time.isAfter(b) && s.time.isBefore(e))
      case (Some(b), None) => samplings.filter(s => s.time.isAfter(b))
      case (None, Some(e)) => samplings.filter(s => s.time.isBefore(e))
      case (None, None) => samplings
    }
  }

  /**
   * Town and station codes are cut into 6-month windows. The default start is a fixed date minus
   * one day and the default end is now. Any other codes type gets one unbounded window (None,
   * None), which fetches everything at once.
   */
  private def buildIntervals(codesType: String, beginDate: Option[DateTime], endDate: Option[DateTime]): Seq[(Option[DateTime], Option[DateTime])] = {
    (codesType: @unchecked) match {
      case "townCodes" =>
        val begin = beginDate.getOrElse(new DateTime(2016, 1, 1, 0, 0, DateTimeZone.forID("Europe/Paris")).minusDays(1))
        val end = endDate.getOrElse(DateTime.now)
        getListOfDate(begin, end, Period.months(6))
      case "stationCodes" =>
        val begin = beginDate.getOrElse(new DateTime(2016, 1, 1, 0, 0, DateTimeZone.forID("Europe/Paris")).minusDays(1))
        val end = endDate.getOrElse(DateTime.now)
        getListOfDate(begin, end, Period.months(6))
      case _ => List((None, None))
    }
  }

  /**
   * Returns Nil when begin is not before end, so the caller's fold does nothing.
   */
  def getListOfDate(beginDate: DateTime, endDate: DateTime, period: Period): Seq[(Option[DateTime], Option[DateTime])] =
    getListOfDateRec(Nil, beginDate, endDate, period)

  /**
    * Splits the range from beginDate to endDate into consecutive intervals of the given period
    */
  def getListOfDateRec(acc: Seq[(Option[DateTime], Option[DateTime])], beginDate: DateTime, endDate: DateTime, period: Period): Seq[(Option[DateTime], Option[DateTime])] = {
    // Example with begin B, end B+10 months and a 6-month period: the windows are (B, B+6m) and
    // (B+6m+1d, B+10m). The next begin, B+10m+1d, passes the end and stops the recursion.
    if (beginDate.getMillis >= endDate.getMillis) acc
    else {
      val newEnd = List(beginDate.plus(period), endDate).minBy(_.getMillis)
      // The next window starts one day after the previous end, so no day boundary falls in two
      // windows. The last window is clipped to endDate.
      getListOfDateRec(acc :+ ((Some(beginDate), Some(newEnd))), newEnd.plusDays(1), endDate, period)
    }
  }

  /**
    * Create or update a qualitometer (depending on whether it already exists) in the database with the data from Aqua6BO and return its id
    * @param integration Whether an existing qualitometer has to be updated
    * @param qualitoCode Code of the qualitometer
    * @param installation Installation linked to the point Data from Aqua6BO
    * @param point Monitoring point data from Aqua6BO
    * @return The id of the database object linked to the point
    */
  private def stationIntegration(integration: Boolean = true, qualitoCode: String, installation: TapWaterInstallation, point: TapWaterMonitoringPoint, code: String, city: Option[A6BO_City], typ: Option[String])(implicit jobExecutionId: Long): Option[Double] =
    // Returns the qualitometer id for the point. An existing station is rewritten from the point
    // data only when integration is true; otherwise its id is returned unchanged.
    qualitometerDao.get(qualitoCode) match {
      case Some(station: Qualitometer) =>
        if(integration){
          val qualito = point.updateQualitometer(installation, station, city, typ)
          createOrUpdateQualitometer(qualito, Some(jobExecutionId))
        }else{
          Some(station.id)
        }
      case None =>
        // A new station is built with id 0 and inserted. A built station whose id comes back
        // positive is not inserted, and None is returned.
        val qualito = point.toQualitometer(0, installation, city, typ)
        if (qualito.id <= 0){
         create(qualito, Some(jobExecutionId))
        }else{
          None
        }
    }

  /**
   * A positive id means an update. The id is returned even when no row changed, but success is
   * logged only when at least one row changed. A zero or negative id is sent to create.
   */
  def createOrUpdateQualitometer(qualito: Qualitometer, jobExecutionId: Option[Long]): Option[Double] = {
    if (qualito.id > 0) {
      val res = qualitometerDao.update(new QualitometerWithLinks(qualito))
      if (res > 0) {
        JobParametersUtil.jobLog(jobExecutionId, JobState.SUCCESS, "Station description updated successfully : " + qualito.code, qualito.code, " ")
      }
      Some(qualito.id)
    }else{
      create(qualito, jobExecutionId)
    }
  }

  /**
   * Succeeds only when the insert returns a positive row count, and then gives back the generated
   * id. A zero count and a missing result are both logged as errors and return None.
   */
  def create(qualito: Qualitometer, jobExecutionId: Option[Long]): Option[Double] = {
    qualitometerDao.insert(new QualitometerWithLinks(qualito)) match {
      case Some((result, id)) =>
        if (result > 0) {
          JobParametersUtil.jobLog(jobExecutionId, JobState.SUCCESS, "Station description created successfully : " + qualito.code, qualito.code, " ")
          Some(id)
        } else {
          JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Error during surface qualitometer creation : " + qualito.code, qualito.code, " ")
          None
        }
      case None =>
        JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Error during surface qualitometer creation : " + qualito.code, qualito.code, " ")
        None
    }
  }

  /**
    * Create Samplings and operations from Aqua6BO data depending on an existing qualitometer
    *  @param id Qualitometer ID
    * @param qualitoCode Qualitometer Code
    * @param parameters Job parameters given by the user
    * @param samplings Samplings data from Aqua6BO
    */
  def samplingsIntegration(excludedProducers: Option[Seq[Int]], importMode: Option[String], id: Double, qualitoCode: String, parameters: JobParameters, samplings: Seq[TapWaterSampling], defaultProducer: Option[Double], defaultLabo: Option[Double], defaultFraction: Option[Double], campaignId: Option[Int], recentHistoReplacePeriod: Option[Int])(implicit jobExecutionId: Long, stationsPurgedMap: HashMap[Int, Boolean]): Unit = {
    // The last stored date for this qualitometer. It filters samplings only when the mode is
    // exactly DATA_ADD_LAST_DATA, ignoring case.
    val lastDate: Option[DateTime] = qualityDao.getLastDate(id)
    if(importMode.isDefined && importMode.get.equalsIgnoreCase("DATA_ADD_LAST_DATA")) {
      jobLogUtil.log(jobExecutionId, JobState.INFO, "DATA filtered by date  : " + lastDate, qualitoCode)
    }

    // In add-last-data mode only samplings strictly after the last stored date are kept. In every
    // mode, samplings that share the same timestamp are collapsed to one, and the order of the
    // result is not defined.
    val list: Seq[TapWaterSampling] = (if(importMode.isDefined && importMode.get.equalsIgnoreCase("DATA_ADD_LAST_DATA")) {
      lastDate match {
        case Some(date) => samplings.filter(_.time.isAfter(date)).groupBy(_.time).map(_._2.head).toList
        case None => samplings.groupBy(_.time).map(_._2.head).toList
      }
    } else samplings.groupBy(_.time).map(_._2.head).toList)

    if (list.nonEmpty) {

      manageAnalysis(excludedProducers, importMode, list, qualitoCode, id, parameters.user, defaultProducer, defaultLabo, defaultFraction, campaignId, recentHistoReplacePeriod)
    }else{
       jobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No data found for surface qualitometer for code : " + qualitoCode, qualitoCode)
    }

  }

  /**
    * Create operations, samples and analysis from Aqua6BO data depending on an existing qualitometer
    * @param samplings List of samplings from Aqua6BO API
    * @param qualitoCode Qualitometer Code
    * @param qualitometerId Qualitometer ID
    * @param user Name of the user which request the import
    * @param jobExecutionId Current job execution ID
    */
  def manageAnalysis(excludedProducers: Option[Seq[Int]], importMode: Option[String], samplings: Seq[TapWaterSampling], qualitoCode: String, qualitometerId: Double, user: Option[String] = None, defaultProducer: Option[Double], defaultLabo: Option[Double], defaultFraction: Option[Double], campaignId: Option[Int], recentHistoReplacePeriod: Option[Int])(implicit jobExecutionId: Long, stationsPurgedMap: HashMap[Int, Boolean]): Unit = {
    jobLogUtil.log(jobExecutionId, JobState.INFO, samplings.size + " data found for surface qualitometer for code : " + qualitoCode, qualitoCode)

    // Maps a fraction code, written as an integer string, to a support code. It is loaded once per
    // call to manageAnalysis.
    val fractionSupport = supportDao.getFractionSupportMap()

    val completeOperations = samplings.map(samp => {
      // Gets the support of each analysis from its own fraction code, or from the default fraction
      // when the code is missing or empty. A fraction code that is not an integer throws
      // NumberFormatException. Codes absent from the map are skipped.
      val allAnalysisSupports = samp.results.flatMap(ana => {
        ana.cdfractionanalyse match {
          case Some(code) if code.nonEmpty => fractionSupport.get(code.toInt.toString)
          case _ =>
            if(defaultFraction.isDefined) {
              fractionSupport.get(defaultFraction.get.toInt.toString)
            }else{
              None
            }
        }
      })

      // A single support is kept only when every analysis agrees. For example, [5, 5] gives 5.0,
      // while [5, 7] or an empty list gives 3.0.
      val support: Option[Double] = (if(allAnalysisSupports.forall(_ == allAnalysisSupports.head)) {allAnalysisSupports.headOption.map(_.toDouble)}else{None}).orElse(Some(3.0))

      val operationImport = new OperationImport(
        qualitometerId,
        0,
        samp.time,
        comment = Some(samp.conclusion),
        producer = defaultProducer.map(_.toInt),
        samplerCode = samp.samplerSiret,
        support = support,
        jobExecutionId = Some(jobExecutionId),
        point = None)

      // The sample's lab comes from the first analysis for which getLabo finds a code. Its
      // fraction is the operation's support as an integer string.
      val sampleImport = new SampleImport(
        0,
        qualitometerId,
        samp.time,
        Some(samp.conclusion),
        producer = defaultProducer.map(_.toInt),
        producerRef = Some(samp.refprel),
        laboCode = samp.results.find(ana => getLabo(ana).isDefined).flatMap(ana => getLabo(ana)),
        fraction = support.map(_.toInt.toString)
      )

      // A sampling point is attached only when both coordinates are present. Its code joins them
      // as "x-y".
      val samplePoint: Option[QualitometerPoint] = if(samp.coord_x.isDefined && samp.coord_y.isDefined)
        Some(new QualitometerPoint(
        qualitometerId,
        startDepth = None,
        waterKind = None,
        start = Some(samp.time),
        x = samp.coord_x,
        y = samp.coord_y,
        support = support,
        code = Some(samp.coord_x.get + "-" + samp.coord_y.get)))
      else
        None

      // Each analysis result string is turned into a value, a remark code and a flag that marks a
      // quantification limit.
      val anaList = samp.results.map(ana => {
        // Parse the result qualifier into the value, the remark code and whether the value is a quantification limit
        val (res, remark, isLQ): (Option[Double], Option[String], Boolean) = ana.rqana.headOption match {
          case Some(letter) => letter match {
            case '#' => ana.rqana match {
              case "#VALUE!" => (None, Some("0"), false)
              case _ =>
                jobLogUtil.log(jobExecutionId, JobState.ERROR, "Error parsing rqana : " + ana.rqana, qualitoCode, "")
                (None, Some("0"), false)
            }
            // A "<" prefix marks a quantification limit: "<0,05" gives 0.05 with remark "10", and
            // the value is also stored as the limit. When the number cannot be parsed, the value
            // becomes 0.0 with remark "2".
            case '<' => Try(format.parse(ana.rqana.substring(1).trim).doubleValue()).toOption match {
              case Some(value) => (Some(value), Some("10"), true)
              case None => (Some(0.0), Some("2"), false)
            }
            // A ">" prefix keeps the parsed value with remark "3": ">3" gives 3.0. An unparsable
            // value is logged as an error and stored with no value and remark "0".
            case '>' => Try(format.parse(ana.rqana.substring(1).trim).doubleValue()).toOption match {
              case Some(value) => (Some(value), Some("3"), false)
              case None =>
                jobLogUtil.log(jobExecutionId, JobState.ERROR, "Error parsing rqana : " + ana.rqana, qualitoCode, "")
                (None, Some("0"), false)
            }
            // Several leading letters carry no value and get fixed remark codes. Only the full
            // word ABSENCE, in any case, is accepted among the words starting with 'A'.
            case '?' | 'D' | 'E' | 'N' | 'O' => (None, Some("0"), false)
            case 'A' =>
              if (ana.rqana.toUpperCase == "ABSENCE") {
                (None, Some("4"), false)
              } else {
                jobLogUtil.log(jobExecutionId, JobState.ERROR, "Error parsing rqana : " + ana.rqana, qualitoCode, "")
                (None, Some("0"), false)
              }
            case 'I' => (None, Some("5"), false)
            case 'P' => (None, Some("4"), false)
            case 'T' | 't' => (None, Some("7"), false)
            // Any other first character is read as a plain number, so "12,4" gives 12.4 with
            // remark "1". Text the parser cannot read is logged as a warning and stored with no
            // value and remark "0".
            case _ => Try(format.parse(ana.rqana).doubleValue()).toOption match {
              case Some(value) => (Some(value), Some("1"), false)
              case None =>
                jobLogUtil.log(jobExecutionId, JobState.WARNING, "Error parsing rqana : " + ana.rqana, qualitoCode, "")
                (None, Some("0"), false)
            }
          }
          // An empty result string is stored with no value and remark "0" rather than being
          // skipped.
          case None =>
            jobLogUtil.log(jobExecutionId, JobState.WARNING, "Empty rqana", qualitoCode, "")
            (None, Some("0"), false)
        }

        // The analysis takes the operation's date as its sampling date. It uses the same parameter
        // code choice as the parameter registration above, and cdUnitRefSE when cdUnitRef is
        // empty. Fraction "23" is the fallback, and blank references become None.
        new AnalysisImport(
          qualitometerId,
          0L,
          0,
          0,
          Some(operationImport.date),
          ana.date,
          if (ana.cdparam != null && ana.cdparam.length > 0 && (!ana.cdparam.equalsIgnoreCase("99999") || ana.cdparamSE == null)) Some(ana.cdparam) else Some(ana.cdparamSE),
          unit = if (ana.cdUnitRef.nonEmpty) Some(ana.cdUnitRef) else if (ana.cdUnitRefSE.nonEmpty) Some(ana.cdUnitRefSE) else None,
          result = res,
          remark = remark,
          insitu = ana.insituana match {
            // Only "L" and "T" set an in-situ code. Any other value leaves it undefined.
            case "L" => Some("2")
            case "T" => Some("1")
            case _ => None
          },
          quantificationLimit = if (isLQ) res else None,
          status = Some("1"),
          qualification = Some("2"),
          fraction = ana.cdfractionanalyse.orElse(Some("23")),
          laboCode = ana.labSiret,
          refAnalysisProducer = Some(ana.ref).filter(_.trim.nonEmpty),
          refLabo = ana.refEchantLabo.filter(_.trim.nonEmpty),
          receptionDate = ana.dateReceptEchant,
          jobExecutionId = Some(jobExecutionId))
      })

      new CompleteOperationImport(operationImport, sampleImport, anaList, samplePoint)
    })

    // REPLACE_HISTO applies only the first time a station is reached in this run. The station is
    // then recorded, and later windows use ADD_NEW_DATA so they do not wipe the data imported just
    // before.
    val usedImportMode = if (importMode.contains(ImportMode.REPLACE_HISTO) && stationsPurgedMap.contains(qualitometerId.toInt)) {
      ImportMode.ADD_NEW_DATA
    } else if (importMode.contains(ImportMode.REPLACE_HISTO) && !stationsPurgedMap.contains(qualitometerId.toInt)) {
      stationsPurgedMap.put(qualitometerId.toInt, true)
      ImportMode.REPLACE_HISTO
    } else {
      importMode.getOrElse(ImportMode.ADD_NEW_DATA)
    }

    // parameters.user must be set, because user.get throws NoSuchElementException on None.
    // Excluded producers, campaign and the recent-history period are passed through unchanged.
    quavoTroDao.importQuality(qualitometerId.toInt.toString, qualitoCode, jobExecutionId, completeOperations, user.get, importOptionsOpt = Some(ImportOptions(excludeProducers = excludedProducers, campaignId = campaignId, importMode = Some(usedImportMode), recentHistoReplacePeriod = recentHistoReplacePeriod)))

  }

  /**
   * Picks the first non-blank lab code, checking labSiret, then sandreLab, then cdlab. When all
   * three are missing or blank the result is None.
   */
  def getLabo(analysis: TapWaterAnalysis): Option[String] =
    if(analysis.labSiret.isDefined && analysis.labSiret.get.trim.nonEmpty){
      analysis.labSiret
    }else if(analysis.sandreLab.isDefined && analysis.sandreLab.get.trim.nonEmpty){
      analysis.sandreLab
    }else if(analysis.cdlab.isDefined && analysis.cdlab.get.trim.nonEmpty){
      analysis.cdlab
    }else{
      None
    }
  /**
    * Find the contributor that has the given siret or sandre code
    * @param code The code to find the contributor
    * @param contributors The list of contributors where to search
    * @return The contributor if found
    */
  def findContributor(code: Option[String], contributors: Seq[Contributor]): Option[Contributor] = {
    // Looks for a contributor whose sandre or siret code equals the given code. A None code always
    // returns None, and the first match in the list wins.
    code match {
      case Some(_) =>
        contributors.find(contributor => {
          contributor.sandre == code || contributor.siret == code
        })
      case _ => None
    }
  }

  /**
    * Return the id of the contributor if exists
    * @param contributorOption The possible contributor
    * @return The id if the contributor exists
    */
  def getContributorId(contributorOption: Option[Contributor]): Option[Double] = {
    // Gives the contributor's id, or None when there is no contributor.
    contributorOption match {
      case Some(contributor) => Some(contributor.id)
      case _ => None
    }
  }
}
