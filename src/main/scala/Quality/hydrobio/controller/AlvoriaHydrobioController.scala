/*
 * Imports hydrobiology data from a remote paged JSON API into the quality database, driven by a
 * job message. executeJobImport reads the job filters and runs, in order, the indice, taxon, fish
 * indicator and fish observation imports. Each import splits the requested date range into
 * one-year windows, builds one query URL per window and hands it to processUrl, which follows the
 * API's next-page links and passes each page to the matching threatmentData method. Those methods
 * group records by station and make sure the station exists through processUrlStation and
 * threatmentDataStation. They then find or create the sampling point and operation and write
 * indices, taxon lists, quality states, environmental conditions or fish observations. The
 * listStation set is reset for each job and shared by all four imports, so an existing station is
 * purged and refreshed at most once per job.
 */
package Quality.hydrobio.controller

import javax.inject.Inject

import Quality.ades.dao.AnormOperationDao
import Quality.ades.model.Operation

import Quality.hydrobio.{AlvoriaFishObsResult, AlvoriaFishResult, AlvoriaIndiceResult, AlvoriaStationResult, AlvoriaTaxonResult}
import Quality.hydrobio.filter.AlvoriaHydrobioFilter
import Quality.hydrobio.model.{FishAlvoria, FishObsAlvoria, IndiceAlvoria, StationAlvoria, TaxonAlvoria}
import Quality.surfaceQualitometer.controller.SurfaceQualitometerController
import api.Model
import constant.{ImportMode, JobState}
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.daeau.quality.domain.QualitometerWithLinks
import fr.aquasys.daeau.quality.domain.input.EnvironmentalConditionInput
import fr.aquasys.daeau.quality.itf._
import fr.aquasys.daeau.quality.model._
import fr.aquasys.daeau.referentials.city.domain.CityInput
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.city.model.CitySandre
import fr.aquasys.daeau.referentials.hydroEntity.HydroEntityDao
import fr.aquasys.daeau.referentials.methode.itf.MethodDao
import fr.aquasys.daeau.referentials.network.dao.NetworkDao
import fr.aquasys.daeau.referentials.network.domain.NetworkInput
import fr.aquasys.daeau.referentials.network.model.Network
import fr.aquasys.daeau.referentials.parameter.itf.ParameterDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.daeau.referentials.support.itf.SupportDao
import fr.aquasys.daeau.referentials.taxon.itf.TaxonDao
import fr.aquasys.daeau.referentials.watermass.domain.WatermassInput
import fr.aquasys.daeau.referentials.watermass.itf.WatermassDao
import fr.aquasys.daeau.referentials.watershed.itf.WatershedDao
import fr.aquasys.daeau.referentials.watershed.model.Watershed
import fr.aquasys.daeau.station.links.network.{StationNetwork, StationNetworkDao}
import fr.aquasys.daeau.station.links.watermass.StationWatermass
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import model.ImportQualityDefaultValue
import org.joda.time.{DateTime, DateTimeZone}
import org.joda.time.format.DateTimeFormat
import play.api.db.Database
import play.api.libs.json.{JsError, JsValue, Json}
import play.api.libs.ws.WSClient
import util.WSUtil
import util.qualito._

import scala.collection.mutable
import scala.util.Try

/**
 * Every injected dependency is declared implicit, so each DAO and utility is also available as an
 * implicit value anywhere inside the class body, not only where it is named explicitly.
 */
class AlvoriaHydrobioController @Inject() (implicit LogUtil: LogUtil, JobLogUtil: JobLogUtil,
                                          qualitometerDao: QualitometerDao,  StationNetworkDao: StationNetworkDao,
                                          operationDao: AnormOperationDao,  SupportDao: SupportDao,
                                          indicesDao: IndicesDao, hydrobioDao: HydrobioDao, networkDao: NetworkDao,
                                          db: Database, cityDao: CityDao, parameterDao: ParameterDao,
                                          watershedDao: WatershedDao, watermassDao: WatermassDao,
                                          qualityStateDao: QualityStateDao, taxonDao: TaxonDao, hydroEntityDao: HydroEntityDao,
                                          methodDao: MethodDao, qualitometerPointDao: QualitometerPointDao,
                                          environmentalConditionDao: EnvironmentalConditionDao,
                                          SurfaceQualitometerController: SurfaceQualitometerController,
                                          sandreCodeDao: SandreCodeDao, ws: WSClient)
  extends Model {

  private val dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss")
  /**
   * Codes of stations already handled in the current job. An existing station found here is
   * neither purged again nor re-fetched from the stations endpoint. The set is replaced by a fresh
   * empty one at the start of each executeJobImport. Because it is a field, it carries over
   * between the indice, taxon and fish passes of that job.
   */
  private var listStation: mutable.TreeSet[String] = new mutable.TreeSet[String]()

  override def execute(routingKey: String, message: JsValue): Unit = {
    // Only the hydrobio import routing key starts any work. Any other key is logged at info level
    // and ignored, and no job state is written for it.
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_HYDROBIO_IMPORT => executeJobImport(message)
      case key: String => LogUtil.info("Bad routing key => " + key)
    }
  }

  /**
   * This is the key this handler consumes, and it is the only key that execute acts on.
   */
  override def getRoutingKey(): String = IntegrationEngineRouting.INTEGRATION_HYDROBIO_IMPORT

  /**
   * Records the exception message as an ERROR entry of the given job execution, with the last log
   * argument left empty.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  /**
   * Returns a small JSON status string: an error 400 object when the message does not validate as
   * JobParameters, and a success 200 object once the selected imports have returned. Exceptions
   * thrown by the imports themselves are not caught here, so they reach the caller and its
   * handleError.
   */
  def executeJobImport(message: JsValue): String = {
    message.validate[JobParameters].fold(
      error => {
        print(error)
        LogUtil.error(s"Error validate Json to execute Quality.hydrobio integration :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      jobParameters => {
        implicit val jobExecutionId = jobParameters.jobExecutionId
        // The set is reset before anything else so that station codes from a previous job cannot
        // suppress the purge or the station refresh in this one.
        listStation = new mutable.TreeSet[String]()

        // The filters decide which imports run. Each import method rereads the filters from
        // jobParameters itself rather than receiving this value.
        val filters = JobUtil.getFilters[AlvoriaHydrobioFilter](jobParameters, jobExecutionId, JobLogUtil, new AlvoriaHydrobioFilter(), transcode = false)

        // The order matters. The first import to meet an existing station purges it when
        // DATA_REPLACE_HISTO is set and then records it in listStation. Later imports of the same
        // job therefore keep what earlier ones inserted.
        if(filters.addIndice.contains(true)) {
          executeAlvoriaIndiceImport(jobExecutionId, jobParameters)
        }
        if(filters.addTaxon.contains(true)) {
          executeAlvoriaTaxonImport(jobExecutionId, jobParameters)
        }
        if(filters.addFish.contains(true)) {
          // addFish enables both fish passes. Indicators run before observations, so a fish
          // operation created by the indicator pass for a station and date is found again by
          // findByDate in the observation pass instead of being duplicated.
          executeAlvoriaFishImport(jobExecutionId, jobParameters)
          executeAlvoriaFishObsImport(jobExecutionId, jobParameters)
        }

        Json.obj("success" -> 200).toString()
      }
    )
  }

  /**
   * Builds the indice query from the job filters. It calls processUrl once per full one-year
   * window of the sampling date range and once more for the remainder, each time with only the
   * indice flag set.
   */
  def executeAlvoriaIndiceImport(theJobExecutionId: Long, jobParameters: JobParameters): Unit = {
    implicit val jobExecutionId = theJobExecutionId
    val filters = JobUtil.getFilters[AlvoriaHydrobioFilter](jobParameters, jobExecutionId, JobLogUtil, new AlvoriaHydrobioFilter(), transcode = false)
    // Filter dates must be yyyy-MM-dd strings. Without date_first the range starts on 1989-12-31,
    // which is 1990-01-01 at midnight Paris time minus one day. Without date_end it ends at the
    // current instant.
    val dtf = DateTimeFormat.forPattern("YYYY-MM-dd")
    var dteDeb = if(filters.date_first.isDefined) dtf.parseDateTime(filters.date_first.get)
    else new DateTime(1990, 1, 1, 0, 0, DateTimeZone.forID("Europe/Paris")).minusDays(1)
    var dteEnd = if(filters.date_end.isDefined) dtf.parseDateTime(filters.date_end.get)
    else new DateTime
    // End of the first window, one year after the start. The loop below moves both bounds forward
    // by a year at a time.
    var dteEndTmp = dteDeb.plusYears(1)
    // The campaign is passed down to findByDate and to every new operation, so operations
    // belonging to another campaign are neither matched nor deleted.
    val campaign = filters.campaignId
    // Default producer, sampler and determiner for operations created by this import. An empty
    // ImportQualityDefaultValue is used when the filter gives none, which leaves those operation
    // fields empty.
    val oldDefaultValue = filters.qualityDefaultValue.getOrElse(new ImportQualityDefaultValue())
    // Takes the first dataTypes entry containing ImportMode.DATA. DATA_REPLACE_HISTO purges a
    // station's whole hydrobio history, and DATA_REPLACE_DATA deletes only the operations met
    // again; both are handled in the threatmentData methods.
    val importMode = jobParameters.dataTypes.getOrElse(List[String]()).find(_.contains(ImportMode.DATA))
    // user must be present. Option.get throws NoSuchElementException otherwise, and that happens
    // before the dataTypes check below.
    val user = jobParameters.user.get

    // Without dataTypes the indice import stops here after logging. The JSON string built in this
    // branch is discarded because the method returns Unit.
    jobParameters.dataTypes.isDefined match {
      case true =>
      case false =>
        LogUtil.error("Error validate Json to execute Quality.hydrobio integration : Integration données is mandatory \n")
        Json.obj("error" -> 400).toString()
        return
    }

    // The comparison ignores case, so any casing of DATA_REPLACE_HISTO triggers the purge of
    // existing stations.
    val purgeAll = importMode.isDefined && importMode.get.equalsIgnoreCase("DATA_REPLACE_HISTO")

    JobLogUtil.log(jobExecutionId, JobState.INFO, "Update station ? " +filters.stationUpdate.contains(true), "" )
    JobLogUtil.log(jobExecutionId, JobState.INFO, "Indice ? " +filters.addIndice.contains(true), "" )
    JobLogUtil.log(jobExecutionId, JobState.INFO, "Taxon ? " +filters.addTaxon.contains(true), "" )
    JobLogUtil.log(jobExecutionId, JobState.INFO, "Fish ? " +filters.addFish.contains(true), "" )
    JobLogUtil.log(jobExecutionId, JobState.INFO, "ImportMode : " + importMode, "" )

    var url = "https://alvoria.eaufrance.fr/api/v1/hydrobio/indices?"

    // Station selection works as follows. codesMode sends the station codes separated by commas.
    // filtersMode sends department codes when present, otherwise the city code. Any other mode
    // raises a MatchError, and a missing value in the chosen branch makes .get throw before any
    // request is sent.
    val filtreurl = filters.selectStationsMode match {
      case "codesMode" => "code_station_hydrobio=" + filters.stationCodes.get.mkString(",")
      case "filtersMode" => if (filters.departmentCodes.isDefined) "code_departement=" + filters.departmentCodes.get else "code_commune=" + filters.city.get
    }
    url += filtreurl

    // Example: date_first 2020-01-01 and date_end 2022-06-15 give requests for 2020-01-01 to
    // 2021-01-01 and 2021-01-01 to 2022-01-01. The loop then stops, because 2022-06-15 is not
    // after 2023-01-01. The request after the loop covers 2022-01-01 to 2022-06-15. Consecutive
    // windows share their boundary instant.
    while(dteEnd.isAfter(dteEndTmp)){
      // Dates are appended with DateTime.toString, which is the full ISO form with time and
      // offset. The fish imports send plain yyyy-MM-dd dates instead.
      var newUrl = url + "&date_debut_prelevement=" + dteDeb
      newUrl += "&date_fin_prelevement=" + dteEndTmp
      if(filters.supports.isDefined) newUrl += "&code_support=" + filters.supports.get.mkString(",")
      // size=20 asks for pages of 20 records. Further pages are reached through the next link in
      // each response, not by a page counter here.
      newUrl += "&format=json&size=20"

      // Only addIndice is passed through. The three other flags are Some(false), so processUrl
      // runs only the indice fetcher for this URL.
      processUrl(newUrl,purgeAll,importMode, user, filters.addIndice, Some(false), Some(false), Some(false), campaign, stationUpdate = filters.stationUpdate.contains(true), oldDefaultValue = oldDefaultValue)
      dteDeb = dteEndTmp
      dteEndTmp = dteDeb.plusYears(1)
    }

    // This is the remainder window, from the last window boundary to dteEnd. It is requested
    // unconditionally, so a range shorter than a year produces exactly this one request.
    var newUrl = url + "&date_debut_prelevement=" + dteDeb
    newUrl += "&date_fin_prelevement=" + dteEnd
    if(filters.supports.isDefined) newUrl += "&code_support=" + filters.supports.get.mkString(",")
    newUrl += "&format=json&size=20"
    processUrl(newUrl, purgeAll, importMode, user, filters.addIndice, Some(false), Some(false), Some(false), campaign, stationUpdate = filters.stationUpdate.contains(true), oldDefaultValue = oldDefaultValue)
  }

  /**
   * Uses the same windowing and station selection as executeAlvoriaIndiceImport, but against the
   * taxon endpoint and with only the taxon flag set. Unlike the indice import it does not stop
   * when dataTypes is absent; importMode is then None and purgeAll false.
   */
  def executeAlvoriaTaxonImport(theJobExecutionId: Long, jobParameters: JobParameters): Unit = {
    implicit val jobExecutionId = theJobExecutionId
    val filters = JobUtil.getFilters[AlvoriaHydrobioFilter](jobParameters, jobExecutionId, JobLogUtil, new AlvoriaHydrobioFilter(), transcode = false)
    val dtf = DateTimeFormat.forPattern("YYYY-MM-dd")
    val oldDefaultValue = filters.qualityDefaultValue.getOrElse(new ImportQualityDefaultValue())
    val importMode = jobParameters.dataTypes.getOrElse(List[String]()).find(_.contains(ImportMode.DATA))
    var dteDeb = if (filters.date_first.isDefined) dtf.parseDateTime(filters.date_first.get)
    else new DateTime(1990, 1, 1, 0, 0, DateTimeZone.forID("Europe/Paris")).minusDays(1)
    var dteEnd = if (filters.date_end.isDefined) dtf.parseDateTime(filters.date_end.get)
    else new DateTime
    var dteEndTmp = dteDeb.plusYears(1)
    val campaign = filters.campaignId
    val user = jobParameters.user.get

    val purgeAll = importMode.isDefined && importMode.get.equalsIgnoreCase("DATA_REPLACE_HISTO")

    var url = "https://alvoria.eaufrance.fr/api/v1/hydrobio/taxons?"

    val filtreurl = filters.selectStationsMode match {
      case "codesMode" => "code_station_hydrobio=" + filters.stationCodes.get.mkString(",")
      case "filtersMode" => if (filters.departmentCodes.isDefined) "code_departement=" + filters.departmentCodes.get else "code_commune=" + filters.city.get
    }
    url += filtreurl

    while(dteEnd.isAfter(dteEndTmp)){
      var newUrl = url + "&date_debut_prelevement=" + dteDeb
      newUrl += "&date_fin_prelevement=" + dteEndTmp
      if(filters.supports.isDefined) newUrl += "&code_support=" + filters.supports.get.mkString(",")
      newUrl += "&format=json&size=20"

      // The second flag carries addTaxon, which makes processUrl run only the taxon fetcher.
      processUrl(newUrl, purgeAll, importMode, user, Some(false), filters.addTaxon, Some(false), Some(false), campaign, stationUpdate = filters.stationUpdate.contains(true), oldDefaultValue = oldDefaultValue)
      dteDeb = dteEndTmp
      dteEndTmp = dteDeb.plusYears(1)
    }

    var newUrl = url + "&date_debut_prelevement=" + dteDeb
    newUrl += "&date_fin_prelevement=" + dteEnd
    if(filters.supports.isDefined)  newUrl += "&code_support=" + filters.supports.get.mkString(",")
    newUrl += "&format=json&size=20"
    processUrl(newUrl, purgeAll, importMode, user, Some(false), filters.addTaxon, Some(false), Some(false), campaign, stationUpdate = filters.stationUpdate.contains(true), oldDefaultValue = oldDefaultValue)
  }

  /**
   * Fish indicator import. Stations are filtered with code_station instead of
   * code_station_hydrobio, dates go in date_operation_min and date_operation_max, and no support
   * filter is sent.
   */
  def executeAlvoriaFishImport(theJobExecutionId: Long, jobParameters: JobParameters): Unit = {
    implicit val jobExecutionId = theJobExecutionId
    val filters = JobUtil.getFilters[AlvoriaHydrobioFilter](jobParameters, jobExecutionId, JobLogUtil, new AlvoriaHydrobioFilter(), transcode = false)
    val dtf = DateTimeFormat.forPattern("YYYY-MM-dd")
    val oldDefaultValue = filters.qualityDefaultValue.getOrElse(new ImportQualityDefaultValue())
    val importMode = jobParameters.dataTypes.getOrElse(List[String]()).find(_.contains(ImportMode.DATA))

    JobLogUtil.log(jobExecutionId, JobState.INFO, "Start Import Fish ", "")

    var dteDeb = if (filters.date_first.isDefined) dtf.parseDateTime(filters.date_first.get)
    else new DateTime(1990, 1, 1, 0, 0, DateTimeZone.forID("Europe/Paris")).minusDays(1)
    var dteEnd = if (filters.date_end.isDefined) dtf.parseDateTime(filters.date_end.get)
    else new DateTime
    var dteEndTmp = dteDeb.plusYears(1)
    val campaign = filters.campaignId
    val user = jobParameters.user.get

    val purgeAll = importMode.isDefined && importMode.get.equalsIgnoreCase("DATA_REPLACE_HISTO")

    var url = "https://alvoria.eaufrance.fr/api/v1/etat_piscicole/indicateurs?"

    val filtreurl = filters.selectStationsMode match {
      case "codesMode" => "code_station=" + filters.stationCodes.get.mkString(",")
      case "filtersMode" => if(filters.departmentCodes.isDefined) "code_departement=" + filters.departmentCodes.get else "code_commune=" + filters.city.get
    }
    url += filtreurl

    while(dteEnd.isAfter(dteEndTmp)){
      // toString with the date pattern drops the time and offset, so the window start
      // 2021-01-01T00:00:00.000+01:00 is sent as 2021-01-01.
      var newUrl = url + "&date_operation_min=" + dteDeb.toString("YYYY-MM-dd")
      newUrl += "&date_operation_max=" + dteEndTmp.toString("YYYY-MM-dd")
      newUrl += "&format=json&size=20"

      // The third flag carries addFish, so processUrl runs only the fish indicator fetcher.
      processUrl(newUrl, purgeAll, importMode, user, Some(false), Some(false), filters.addFish, Some(false), campaign, stationUpdate = filters.stationUpdate.contains(true), oldDefaultValue = oldDefaultValue)
      dteDeb = dteEndTmp
      dteEndTmp = dteDeb.plusYears(1)
    }

    var newUrl = url + "&date_operation_min=" + dteDeb.toString("YYYY-MM-dd")
    newUrl += "&date_operation_max=" + dteEnd.toString("YYYY-MM-dd")
    newUrl += "&format=json&size=20"
    processUrl(newUrl, purgeAll, importMode, user, Some(false), Some(false), filters.addFish, Some(false), campaign, stationUpdate = filters.stationUpdate.contains(true), oldDefaultValue = oldDefaultValue)
  }

  /**
   * Fish observation import. It is identical to executeAlvoriaFishImport except that it uses the
   * observations endpoint and passes addFish as the fourth flag, which selects the observation
   * fetcher in processUrl.
   */
  def executeAlvoriaFishObsImport(theJobExecutionId: Long, jobParameters: JobParameters): Unit = {
    implicit val jobExecutionId = theJobExecutionId
    val filters = JobUtil.getFilters[AlvoriaHydrobioFilter](jobParameters, jobExecutionId, JobLogUtil, new AlvoriaHydrobioFilter(), transcode = false)
    val dtf = DateTimeFormat.forPattern("YYYY-MM-dd")
    val oldDefaultValue = filters.qualityDefaultValue.getOrElse(new ImportQualityDefaultValue())
    val importMode = jobParameters.dataTypes.getOrElse(List[String]()).find(_.contains(ImportMode.DATA))

    JobLogUtil.log(jobExecutionId, JobState.INFO, "Start Import Fish ", "")

    var dteDeb = if (filters.date_first.isDefined) dtf.parseDateTime(filters.date_first.get)
    else new DateTime(1990, 1, 1, 0, 0, DateTimeZone.forID("Europe/Paris")).minusDays(1)
    var dteEnd = if (filters.date_end.isDefined) dtf.parseDateTime(filters.date_end.get)
    else new DateTime
    var dteEndTmp = dteDeb.plusYears(1)
    val campaign = filters.campaignId
    val user = jobParameters.user.get

    val purgeAll = importMode.isDefined && importMode.get.equalsIgnoreCase("DATA_REPLACE_HISTO")

    var url = "https://alvoria.eaufrance.fr/api/v1/etat_piscicole/observations?"

    val filtreurl = filters.selectStationsMode match {
      case "codesMode" => "code_station=" + filters.stationCodes.get.mkString(",")
      case "filtersMode" => if(filters.departmentCodes.isDefined) "code_departement=" + filters.departmentCodes.get else "code_commune=" + filters.city.get
    }
    url += filtreurl

    while(dteEnd.isAfter(dteEndTmp)) {
      var newUrl = url + "&date_operation_min=" + dteDeb.toString("YYYY-MM-dd")
      newUrl += "&date_operation_max=" + dteEndTmp.toString("YYYY-MM-dd")
      newUrl += "&format=json&size=20"

      // The fourth position is addFishObs in processUrl's signature, so this call reaches
      // processUrlFishObsWithTailRec with the same URL windows as the indicator pass.
      processUrl(newUrl, purgeAll, importMode, user, Some(false), Some(false), Some(false), filters.addFish, campaign, stationUpdate = filters.stationUpdate.contains(true), oldDefaultValue = oldDefaultValue)
      dteDeb = dteEndTmp
      dteEndTmp = dteDeb.plusYears(1)
    }

    var newUrl = url + "&date_operation_min=" + dteDeb.toString("YYYY-MM-dd")
    newUrl += "&date_operation_max=" + dteEnd.toString("YYYY-MM-dd")
    newUrl += "&format=json&size=20"
    processUrl(newUrl, purgeAll, importMode, user, Some(false), Some(false), Some(false),filters.addFish, campaign, stationUpdate = filters.stationUpdate.contains(true), oldDefaultValue = oldDefaultValue)
  }

  /**
   * Sends a first-page URL to the fetcher of each flag that is Some(true). The shown callers set
   * exactly one flag. Each fetcher starts with both its error and page counters at 0.
   */
  def processUrl(url: String, purgeAll: Boolean, importMode: Option[String], user: String, addIndice: Option[Boolean], addTaxon: Option[Boolean], addFish: Option[Boolean], addFishObs:Option[Boolean], campaign: Option[Double], nbError: Int = 0, nbPage: Int = 0, stationUpdate: Boolean, oldDefaultValue: ImportQualityDefaultValue)(implicit jobExecutionId: Long): Unit = {
    val typ = if(addIndice.contains(true)) "indice" else if(addTaxon.contains(true)) "taxon" else "poisson"

    // If several flags were true, their fetchers would run one after another on the same URL, each
    // decoding the response as its own result type.
    if(addIndice.contains(true))
      processUrlIndiceWithTailRec(url, purgeAll, importMode, user, campaign, 0, 0, stationUpdate, oldDefaultValue)
    if(addTaxon.contains(true))
      processUrlTaxonWithTailRec(url, purgeAll, importMode, user, campaign, 0, 0, stationUpdate, oldDefaultValue)

    if(addFish.contains(true))
      processUrlFishWithTailRec(url, purgeAll, importMode, user, campaign, 0, 0, stationUpdate, oldDefaultValue)

    if(addFishObs.contains(true))
      processUrlFishObsWithTailRec(url, purgeAll, importMode, user, campaign, 0, 0, stationUpdate, oldDefaultValue)

    // Each page is processed then the next one is followed; a failing call is retried up to 5 times
    def processUrlIndiceWithTailRec(url: String, purgeAll: Boolean, importMode: Option[String], user: String, campaign: Option[Double], nbError: Int = 0, nbPage: Int = 0, stationUpdate: Boolean, oldDefaultValue: ImportQualityDefaultValue): Unit = {
      // None from simpleGet sends the same URL round again. A decoded page supplies its records in
      // data and an optional next URL.
      WSUtil.simpleGet[AlvoriaIndiceResult](url) match {
        case None =>
          // nbError is not reset after a successful page, so the five retries are shared by the
          // whole chain of pages. nbPage is only incremented. After zero to four failures the
          // fetcher sleeps one second and retries. The sixth consecutive failure logs the URL and
          // ends the chain, so the remaining pages of that window are not fetched.
          if(nbError < 5){
            Thread.sleep(1000)
            processUrlIndiceWithTailRec(url, purgeAll, importMode, user, campaign, nbError + 1, nbPage + 1, stationUpdate, oldDefaultValue)
          }else{
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while getting indice via alvoria", "" )
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error calling alvoria with this url : " + url, "")
          }
        case Some(result) =>
          result.next match {
            case Some(next) =>
              // An error on a page that has a successor is logged and the next page is still
              // followed; an InterruptedException is swallowed without any log. The last page,
              // where next is None, is processed outside any try, so its exceptions reach the
              // caller.
              try {
                threatmentDataIndice(result.data, purgeAll, importMode, user, campaign, stationUpdate, oldDefaultValue)
              }catch {
                case i:InterruptedException => {}
                case t:Exception => LogUtil.printError(t); JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during execution", "" )
              }
              processUrlIndiceWithTailRec(next, purgeAll, importMode, user, campaign, nbError, nbPage + 1, stationUpdate, oldDefaultValue)
            case None => threatmentDataIndice(result.data, purgeAll, importMode, user, campaign, stationUpdate, oldDefaultValue)
          }
      }
    }

    def processUrlTaxonWithTailRec(url: String, purgeAll: Boolean, importMode: Option[String], user: String, campaign: Option[Double], nbError: Int = 0, nbPage: Int = 0, stationUpdate: Boolean, oldDefaultValue: ImportQualityDefaultValue): Unit = {
      WSUtil.simpleGet[AlvoriaTaxonResult](url) match {
        case None =>
          if(nbError < 5){
            // Unlike the indice fetcher, the taxon, fish and fish-observation fetchers retry
            // immediately without pausing between attempts.
            processUrlTaxonWithTailRec(url, purgeAll, importMode, user, campaign, nbError + 1, nbPage + 1, stationUpdate, oldDefaultValue)
          }else{
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while getting taxons via alvoria", "" )
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error calling alvoria with this url : " + url, "")
          }
        case Some(result) =>
          result.next match {
            case Some(next) =>
              try {
                threatmentDataTaxon(result.data, purgeAll, importMode, user, campaign, stationUpdate, oldDefaultValue)
              }catch {
                case i:InterruptedException => {}
                case t:Exception => LogUtil.printError(t); JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during execution", "" )
              }
              processUrlTaxonWithTailRec(next, purgeAll, importMode, user, campaign, nbError, nbPage + 1, stationUpdate, oldDefaultValue)
            case None => threatmentDataTaxon(result.data, purgeAll, importMode, user, campaign, stationUpdate, oldDefaultValue)
          }
      }
    }

    def processUrlFishWithTailRec(url: String, purgeAll: Boolean, importMode: Option[String], user: String, campaign: Option[Double], nbError: Int = 0, nbPage: Int = 0, stationUpdate: Boolean, oldDefaultValue: ImportQualityDefaultValue): Unit = {

      // Decodes pages as AlvoriaFishResult and gives their data to threatmentDataFish. Retry,
      // logging and exception handling follow the taxon fetcher.
      WSUtil.simpleGet[AlvoriaFishResult](url) match {
        case None =>
          if(nbError < 5){
            processUrlFishWithTailRec(url, purgeAll, importMode, user, campaign, nbError + 1, nbPage + 1, stationUpdate, oldDefaultValue)
          }else{
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while getting Fish via alvoria", "" )
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error calling alvoria with this url : " + url, "")
          }
        case Some(result) =>
          result.next match {
            case Some(next) =>
              try {
                threatmentDataFish(result.data, purgeAll, importMode, user, campaign, stationUpdate, oldDefaultValue)
              }catch {
                case i:InterruptedException => {}
                case t:Exception => LogUtil.printError(t); JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during execution", "" )
              }
              processUrlFishWithTailRec(next, purgeAll, importMode, user, campaign, nbError, nbPage + 1,  stationUpdate, oldDefaultValue)
            case None => threatmentDataFish(result.data, purgeAll, importMode, user, campaign, stationUpdate, oldDefaultValue)
          }
      }
    }

    def processUrlFishObsWithTailRec(url: String, purgeAll: Boolean, importMode: Option[String], user: String, campaign: Option[Double], nbError: Int = 0, nbPage: Int = 0, stationUpdate: Boolean, oldDefaultValue: ImportQualityDefaultValue): Unit = {

      // Decodes pages as AlvoriaFishObsResult for threatmentDataFishObs, with the same retry
      // rules. threatmentDataFishObs also catches its own exceptions, so a bad page rarely reaches
      // the try around it.
      WSUtil.simpleGet[AlvoriaFishObsResult](url) match {
        case None =>
          if(nbError < 5){
            processUrlFishObsWithTailRec(url, purgeAll, importMode, user, campaign, nbError + 1, nbPage + 1, stationUpdate, oldDefaultValue)
          }else{
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while getting Fish Obs via alvoria", "" )
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error calling alvoria with this url : " + url, "")
          }
        case Some(result) =>
          result.next match {
            case Some(next) =>
              try {
                threatmentDataFishObs(result.data, purgeAll, importMode, user, campaign, stationUpdate, oldDefaultValue)
              }catch {
                case i:InterruptedException => {}
                case t:Exception => LogUtil.printError(t); JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during execution", "" )
              }
              processUrlFishObsWithTailRec(next, purgeAll, importMode, user, campaign, nbError, nbPage + 1,  stationUpdate, oldDefaultValue)
            case None => threatmentDataFishObs(result.data, purgeAll, importMode, user, campaign, stationUpdate, oldDefaultValue)
          }
      }
    }
  }

  /**
   * Writes one page of indice records. For each station it resolves the qualitometer id and, under
   * DATA_REPLACE_DATA, deletes operations that will be replaced. It then finds or creates the
   * point and operation for each record and inserts the indice unless that parameter is already on
   * the operation.
   */
  def threatmentDataIndice(data: Seq[IndiceAlvoria], purgeAll: Boolean, importMode: Option[String], user: String, campaign: Option[Double], stationUpdate: Boolean, oldDefaultValue: ImportQualityDefaultValue)(implicit jobExecutionId: Long): Unit = {
    implicit val locale = new java.util.Locale("tr", "TR")
    implicit val timeZone = DateTimeZone.forID("Europe/Paris")
    // Timestamps are parsed with the yyyy-MM-dd'T'HH:mm:ss pattern as local Paris time, so no
    // offset is read from the text.
    implicit val formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").withLocale(locale).withZone(timeZone)

    // Grouping by station code lets the station checks, purge and refresh run once per station per
    // page instead of once per record.
    val groupedStation = data.groupBy(_.code_station_hydrobio)

    groupedStation.keys map  {
      station: String => {
        // A job abort is checked once per station, between stations, not between records.
        JobLogUtil.checkExecutionAbort(jobExecutionId)
        val qualito = qualitometerDao.findStation(station, station)
        val myStation =
          if(qualito.isDefined) {
            // An existing station is purged, under DATA_REPLACE_HISTO only, and refreshed from the
            // stations endpoint the first time this job meets it. Later pages and imports only
            // reuse its id.
            if(!listStation.exists(_.equals(station))) {
              if (purgeAll) operationDao.purgeAllHydrobio(station)

              processUrlStation("https://alvoria.eaufrance.fr/api/v1/hydrobio/stations_hydrobio?code_station_hydrobio=" + station + "&format=json&page=1&size=20",
                purgeAll, user, stationUpdate, station)

              listStation.add(station)
            }
            qualito.get.id
          }
          else {
            // A station that is unknown locally is fetched each time it is met and then looked up
            // again. If the fetch saved nothing, the id falls back to 0.0 and this page's records
            // are written against that id.
            processUrlStation("https://alvoria.eaufrance.fr/api/v1/hydrobio/stations_hydrobio?code_station_hydrobio=" + station + "&format=json&page=1&size=20",
              purgeAll, user, stationUpdate, station)

            listStation.add(station)
            val qualitoFind = qualitometerDao.findStation(station,station)
            qualitoFind.map(mqualito => mqualito.id).getOrElse(0.0)
          }

        // First pass, acting only under DATA_REPLACE_DATA. Each existing operation matching a
        // record's date, station, support and campaign is deleted, and the second pass below then
        // recreates it, so re-imported samplings are replaced rather than merged.
        val groupedStationDate = groupedStation(station).groupBy(_.date_prelevement)
        groupedStationDate.keys map {
          date_prelevement: String => {
            groupedStationDate(date_prelevement) map {
              indice => {
                // take(length - 1) drops the last character of the API timestamp before parsing,
                // so the value must be the pattern plus exactly one trailing character. For
                // example, 2021-05-03T10:30:00Z is read as 10:30 Paris time. code_support must
                // parse as a number.
                val listOpe = operationDao.findByDate(formatter.parseDateTime(date_prelevement.take(date_prelevement.length - 1)), myStation, None, None, Some(indice.code_support.toDouble), campaign)

                if (importMode.isDefined && importMode.get.equalsIgnoreCase("DATA_REPLACE_DATA") && listOpe.isDefined) {
                  operationDao.delete(listOpe.get)
                }
              }
            }
          }
        }

        var nbIndice = 0

        groupedStation(station) map {
          indice =>

            // The point is matched on support, station, coordinates and, when given, depth. The
            // projection code is converted with getProjection before PointPrel receives it.
            val thePoint = PointPrel(indice.code_support, myStation.toInt, indice.code_station_hydrobio, None, formatter.parseDateTime(indice.date_prelevement.take(indice.date_prelevement.length - 1)),
              indice.coordonnee_x, indice.coordonnee_y, if(indice.code_projection.isDefined) Some(getProjection(indice.code_projection.get.toDouble)) else None, jobExecutionId, indice.code_cours_eau, indice.libelle_support, None)
            // Find-or-create keeps one operation per station, date, support and campaign. A second
            // record of the same sampling reuses the operation inserted for the first.
            val listOpe = operationDao.findByDate(formatter.parseDateTime(indice.date_prelevement.take(indice.date_prelevement.length - 1)), myStation, None, None, Some(indice.code_support.toDouble), campaign)
            val codeOpe = if(listOpe.isDefined) {
                listOpe.get.id
            }else {
                // A new operation takes the sampling timestamp as both its start and start hour,
                // and the sampling code as its comment. Producer, sampler and determiner come from
                // the job's default values.
                val operation: Operation = new Operation(id = 0, qualitometer = myStation, point = Some(thePoint), comment = indice.code_prelevement,
                  start = formatter.parseDateTime(indice.date_prelevement.take(indice.date_prelevement.length - 1)), hourStart = Some(formatter.parseDateTime(indice.date_prelevement.take(indice.date_prelevement.length - 1))),
                  support = Some(indice.code_support.toInt.toDouble), campaign = campaign, jobexecutionid = Some(jobExecutionId.toInt),
                  producer = oldDefaultValue.producer.map(_.toDouble), sampler = oldDefaultValue.sampler.map(_.toDouble), codedeterminateur = oldDefaultValue.determiner.map(_.toDouble))
                JobLogUtil.log(jobExecutionId, JobState.INFO, "Add operation " + indice.code_prelevement.get, indice.code_station_hydrobio)
                // insert returns an Option. If no id comes back, .get throws, which ends this page
                // through the fetcher's try.
                operationDao.insert(operation, Some(jobExecutionId)).get
              }
            val listIndice = indicesDao.getOperationIndices(myStation, codeOpe)

            // Each indice parameter is stored at most once per operation. A record whose
            // code_indice is already among the operation's indices is skipped, not updated, so
            // re-imported values do not overwrite stored ones.
            if(!listIndice.exists(i => i.parameter.get.toInt == indice.code_indice.toInt )) {
              nbIndice += ThreatmentIndice(indice.code_indice, indice.libelle_indice, myStation, codeOpe, indice.resultat_indice, indice.code_qualification, indice.code_station_hydrobio, user)
            }
        }

        // The success line is logged once per station, with the number of indices inserted for
        // that station on this page.
        if (nbIndice > 0) {
          JobLogUtil.log(jobExecutionId, JobState.SUCCESS, nbIndice + " Indice(s) inserted with success", station)
        }
      }
    }
  }

  /**
   * Uses the same station and operation handling as threatmentDataIndice. Each record becomes a
   * row of the operation's taxon list, with its result placed in a column chosen from
   * code_type_resultat and code_lot.
   */
  def threatmentDataTaxon(data: Seq[TaxonAlvoria], purgeAll: Boolean, importMode: Option[String], user: String, campaign: Option[Double], stationUpdate: Boolean, oldDefaultValue: ImportQualityDefaultValue)(implicit jobExecutionId: Long): Unit = {
    val dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").withZoneUTC()

    implicit val locale = new java.util.Locale("tr", "TR")
    implicit val timeZone = DateTimeZone.forID("Europe/Paris")
    implicit val formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").withLocale(locale).withZone(timeZone)

    val groupedStation = data.groupBy(_.code_station_hydrobio)

    groupedStation.keys map  {
      station: String => {
        JobLogUtil.checkExecutionAbort(jobExecutionId)
        val qualito = qualitometerDao.findStation(station, station)
        val myStation =
          if(qualito.isDefined) {
            if(!listStation.exists(_.equals(station))) {
              if (purgeAll) operationDao.purgeAllHydrobio(station)

              processUrlStation("https://alvoria.eaufrance.fr/api/v1/hydrobio/stations_hydrobio?code_station_hydrobio=" + station + "&format=json&page=1&size=20",
                purgeAll, user, stationUpdate, station)

              listStation.add(station)
            }
            qualito.get.id
          }
          else {
            processUrlStation("https://alvoria.eaufrance.fr/api/v1/hydrobio/stations_hydrobio?code_station_hydrobio=" + station + "&format=json&page=1&size=20",
              purgeAll, user, stationUpdate, station)

            listStation.add(station)
            val qualitoFind = qualitometerDao.findStation(station, station)
            qualitoFind.map(mqualito => mqualito.id).getOrElse(0.0)
          }

        val groupedStationDate = groupedStation(station).groupBy(_.date_prelevement)
        groupedStationDate.keys map {
          date_prelevement: String => {
            groupedStationDate(date_prelevement) map {
              taxo => {
                // code_support must be present here, since .get is applied to it for the delete
                // lookup and again for the find-or-create below.
                val listOpe = operationDao.findByDate(formatter.parseDateTime(date_prelevement.take(date_prelevement.length - 1)), myStation, None, None, Some(taxo.code_support.get.toDouble), campaign)

                if (importMode.isDefined && importMode.get.equalsIgnoreCase("DATA_REPLACE_DATA") && listOpe.isDefined) {
                  operationDao.delete(listOpe.get)
                }
              }
            }
          }
        }

        groupedStation(station) map {
          taxo =>

            val thePoint = PointPrel(if(taxo.code_support.isDefined) taxo.code_support.get.toString else "", myStation.toInt, taxo.code_station_hydrobio, None, formatter.parseDateTime(taxo.date_prelevement.take(taxo.date_prelevement.length - 1)),
              taxo.coordonnee_x, taxo.coordonnee_y, if(taxo.code_projection.isDefined) Some(getProjection(taxo.code_projection.get.toDouble)) else None, jobExecutionId, taxo.code_cours_eau, taxo.libelle_support, None)

            val listOpe = operationDao.findByDate(formatter.parseDateTime(taxo.date_prelevement.take(taxo.date_prelevement.length - 1)), myStation, None, None, Some(taxo.code_support.get.toDouble), campaign)
            // If no operation exists for this date, station, support and campaign, one is created.
            // Its support is the integer part of code_support, for example 13.7 becomes 13.0.
            val codeOpe =
              if(listOpe.isDefined)
                listOpe.get.id
              else {
                val operation = new Operation(id = 0, qualitometer = myStation, point = Some(thePoint), campaign = campaign, comment = taxo.code_prelevement,
                  start = formatter.parseDateTime(taxo.date_prelevement.take(taxo.date_prelevement.length -1 )), hourStart = Some(formatter.parseDateTime(taxo.date_prelevement.take(taxo.date_prelevement.length -1))),
                  support = taxo.code_support.map{code_support => code_support.toInt.toDouble}, jobexecutionid = Some(jobExecutionId.toInt),
                  producer = oldDefaultValue.producer.map(_.toDouble), sampler = oldDefaultValue.sampler.map(_.toDouble), codedeterminateur = oldDefaultValue.determiner.map(_.toDouble))

                JobLogUtil.log(jobExecutionId, JobState.INFO, "Add operation " + taxo.code_prelevement.get, taxo.code_station_hydrobio)

                operationDao.insert(operation, Some(jobExecutionId)).get
              }

            // Besides NBR and BIOVOL, the row spreads the result by lot. Type 1 with lot B, ending
            // -B or ending -2 goes to CP_NBR, and type 3 with those lots goes to CP_BIOVOL. Lot C,
            // ending -C or ending -3 goes to CP_NBR2 or CP_BIOVOL2. Type 1 with lot C2 goes to
            // NBR10. Type 1 lots containing P1 to P9 go to vNBR1 to vNBR9. listTaxon holds the
            // taxa already on the operation.
            val listTaxon = hydrobioDao.getOperationList(myStation.toInt, codeOpe.toInt)

            // code_type_resultat is read with .get throughout, so it must be present. NBR gets
            // resultat_taxon when the type is 4, when code_lot is absent, or when the type is 1
            // and the lot is A-like (A, F1, F2, containing GPSL, ending -A or -1) or the taxon is
            // 8989. BIOVOL gets it when code_lot is absent, or when the type is 3 and the lot is
            // A-like or the taxon is 8989. Examples: type 1 lot A fills only NBR, type 3 lot A
            // only BIOVOL, type 1 lot B only CP_NBR.
            val mytaxon: QualitometerOperationList = new QualitometerOperationList(myStation, codeOpe, 0, Some(1),
              taxo.code_appel_taxon,
              if(!taxo.code_type_resultat.get.equalsIgnoreCase("4") &&
                (!taxo.code_type_resultat.get.equalsIgnoreCase("1") ||
                  ((!taxo.code_lot.isDefined ||
                    (!taxo.code_lot.get.equalsIgnoreCase("A") && !taxo.code_lot.get.contains("GPSL") && !taxo.code_lot.get.endsWith("-A") && !taxo.code_lot.get.endsWith("-1") && !taxo.code_lot.get.equalsIgnoreCase("F1") && !taxo.code_lot.get.equalsIgnoreCase("F2"))) ) &&
                    (!taxo.code_appel_taxon.isDefined || !taxo.code_appel_taxon.get.equalsIgnoreCase("8989"))) && taxo.code_lot.isDefined) None else Some(taxo.resultat_taxon.get), //NBR
              if(taxo.code_type_resultat.get.equalsIgnoreCase("3") && (taxo.code_lot.isDefined && (taxo.code_lot.get.equalsIgnoreCase("A") || taxo.code_lot.get.contains("GPSL")  || taxo.code_lot.get.endsWith("-A") || taxo.code_lot.get.endsWith("-1") || taxo.code_lot.get.equalsIgnoreCase("F1") || taxo.code_lot.get.equalsIgnoreCase("F2")) || (taxo.code_appel_taxon.isDefined && taxo.code_appel_taxon.get.equalsIgnoreCase("8989"))) || (!taxo.code_lot.isDefined)) Some(taxo.resultat_taxon.get) else None, //BIOVOL
              if(taxo.code_type_resultat.get.equalsIgnoreCase("1") && taxo.code_lot.isDefined && (taxo.code_lot.get.equalsIgnoreCase("B")  || taxo.code_lot.get.endsWith("-B") || taxo.code_lot.get.endsWith("-2"))) Some(taxo.resultat_taxon.get) else None,  //CP_NBR
              if(taxo.code_type_resultat.get.equalsIgnoreCase("3") && taxo.code_lot.isDefined && (taxo.code_lot.get.equalsIgnoreCase("B")  || taxo.code_lot.get.endsWith("-B") || taxo.code_lot.get.endsWith("-2"))) Some(taxo.resultat_taxon.get) else None,  //CP_BIOVOL
              if(taxo.code_type_resultat.get.equalsIgnoreCase("1") && taxo.code_lot.isDefined && (taxo.code_lot.get.equalsIgnoreCase("C") || taxo.code_lot.get.endsWith("-C")   || taxo.code_lot.get.endsWith("-3"))) Some(taxo.resultat_taxon.get) else None,   //CP_NBR2
              if(taxo.code_type_resultat.get.equalsIgnoreCase("3") && taxo.code_lot.isDefined && (taxo.code_lot.get.equalsIgnoreCase("C") || taxo.code_lot.get.endsWith("-C")   || taxo.code_lot.get.endsWith("-3"))) Some(taxo.resultat_taxon.get) else None,   //CP_BIOVOL2
              None,                                                                                    //NBR90
              None, None, None,                                                                        //CELLMM3
              None,                                                                                    //BIOVOL90
              if(taxo.code_type_resultat.get.equalsIgnoreCase("1") && taxo.code_lot.isDefined && taxo.code_lot.get.equalsIgnoreCase("C2")) Some(taxo.resultat_taxon.get) else None,     //NBR10
              if(taxo.code_type_resultat.get.equalsIgnoreCase("1") && taxo.code_type_resultat.get.equalsIgnoreCase("1") && taxo.code_lot.isDefined && taxo.code_lot.get.contains("P1")) Some(taxo.resultat_taxon.get) else None,   // vNBR1
              if(taxo.code_type_resultat.get.equalsIgnoreCase("1") && taxo.code_lot.isDefined && taxo.code_lot.get.contains("P2")) Some(taxo.resultat_taxon.get) else None,   // vNBR2
              if(taxo.code_type_resultat.get.equalsIgnoreCase("1") && taxo.code_lot.isDefined && taxo.code_lot.get.contains("P3")) Some(taxo.resultat_taxon.get) else None,   // vNBR3
              if(taxo.code_type_resultat.get.equalsIgnoreCase("1") && taxo.code_lot.isDefined && taxo.code_lot.get.contains("P4")) Some(taxo.resultat_taxon.get) else None,   // vNBR4
              if(taxo.code_type_resultat.get.equalsIgnoreCase("1") && taxo.code_lot.isDefined && taxo.code_lot.get.contains("P5")) Some(taxo.resultat_taxon.get) else None,   // vNBR5
              if(taxo.code_type_resultat.get.equalsIgnoreCase("1") && taxo.code_lot.isDefined && taxo.code_lot.get.contains("P6")) Some(taxo.resultat_taxon.get) else None,   // vNBR6
              if(taxo.code_type_resultat.get.equalsIgnoreCase("1") && taxo.code_lot.isDefined && taxo.code_lot.get.contains("P7")) Some(taxo.resultat_taxon.get) else None,   // vNBR7
              if(taxo.code_type_resultat.get.equalsIgnoreCase("1") && taxo.code_lot.isDefined && taxo.code_lot.get.contains("P8")) Some(taxo.resultat_taxon.get) else None,   // vNBR8
              if(taxo.code_type_resultat.get.equalsIgnoreCase("1") && taxo.code_lot.isDefined && taxo.code_lot.get.contains("P9")) Some(taxo.resultat_taxon.get) else None,   // vNBR9
              None,                                                                                    // vNBR10
              None,                                                                                    // vNBR11
              None,                                                                                    // vNBR12
              None                                                                                     // vNBR13
            )

            if(taxo.code_appel_taxon.get.equalsIgnoreCase("892") ){
              println(taxo)
            }
            // This choice only changes the log wording. Both branches call
            // createOrUpdateOperationList when the result type is 4, 1 or 3, and skip the write
            // for any other type.
            if(!listTaxon.exists(l => if(l.taxon.isDefined) l.taxon.get == taxo.code_appel_taxon.get else l.taxon == taxo.code_appel_taxon)) {
              JobLogUtil.log(jobExecutionId, JobState.INFO, "Add Liste Taxon " + taxo.code_appel_taxon.get + " for operation " + taxo.code_prelevement.get + " at date " + taxo.date_prelevement.take(taxo.date_prelevement.length - 1), taxo.code_station_hydrobio)

              if(taxo.code_appel_taxon.isDefined){
                // A newly listed taxon code is passed with its label, and no third value, to
                // TaxonUtil.handleTaxons before the row is written.
                TaxonUtil.handleTaxons(Seq((taxo.code_appel_taxon.get, taxo.libelle_appel_taxon, None)))
              }

              // Rows are written only for result types 4, 1 and 3. A record of another type is
              // logged as added but not stored.
              if(taxo.code_type_resultat.isDefined && (taxo.code_type_resultat.get.equalsIgnoreCase("4") || taxo.code_type_resultat.get.equalsIgnoreCase("1") || taxo.code_type_resultat.get.equalsIgnoreCase("3"))) {
                hydrobioDao.createOrUpdateOperationList(mytaxon)
                JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Liste Taxon inserted with success", taxo.code_station_hydrobio)
              }

            } else {
              JobLogUtil.log(jobExecutionId, JobState.INFO, "Update Liste Taxon " + taxo.code_appel_taxon.get + " for operation " + taxo.code_prelevement.get + " at date " + taxo.date_prelevement.take(taxo.date_prelevement.length - 1), taxo.code_station_hydrobio)

              if(taxo.code_type_resultat.isDefined && (taxo.code_type_resultat.get.equalsIgnoreCase("4") || taxo.code_type_resultat.get.equalsIgnoreCase("1") || taxo.code_type_resultat.get.equalsIgnoreCase("3"))) {
                hydrobioDao.createOrUpdateOperationList(mytaxon)
                JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Liste Taxon updated with success", taxo.code_station_hydrobio)
              }

            }
        }
      }
    }
  }

  /**
   * Fetches a station page and saves its stations through threatmentDataStation, following next
   * links recursively. Unlike the data fetchers it makes a single attempt: a failed call only logs
   * two errors, and the caller's second findStation then finds nothing. Exceptions are not caught
   * here, so they go up to the page's caller.
   */
  def processUrlStation(url: String, purgeAll: Boolean, user: String,stationUpdate: Boolean, station: String)(implicit jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.INFO, "Calling hydrobio station (" + station +") with this url : " + url, station , "")
    WSUtil.simpleGet[AlvoriaStationResult](url) match {
      case None =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while getting station via alvoria", station , "")
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error calling alvoria with this url : " + url, station, "")
      case Some(result) =>
        result.next match {
          case Some(next) =>
            threatmentDataStation(result.data, purgeAll, user, stationUpdate)
            processUrlStation(next,purgeAll, user, stationUpdate, station)
          case None => threatmentDataStation(result.data, purgeAll, user, stationUpdate)
        }
    }

  }

  /**
   * Creates a station that is unknown locally, or rewrites an existing one when stationUpdate is
   * set. Otherwise the existing id is kept and nothing is written. Network, city, water mass and
   * watershed references are looked up by code and created when missing before the station itself
   * is saved.
   */
  def threatmentDataStation(data: Seq[StationAlvoria], purgeAll: Boolean, user: String, stationUpdate: Boolean)(implicit jobExecutionId: Long): Unit = {
    data.foreach {
      statio => {
        // A job abort is checked once per station record of the page.
        JobLogUtil.checkExecutionAbort(jobExecutionId)
        val qualito =  qualitometerDao.findStation(statio.code_station_hydrobio, statio.code_station_hydrobio)
        // An existing station is only rewritten when the station update is requested
        val station = if(qualito.isDefined && !stationUpdate) {
          qualito.get.id
        }else {
          if(!qualito.isDefined) {
            JobLogUtil.log(jobExecutionId, JobState.INFO, "creation de la station : " + statio.code_station_hydrobio, statio.code_station_hydrobio)
          }
          // Networks are resolved by Sandre code. A missing one is created with the first network
          // label that contains its code, or no label if none does, and is linked by the code that
          // create returns. libelles_reseaux must be present when a network has to be created.
          var listReseau: Seq[StationNetwork] = Seq()
          if(statio.codes_reseaux.isDefined) {
            statio.codes_reseaux.get.map {
              r =>
                val reso: Option[Network] = networkDao.getBySandreCode(r)
                if (reso.isDefined) {
                  listReseau = listReseau ++ Seq(new StationNetwork(0, Some(reso.get.code), None, None))
                } else {
                  val rrr = new NetworkInput(0, statio.libelles_reseaux.get.find(l => l.contains(r)), Some(r), sandreCode = Some(r), jobExecutionId = Some(jobExecutionId))
                  val resoo = networkDao.create(rrr, Some(user))
                  listReseau = listReseau ++ Seq(new StationNetwork(0, Some(resoo._2), None, None))
                }
            }
          }
          //Ici on s'occupe du CodeCommune
          cityDao.get(statio.code_commune.get) match {
            // code_commune is required here because .get is applied to it. A known city is left
            // unchanged, and an unknown one is inserted with the API's label.
            case Some(mycity) => None
            case None =>
              cityDao.insert(new CitySandre(statio.code_commune.get,statio.libelle_commune))
          }

          // Cette partie est relative aux codes Masse d'eau
          val  watermasCode = if(statio.code_masse_eau.isDefined) {
            // An unknown water mass is created, and the code returned by the create is linked to the
            // station.
            val watermass = watermassDao.get(statio.code_masse_eau.get)
            // When the water mass is created, the API code fills both the first and second fields
            // of WatermassInput and the API label the third; every other attribute is left empty.
            if(watermass.isDefined) {
              Some(watermass.get.code)
            }else{
              val watermass =  new WatermassInput(statio.code_masse_eau.get, Some(statio.code_masse_eau.get), statio.libelle_masse_eau,None,
                None,None,None,None,None,
                None,None,None, None, None,None,None,None,None,None, None, None, None)
              val (message, id) = watermassDao.create(watermass)
              Some(id)
            }
          }else {
            None
          }

          // At most one water mass link is built, carrying the code as a string.
          val link_water = if(watermasCode.isDefined) {
            Some(Seq(new StationWatermass(0, watermasCode.get.toString, None, None, None)))
          }else {
            None
          }

          // The watershed id is found by code or created from the API code and label. create must
          // return a value, otherwise .get throws and the page's processing stops.
          val watershedCode = statio.code_bassin match {
            case Some(codeWS) =>
              watershedDao.getbyCode(codeWS)  match {
                case Some(watershed) => Some(watershed.id)
                case None =>
                  val waters = new Watershed(0, statio.code_bassin, statio.libelle_bassin)
                  Some(watershedDao.create(waters).get.toDouble)
              }
            case None => None
          }

          // C'est ici qu'on enregistre la station
          val qualitometer = new QualitometerWithLinks(if(!qualito.isDefined) None else Some(qualito.get.id), Some(statio.code_station_hydrobio), statio.libelle_station_hydrobio, Some(12),
            x = statio.coordonnee_x, y = statio.coordonnee_y, state = Some(1), status = Some("1"),
            projection = if(statio.code_projection.isDefined) Some(26) else None, townCode = statio.code_commune,
            watershedCode = watershedCode, link_watermasses = link_water, jobExecutionId = Some(jobExecutionId.toInt),
            link_networks = Some(listReseau)
          )
          // Insert when the station was not found; otherwise update the found id with the freshly
          // built values. These include the fixed state 1, status "1", the value 12 and projection
          // 26, which is set whenever the API supplies any projection code.
          if(!qualito.isDefined) {
            val result = qualitometerDao.insert(qualitometer)
            JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Station created with success", statio.code_station_hydrobio)
            result.get._2
          }
          else {
            val result = qualitometerDao.update(qualitometer)
            JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "The station has been updated", statio.code_station_hydrobio)
            result
          }
        }
      }
    }
  }

  /**
   * Writes one page of fish indicator records. For each station it resolves the qualitometer,
   * optionally refreshes station attributes from the first record, and deletes operations to be
   * replaced. For each record it then stores the fish quality class, the point, the operation, up
   * to ten indices, the taxon list and two environmental conditions.
   */
  def threatmentDataFish(data: Seq[FishAlvoria], purgeAll: Boolean, importMode: Option[String], user: String, campaign: Option[Double], stationUpdate: Boolean, oldDefaultValue: ImportQualityDefaultValue)(implicit jobExecutionId: Long): Unit = {
    val dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").withZoneUTC()

    implicit val locale = new java.util.Locale("tr", "TR")
    implicit val timeZone = DateTimeZone.forID("Europe/Paris")
    implicit val formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").withLocale(locale).withZone(timeZone)
    // These are the quality states whose national code contains EQPOIS. The first one is used for
    // each fish class below, so at least one must exist whenever a record has ipr_code_classe.
    val etatFish: Seq[QualityState] = qualityStateDao.getAllQualityState.filter(x => x.codeNational.getOrElse("").contains("EQPOIS"))

    val groupedStation = data.groupBy(_.code_station)
    groupedStation.keys map {
      station => {
        // Unlike the indice, taxon and station writers, this loop does not check for a job abort.
        val qualito = qualitometerDao.findStation(station, station)
        val myStation = if(qualito.isDefined) {
          if(!listStation.exists(_.equals(station))) {
            if (purgeAll) operationDao.purgeAllHydrobio(station)

            processUrlStation("https://alvoria.eaufrance.fr/api/v1/hydrobio/stations_hydrobio?code_station_hydrobio=" + station + "&format=json&page=1&size=20",
              purgeAll, user, stationUpdate, station)

            listStation.add(station)
          }
          qualito.get.id
        } else {
          processUrlStation("https://alvoria.eaufrance.fr/api/v1/hydrobio/stations_hydrobio?code_station_hydrobio=" + station + "&format=json&page=1&size=20",
            purgeAll, user, stationUpdate, station)

          listStation.add(station)
          val qualitoFind = qualitometerDao.findStation(station,station)
          qualitoFind.map(mqualito => mqualito.id).getOrElse(0.0)
        }

        // When stationUpdate is set, station attributes come from the first record of the
        // station's group on this page; later records of the same station are not consulted for
        // them.
        if (stationUpdate) {
          val infoStation = groupedStation(station).head
          val watershed = if (infoStation.code_bassin.isDefined) {
            val codeWatershed = watershedDao.getbyCode(infoStation.code_bassin.get)
            if (codeWatershed.isDefined) Some(codeWatershed.get.id.toDouble)
            else Some(watershedDao.create(new Watershed(0, Some(infoStation.code_bassin.get), infoStation.libelle_bassin)).get.toDouble)
          } else {
            None
          }

          // i pairs each collection device code with the label at the same position in
          // libelles_dispositifs_collecte. That list must be present and long enough whenever a
          // device code is not found.
          var i = 0
          val netWork = if (infoStation.codes_dispositifs_collecte.isDefined) {
            infoStation.codes_dispositifs_collecte.get.map {
              collect =>
                val codenetWork = networkDao.get(collect.toInt)
                val network = if (codenetWork.isDefined) {
                  new StationNetwork(myStation.toInt, Some(collect.toInt), None, None)
                } else {
                  new StationNetwork(myStation.toInt, Some(networkDao.create(new NetworkInput(collect.toInt, Some(infoStation.libelles_dispositifs_collecte.get(i)),
                    sandreCode = None, jobExecutionId = Some(jobExecutionId)), Some(user))._2), None, None)
                }
                i = i + 1
                network
            }
          } else {
            Nil
          }

          // Commune: the code is kept when the city exists; otherwise the city is created and the
          // code returned by create is used.
          val commune = if (infoStation.code_commune.isDefined) {
            val codeComune = cityDao.get(infoStation.code_commune.get)
            if (codeComune.isDefined) Some(infoStation.code_commune.get)
            else Some(cityDao.create(new CityInput(infoStation.code_commune.get, infoStation.libelle_commune))._1)
          } else {
            None
          }

          val entiteHydro = None

          // The fishing protocol text is mapped to a method code. Any other text gives 1, and an
          // absent protocol gives None.
          val vProtocolePêche = if (infoStation.protocole_peche.isDefined) {
            infoStation.protocole_peche.get match {
              case "Pêche partielle sur berge" => Some(1197)
              case "Pêche complète à un ou plusieurs passages" => Some(1130)
              case "Pêche par ambiances" => Some(1196)
              case "Pêche partielle par points" => Some(1124)
              case _ => Some(1)
            }
          } else {
            None
          }

          // The four method codes are passed with their labels to MethodUtil.handleMethodsTupple
          // on every station update, whichever protocol the station uses.
          MethodUtil.handleMethodsTupple(Seq(("1130", Some("Pêche complète à un ou plusieurs passages"))))
          MethodUtil.handleMethodsTupple(Seq(("1124", Some("Pêche partielle par points"))))
          MethodUtil.handleMethodsTupple(Seq(("1196", Some("Pêche par ambiances"))))
          MethodUtil.handleMethodsTupple(Seq(("1197", Some("Pêche partielle sur berge"))))

          // Operation objectives are joined with spaces and cut to 70 characters; for example,
          // Seq("A", "B") gives "A B".
          val vFinality = if (infoStation.objectifs_operation.isDefined) Some(infoStation.objectifs_operation.get.mkString(" ").take(70)) else None

          // The station is re-read with its links and changed through copy, so fields not named
          // here keep their stored values. hydrologicalCode keeps the stored one because
          // entiteHydro is None.
          val qualitoWithLinks = qualitometerDao.getWithLinks(myStation.toInt)
          if (qualitoWithLinks.isDefined) {
            val copyQualito = qualitoWithLinks.get.copy(slope = infoStation.ipr_pente, x = infoStation.coordonnee_x_station, y = infoStation.coordonnee_y_station,
              projection = if (infoStation.code_projection_station.isDefined) Some(getProjection(infoStation.code_projection_station.get.toDouble)) else None,
              finality = vFinality, distanceSource = infoStation.ipr_distance_source, method = vProtocolePêche,
              watershedArea = infoStation.ipr_superficie_bassin_versant, watershed = watershed, townCode = commune,
              hydrologicalCode = entiteHydro.orElse(qualitoWithLinks.get.hydrologicalCode))
            qualitometerDao.update(copyQualito)
          }
        }

        val groupedStationDate = groupedStation(station).groupBy(_.date_operation)
        groupedStationDate.keys map {
          date_operation =>
            groupedStationDate(date_operation) map {
              fish => {
                // Fish operations are looked up and created with support 4, both in this delete
                // pass and in the find-or-create below, so the two passes target the same
                // operations.
                val listOpe = operationDao.findByDate(formatter.parseDateTime(date_operation.take(date_operation.length - 1)), myStation, None, None, Some(4), campaign)

                if (importMode.isDefined && importMode.get.equalsIgnoreCase("DATA_REPLACE_DATA") && listOpe.isDefined) {
                  operationDao.delete(listOpe.get)
                }
              }
            }
        }

        var nbIndice = 0
        groupedStation(station) map {
          fish => {
            // The fish class is stored as a quality state dated at the operation. If the station
            // already has any state, updateQualitometerStates receives the new one; otherwise the
            // state is created.
            if(fish.ipr_code_classe.isDefined) {
              val newEtat = new QualitometerState(myStation, etatFish.head.id, Some(formatter.parseDateTime(fish.date_operation.take(fish.date_operation.length - 1))),
              Some(fish.ipr_code_classe.get.toDouble))
              val listeEtat = qualityStateDao.getQualitometerStates(myStation)
              if(listeEtat.size > 0) {
                qualityStateDao.updateQualitometerStates(myStation, Seq(newEtat))
              }else {
                qualityStateDao.create(newEtat)
              }
            }
            // Point comment: the lieu-dit and the precise location joined by a space when both
            // exist, otherwise whichever one is present, or None.
            val commentaire = if(fish.lieu_dit_point_prelevement.isDefined)
              if(fish.localisation_precise_point_prelevement.isDefined) {
                Some(fish.lieu_dit_point_prelevement.get+" "+fish.localisation_precise_point_prelevement.get)
              } else {
                fish.lieu_dit_point_prelevement
              }
              else {
                fish.localisation_precise_point_prelevement
              }

            // Fish points use support 4 and the IPR depth, so the same coordinates at another
            // depth give a separate point. The projection code is passed unconverted, and
            // PointPrel converts it with getProjection.
            val thePoint: Int = PointPrel("4", myStation.toInt, fish.code_station, fish.ipr_profondeur, formatter.parseDateTime(fish.date_operation.take(fish.date_operation.length - 1)),
              fish.coordonnee_x_point_prelevement, fish.coordonnee_y_point_prelevement, if(fish.code_projection_point_prelevement.isDefined) Some(fish.code_projection_point_prelevement.get.toDouble) else None,
              jobExecutionId, fish.code_point_prelevement, Some("Poissons"), commentaire
            )

            // Validation state of the operation: Validé niveau 1 gives qualification 2, Validé
            // niveau 2 gives 3, any other text 1, and no value None. The result is used for new
            // operations and environmental conditions.
            val vQualification = fish.etat_avancement_operation match {
              case Some("Validé niveau 1") => Some(2.toDouble)
              case Some("Validé niveau 2") => Some(3.toDouble)
              case Some(_) => Some(1.toDouble)
              case None => None
            }

            val listOpe = operationDao.findByDate(formatter.parseDateTime(fish.date_operation.take(fish.date_operation.length - 1)), myStation, None, None, Some(4), campaign)
            val codeOpe = if(listOpe.isDefined) {
              listOpe.get.id
            }else {
              val operation = new Operation(id = 0, point = Some(thePoint), qualitometer = myStation,
                start = formatter.parseDateTime(fish.date_operation.take(fish.date_operation.length -1 )), hourStart = Some(formatter.parseDateTime(fish.date_operation.take(fish.date_operation.length -1))),
                support = Some(4), campaign = campaign, qualification = vQualification, jobexecutionid = Some(jobExecutionId.toInt),
                producer = oldDefaultValue.producer.map(_.toDouble), sampler = oldDefaultValue.sampler.map(_.toDouble), codedeterminateur = oldDefaultValue.determiner.map(_.toDouble))

              JobLogUtil.log(jobExecutionId, JobState.INFO, "Add operation for date " + fish.date_operation, fish.code_station)

              operationDao.insert(operation, Some(jobExecutionId)).get
            }

            val listIndice = indicesDao.getOperationIndices(myStation, codeOpe)

            // Each IPR value is inserted under its fixed parameter code once per operation, and
            // existing ones are left unchanged. ipr_effectif, code 8498, is written only when
            // present. The other values are inserted even when empty.
            if(!listIndice.exists(i => i.parameter.get.toInt == 7644 )) {
              nbIndice += ThreatmentIndice("7644", None, myStation, codeOpe, fish.ipr_nte, fish.code_qualification_operation, station, user)
            }
            if(!listIndice.exists(i => i.parameter.get.toInt == 7744 )) {
              nbIndice += ThreatmentIndice("7744", None, myStation, codeOpe, fish.ipr_ner, fish.code_qualification_operation, station, user)
            }
            if(!listIndice.exists(i => i.parameter.get.toInt == 7743 )) {
              nbIndice += ThreatmentIndice("7743", None, myStation, codeOpe, fish.ipr_nel, fish.code_qualification_operation, station, user)
            }
            if(!listIndice.exists(i => i.parameter.get.toInt == 7786 )) {
              nbIndice += ThreatmentIndice("7786", None, myStation, codeOpe, fish.ipr_dit, fish.code_qualification_operation, station, user)
            }
            if(!listIndice.exists(i => i.parameter.get.toInt == 7745 )) {
              nbIndice += ThreatmentIndice("7745", None, myStation, codeOpe, fish.ipr_dii, fish.code_qualification_operation, station, user)
            }
            if(!listIndice.exists(i => i.parameter.get.toInt == 7746 )) {
              nbIndice += ThreatmentIndice("7746", None, myStation, codeOpe, fish.ipr_dio, fish.code_qualification_operation, station, user)
            }
            if(!listIndice.exists(i => i.parameter.get.toInt == 7787 )) {
              nbIndice += ThreatmentIndice("7787", None, myStation, codeOpe, fish.ipr_dti, fish.code_qualification_operation, station, user)
            }
            if(!listIndice.exists(i => i.parameter.get.toInt == 7036 )) {
              nbIndice += ThreatmentIndice("7036", None, myStation, codeOpe, fish.ipr_note, fish.code_qualification_operation, station, user)
            }
            if(!listIndice.exists(i => i.parameter.get.toInt == 7614 )) {
              nbIndice += ThreatmentIndice("7614", None, myStation, codeOpe, fish.iprplus_note, fish.code_qualification_operation, station, user)
            }
            if (fish.ipr_effectif.isDefined && !listIndice.exists(i => i.parameter.get.toInt == 8498)) {
              nbIndice += ThreatmentIndice("8498", None, myStation, codeOpe, Some(fish.ipr_effectif.get.toDouble), fish.code_qualification_operation, station, user)
            }
            // TAXON

            val listTaxon = hydrobioDao.getOperationList(myStation.toInt, codeOpe.toInt)
            // The taxon code, common name, Latin name and count lists are parallel and all indexed
            // by numeroListe. The name and count lists must therefore be present and at least as
            // long as the codes list.
            val ipr_codes_taxon = fish.ipr_codes_taxon
            val ipr_noms_communs_taxon = fish.ipr_noms_communs_taxon
            val ipr_noms_latins_taxon = fish.ipr_noms_latins_taxon
            val ipr_effectifs_taxon = fish.ipr_effectifs_taxon
            var litesTaxons: Seq[(String, Option[String], Option[String])] = Seq()
            var numeroListe=0

            if(ipr_codes_taxon.isDefined) {

              ipr_codes_taxon.get.map {
                taxon => {
                  litesTaxons ++= Seq((taxon, Some(ipr_noms_communs_taxon.get(numeroListe)), Some(ipr_noms_latins_taxon.get(numeroListe))))
                  // A taxon already on the operation is skipped, so counts of a re-imported
                  // operation are not updated here.
                  if(!listTaxon.exists(l => l.taxon.get == taxon)) {
                    JobLogUtil.log(jobExecutionId, JobState.INFO, "Add Liste Taxon " + taxon + " for operation " + codeOpe, station)
                    val mytaxon: QualitometerOperationList = new QualitometerOperationList(myStation, codeOpe, 0, Some(1),
                      Some(taxon), Some(ipr_effectifs_taxon.get(numeroListe)), None, None, None, None, None, None, None, None, None, None, None, None,
                      None, None, None, None, None, None, None, None, None, None, None, None
                    )
                    hydrobioDao.createOrUpdateOperationList(mytaxon)
                    JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Liste Taxon inserted with success", station)
                  }
                  numeroListe = numeroListe + 1
                }
              }

              // Every taxon of the record, whether newly listed or already present, goes to
              // TaxonUtil.handleTaxons in one call after the loop.
              TaxonUtil.handleTaxons(litesTaxons)
            }
            // Environmental conditions 1419, from ipr_v, and 1409, from ipr_t1, are created once
            // per operation. Each is dated at the operation for both its start and end and carries
            // the operation's qualification and qualification code. Existing ones are not updated.
            val listeConditionEnv = environmentalConditionDao.getAll(myStation, codeOpe.toDouble)
            if(!listeConditionEnv.exists(i => i.parameterCode.get.toInt == 1419 )) {
                // CREATE 1419
                environmentalConditionDao.create(myStation, codeOpe, new EnvironmentalConditionInput(Some(formatter.parseDateTime(fish.date_operation.take(fish.date_operation.length - 1))), Some(formatter.parseDateTime(fish.date_operation.take(fish.date_operation.length - 1))), None, vQualification,
                  if(fish.code_qualification_operation.isDefined) Some(fish.code_qualification_operation.get.toDouble) else None, None, Some(1419), None, fish.ipr_v))
            }
            if(!listeConditionEnv.exists(i => i.parameterCode.get.toInt == 1409 )) {
              // CREATE 1409
              environmentalConditionDao.create(myStation, codeOpe, new EnvironmentalConditionInput(Some(formatter.parseDateTime(fish.date_operation.take(fish.date_operation.length - 1))), Some(formatter.parseDateTime(fish.date_operation.take(fish.date_operation.length - 1))), None, vQualification,
                if(fish.code_qualification_operation.isDefined) Some(fish.code_qualification_operation.get.toDouble) else None, None, Some(1409), None, fish.ipr_t1))
            }
          }
        }

        // Logged once per station with the count of indices inserted on this page.
        if (nbIndice > 0) {
          JobLogUtil.log(jobExecutionId, JobState.SUCCESS, nbIndice + " Indice(s) inserted with success", station)
        }
      }
    }
  }

  /**
   * Writes one page of fish observation records. The whole page runs inside one try: any exception
   * is logged and the remaining stations of the page are skipped. For each station it resolves the
   * qualitometer and deletes operations to be replaced. It then collects operation, lot and
   * ambiance rows from every record that has code_operation and writes them as three batches.
   */
  def threatmentDataFishObs(data: Seq[FishObsAlvoria], purgeAll: Boolean, importMode: Option[String], user: String, campaign: Option[Double], stationUpdate: Boolean, oldDefaultValue: ImportQualityDefaultValue)(implicit jobExecutionId: Long): Unit = {
    val dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").withZoneUTC()

    implicit val locale = new java.util.Locale("tr", "TR")
    implicit val timeZone = DateTimeZone.forID("Europe/Paris")
    implicit val formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").withLocale(locale).withZone(timeZone)
    val etatFish = qualityStateDao.getAllQualityState.filter(_.codeNational.getOrElse("").contains("EQPOIS"))

    try {
      // code_station and date_operation are Options here and are read with .get. A record missing
      // either raises inside the try and ends the page.
      val groupedStation = data.groupBy(_.code_station.get)
      groupedStation.keys map {
        station => {
          val qualito = qualitometerDao.findStation(station, station)
          val myStation =
            if(qualito.isDefined) {
              if(!listStation.exists(_.equals(station))) {
                if (purgeAll) operationDao.purgeAllHydrobio(station)

                processUrlStation("https://alvoria.eaufrance.fr/api/v1/hydrobio/stations_hydrobio?code_station_hydrobio=" + station + "&format=json&page=1&size=20",
                  purgeAll, user, stationUpdate, station)

                listStation.add(station)
              }
              qualito.get.id
            }
            else {
              processUrlStation("https://alvoria.eaufrance.fr/api/v1/hydrobio/stations_hydrobio?code_station_hydrobio=" + station + "&format=json&page=1&size=20",
                purgeAll, user, stationUpdate, station)

              listStation.add(station)
              val qualitoFind = qualitometerDao.findStation(station,station)
              qualitoFind.map(mqualito => mqualito.id).getOrElse(0.0)
            }

          val groupedStationDate = groupedStation(station).groupBy(_.date_operation)
          groupedStationDate.keys map {
            date_operation =>
              groupedStationDate(date_operation) map {
                fish => {
                  val listOpe = operationDao.findByDate(formatter.parseDateTime(date_operation.get.take(date_operation.get.length - 1)), myStation, None, None, Some(4), campaign)

                  if (importMode.isDefined && importMode.get.equalsIgnoreCase("DATA_REPLACE_DATA") && listOpe.isDefined) {
                    operationDao.delete(listOpe.get)
                  }
                }
              }
          }

          // These accumulators start empty for each station, so a batch never mixes stations.
          var opsObsAmb: Seq[HydrobioOperationObservationAmbiance] = Seq()
          var obsLot: Seq[HydrobioOperationObservationLot] = Seq()
          var opObs: Seq[HydrobioOperationObservation] = Seq()


          groupedStation(station) map {
            obsFish => {

              val commentaire = if(obsFish.lieu_dit_point_prelevement.isDefined) {
                if(obsFish.localisation_precise_point_prelevement.isDefined) {
                  Some(obsFish.lieu_dit_point_prelevement.get+" "+obsFish.localisation_precise_point_prelevement.get)
                } else {
                  obsFish.lieu_dit_point_prelevement
                }
              } else {
                obsFish.localisation_precise_point_prelevement
              }


              val thePoint: Int = PointPrel("4", myStation.toInt, obsFish.code_station.get, obsFish.profondeur_ambiance,
                formatter.parseDateTime(obsFish.date_operation.get.take(obsFish.date_operation.get.length - 1)),
                obsFish.coordonnee_x_point_prelevement, obsFish.coordonnee_y_point_prelevement,
                if(obsFish.code_projection_point_prelevement.isDefined) Some(obsFish.code_projection_point_prelevement.get.toDouble) else None,
                jobExecutionId, obsFish.code_point_prelevement, Some("Poissons"), commentaire)

              val vQualification = obsFish.etat_avancement_operation match {
                case Some("Validé niveau 1") => Some(2.toDouble)
                case Some("Validé niveau 2") => Some(3.toDouble)
                case Some(_) => Some(1.toDouble)
                case None => None
              }

              val listOpe = operationDao.findByDate(formatter.parseDateTime(obsFish.date_operation.get.take(obsFish.date_operation.get.length - 1)), myStation, None, None, Some(4), campaign)
              val vCodeOpe = if(listOpe.isDefined) {
                listOpe.get.id
              }else {
                val operation = new Operation(id = 0, point = Some(thePoint), qualitometer = myStation,
                  start = formatter.parseDateTime(obsFish.date_operation.get.take(obsFish.date_operation.get.length -1 )), hourStart = Some(formatter.parseDateTime(obsFish.date_operation.get.take(obsFish.date_operation.get.length -1))),
                  support = Some(4), campaign = campaign, qualification = vQualification, jobexecutionid = Some(jobExecutionId.toInt),
                  producer = oldDefaultValue.producer.map(_.toDouble), sampler = oldDefaultValue.sampler.map(_.toDouble), codedeterminateur = oldDefaultValue.determiner.map(_.toDouble))

                JobLogUtil.log(jobExecutionId, JobState.INFO, "Add operation for date " + obsFish.date_operation.get, obsFish.code_station.get)

                operationDao.insert(operation, Some(jobExecutionId)).get
              }

              // These two Sandre lists translate the lot type and the lot pathology codes. They
              // are fetched for every record.
              val listSandre434 = sandreCodeDao.getSandreList("observation.type_longeur [434]")
              val listSandre129 = sandreCodeDao.getSandreList("taxon.pathologie [129]")

              //Cod type lot doit être converti
              val vCode_type_lot = Try(listSandre434.filter(cs => cs.mnemonique.contains(obsFish.code_type_lot.get)).head.code).toOption
              // Length type: 1 when the text contains Fourche, otherwise 2, which includes the
              // case where it is absent; the individual's length type below follows the same rule.
              val vType_longueur_lot = Some(if(obsFish.type_longueur_lot.isDefined && obsFish.type_longueur_lot.get.contains("Fourche")) 1 else 2)
              val vType_longueur_individu = Some(if(obsFish.type_longueur_individu.isDefined && obsFish.type_longueur_individu.get.contains("Fourche")) 1 else 2)
              // The lot pathology is the first pathology code of the record, matched against list
              // 129 the same way. It is None when the codes are absent or empty or nothing
              // matches.
              val vCodes_pathologies_lot = Try(listSandre129.filter(sc => sc.mnemonique.contains(obsFish.codes_pathologies_lot.get.head.toString)).head.code).toOption
              val vCodes_pathologies_individu = if(obsFish.codes_pathologies_lot.isDefined) Try(obsFish.codes_pathologies_lot.get.mkString(" ").toInt).toOption else None

              val vFinality = if(obsFish.objectifs_operation.isDefined) Some(obsFish.objectifs_operation.get.mkString(" ").take(70)) else None

              // Records without code_operation add nothing to any of the three batches.
              if(obsFish.code_operation.isDefined) {
                // One operation observation is added per record. Identical rows collapse through
                // distinct when written, so repeated records of one operation with the same values
                // give a single row.
                opObs = opObs ++ Seq(new HydrobioOperationObservation(myStation, vCodeOpe, obsFish.code_operation.get,
                  obsFish.etat_avancement_operation, vFinality, obsFish.code_point_prelevement.map(_.toInt),
                  obsFish.type_prelevement_elementaire, obsFish.duree_prelevement_elementaire.map(_.toInt),
                  obsFish.numero_passage, obsFish.type_points, obsFish.nombre_points_annexes.map(_.toInt),
                  obsFish.nombre_points_sans_poisson.map(_.toInt), obsFish.nombre_points_facies_courant.map(_.toInt),
                  obsFish.nombre_points_facies_courant.map(_.toInt), obsFish.nombre_points_facies_plat.map(_.toInt),
                  obsFish.nombre_points_annexes.map(_.toInt), obsFish.nombre_points_berge.map(_.toInt),
                  obsFish.nombre_points_chenal.map(_.toInt)))
                // One lot row is added per record, and lots are written without deduplication.
                // Optional numeric fields are truncated to Int, and list fields are joined with
                // spaces.
                obsLot = obsLot ++ Seq(new HydrobioOperationObservationLot(myStation, vCodeOpe, obsFish.code_operation.get, obsFish.code_lot.map(_.toInt),
                  vCode_type_lot, obsFish.effectif_lot.map(_.toInt), obsFish.code_taxon, obsFish.taille_min_lot.map(_.toInt),
                  obsFish.taille_max_lot.map(_.toInt), vType_longueur_lot, obsFish.poids_lot_mesure.map(_.toInt),
                  obsFish.poids_lot_estime.map(_.toInt), obsFish.methode_estimation_poids_lot, obsFish.code_individu,
                  obsFish.taille_individu.map(_.toInt), vType_longueur_individu, obsFish.mesure_individu_reelle,
                  obsFish.poids_individu_mesure.map(_.toInt), obsFish.poids_individu_estime.map(_.toInt),
                  obsFish.methode_estimation_poids_individu, obsFish.sexe_individu, obsFish.age_individu, vCodes_pathologies_lot,
                  obsFish.codes_fractions_pathologies_lot.map(_.mkString(" ")), obsFish.uris_fractions_pathologies_lot.map(_.mkString(" ")),
                  obsFish.importances_pathologies_lot.map(_.mkString(" ")), obsFish.codes_pathologies_lot.map(_.mkString(" ")),
                  obsFish.codes_fractions_pathologies_individu.map(_.mkString(" ")), obsFish.uris_fractions_pathologies_individu.map(_.mkString(" ")),
                  obsFish.importances_pathologies_individu.map(_.mkString(" ")), obsFish.code_point_prelevement_wama))
                // One ambiance row is added per record, and identical rows collapse through
                // distinct when written.
                opsObsAmb = opsObsAmb ++ Seq(new HydrobioOperationObservationAmbiance(myStation, vCodeOpe, obsFish.code_operation.get,
                  obsFish.nom_ambiance, obsFish.longueur_ambiance, obsFish.largeur_ambiance, obsFish.profondeur_ambiance,
                  obsFish.code_facies_ambiance.map(_.toInt), obsFish.situation_ambiance, obsFish.localisation_ambiance,
                  obsFish.classe_vitesse_courant_ambiance, obsFish.code_ombrage_ambiance.map(_.toInt),
                  obsFish.code_granulo_ambiance_dominante.map(_.toInt), obsFish.code_granulo_ambiance_accessoire.map(_.toInt),
                  obsFish.vegetation_ambiance, obsFish.abondance_cache_vegetation_aquatique_ambiance,
                  obsFish.abondance_cache_embacles_ambiance, obsFish.abondance_cache_vegetation_bordure_ambiance,
                  obsFish.abondance_cache_sous_berge_ambiance, obsFish.abondance_cache_granulo_ambiance,
                  obsFish.observation_ambiance))
              }
            }
          }
          // The batches are written once per station, after all its records, in the order
          // observations, ambiances, lots.
          hydrobioDao.createOperationObservations(opObs.distinct)
          hydrobioDao.createOperationObservationsAmbiance(opsObsAmb.distinct)
          hydrobioDao.createOperationObservationsLot(obsLot)
        }
      }
    } catch {
      case e: Exception => logUtil.printError(e)
    }

  }

  /**
   * Inserts one indice value for an operation and returns 1, which callers add to their counter.
   * code_indice must parse as an integer. The parameter is first passed with its label to
   * ParameterUtil.handleParameters, and majQualificationHydrobio is called for the operation
   * before the insert.
   */
  def ThreatmentIndice(code_indice: String, libelle_indice: Option[String], myStation: Double, codeOpe: Double, resultat_indice: Option[Double], code_qualification: Option[String], code_station_hydrobio: String, user: String)(implicit jobExecutionId: Long): Int = {

    ParameterUtil.handleParameters(Seq((code_indice, libelle_indice)))

    val ind = new Indice(Some(myStation), Some(codeOpe), None, Some(code_indice.toInt.toDouble), None, resultat_indice, None, None, None, None, code_qualification, Some(false), Some(jobExecutionId))
    operationDao.majQualificationHydrobio(myStation.toString, codeOpe)
    indicesDao.insertOperationIndice(ind, user)
    1
  }

  /**
   * Returns the code of the sampling point for a station, support and coordinates. It reuses an
   * existing point and widens its dates, or creates a new point.
   */
  def PointPrel(support: String, stationId: Int, stationCode: String, depth: Option[Double], dateOpe: DateTime, x: Option[Double], y: Option[Double], projection: Option[Double], jobExecutionId: Long, identifiant: Option[String], nom: Option[String], commentaire: Option[String]): Int = {
      // support must parse as an Int. When depth is given, only points whose start depth equals it
      // exactly are kept.
      var listPoints = qualitometerPointDao.getBySupport(stationId, support.toInt, x, y)
      if(depth.isDefined) {
        listPoints = listPoints.filter(p => p.startDepth.isDefined && p.startDepth.get==depth.get)
      }
      // The first matching point is reused and its period stretched to cover dateOpe. For example,
      // a point running 2020-06-01 to 2021-01-01 met on 2019-03-01 gets start 2019-03-01 with its
      // end unchanged; met on 2021-05-01, it gets end 2021-05-01. An empty start is set to
      // dateOpe, and an empty end stays empty.
      if(listPoints.size > 0) {
        val thePoint = listPoints.head
        val newStart = if(!thePoint.start.isDefined || thePoint.start.get.isAfter(dateOpe)) Some(dateOpe) else thePoint.start
        val newEnd = if(thePoint.end.isDefined && thePoint.end.get.isBefore(dateOpe)) Some(dateOpe) else thePoint.end
        // The point is written back only when a bound actually changed.
        if(newStart != thePoint.start || newEnd != thePoint.end) {
          qualitometerPointDao.update(thePoint.copy(start = newStart, end = newEnd))
        }
        return thePoint.codepoint.get.toInt
      }

      // A new point starts at dateOpe with no end, and its projection is converted with
      // getProjection. identifiant and nom come from the caller.
      val thePoint = new QualitometerPoint(stationId, None, depth, None, Some(dateOpe), None, commentaire, x, y, Some(support.toDouble), nom, None, identifiant, if(projection.isDefined) Some(getProjection(projection.get)) else None)
      JobLogUtil.log(jobExecutionId, JobState.INFO, "Create the point  " + support , "", stationCode)
      // The point returned by insert must carry a codepoint, which is read with .get.
      qualitometerPointDao.insert(thePoint).codepoint.get.toInt
  }

  // Converts an EPSG code into the internal projection code, unknown codes are returned unchanged
  def getProjection(epsg: Double): Double = {
    // Example traced through the cases: 2154.0 gives 26.0 and 27572.0 gives 6.0. The Int cases
    // compare numerically with the Double argument, so 2154.5 matches none of them and comes back
    // as 2154.5.
    epsg match {
      case 2989 => 66
      case 6749 => 65
      case 3313 => 64
      case 3857 => 63
      case 25832 => 62
      case 25831 => 61
      case 25830 => 60
      case 3034 => 59
      case 3035 => 58
      case 4624 => 54
      case 4171 => 52
      case 27561 => 1
      case 27562 => 2
      case 27563 => 3
      case 27564 => 4
      case 27572 => 6
      case 27573 => 8
      case 27574 => 9
      case 23030 => 10
      case 23031 => 11
      case 23032 => 12
      case 32630 => 16
      case 32631 => 17
      case 32632 => 18
      case 3727 => 19
      case 2973 => 20
      case 2970 => 21
      case 3312 => 22
      case 2971 => 23
      case 2980 => 24
      case 2987 => 25
      case 2154 => 26
      case 4807 => 28
      case 4230 => 29
      case 4326 => 32
      case 4622 => 33
      case 4623 => 34
      case 4632 => 35
      case 4638 => 36
      case 4258 => 37
      case 2975 => 38
      case 4559 => 39
      case 2972 => 40
      case 4471 => 41
      case 4467 => 42
      case 3942 => 43
      case 3943 => 44
      case 3944 => 45
      case 3945 => 46
      case 3946 => 47
      case 3947 => 48
      case 3948 => 49
      case 3949 => 50
      case 3950 => 51
      case 4971 => 55
      case 5490 => 67
      case _ => epsg
    }
  }
}
