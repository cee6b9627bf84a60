/*
 * Imports marine chemical contaminant results from the Alvoria coastal surveillance API and
 * historical series from the Surval chart API into the quality database. executeJobImport
 * validates the job message. executeContaminantImport then builds a paged Alvoria query from the
 * filters, or walks stations by water body, or splits long station lists through
 * processBigStation. processUrlContaminant follows the next links and gives each page to
 * threatmentDataContaminant, which creates missing stations and imports one complete operation per
 * sample. Mutable fields carry state between these calls: purge and listStat limit purging to a
 * station's first sample, and the referential lists are flushed by MajOpe.
 */
package Quality.quadrige.controller

import javax.inject.Inject

import Quality.ades.dao.{AnalysisDao, AnormOperationDao, SampleDao}
import Quality.ades.model.Operation
import Quality.quadrige.filter.QuadrigeFilter
import Quality.quadrige.model.{DataResultSurval, DataResultSurvalString, _}
import Quality.quadrige.{AlvoriaContaminantChimiqueResult, AlvoriaLieuSurveillanceResult}
import Quality.surfaceQualitometer.controller.SurfaceQualitometerController
import api.Model
import constant.{ImportMode, JobState}
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.daeau.quality.chronicAnalysis.AnalysisImport
import fr.aquasys.daeau.quality.domain.QualitometerWithLinks
import fr.aquasys.daeau.quality.itf.{HydrobioDao, IndicesDao, QualitometerDao, QualitometerPointDao}
import fr.aquasys.daeau.quality.model.{QualitometerOperationList, QualitometerPoint}
import fr.aquasys.daeau.quality.operation.{CompleteOperationImport, OperationImport}
import fr.aquasys.daeau.quality.sample.SampleImport
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.contributor.model.ContributorLight
import fr.aquasys.daeau.referentials.fraction.itf.FractionDao
import fr.aquasys.daeau.referentials.methode.itf.MethodDao
import fr.aquasys.daeau.referentials.network.dao.NetworkDao
import fr.aquasys.daeau.referentials.network.domain.NetworkInput
import fr.aquasys.daeau.referentials.parameter.itf.ParameterDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.daeau.referentials.support.itf.SupportDao
import fr.aquasys.daeau.referentials.taxon.itf.TaxonDao
import fr.aquasys.daeau.referentials.taxon.model.Taxon
import fr.aquasys.daeau.referentials.unit.itf.UnitDao
import fr.aquasys.daeau.referentials.watermass.domain.WatermassInput
import fr.aquasys.daeau.referentials.watermass.itf.WatermassDao
import fr.aquasys.daeau.referentials.watershed.itf.WatershedDao
import fr.aquasys.daeau.station.links.network.{StationNetwork, StationNetworkDao}
import fr.aquasys.daeau.station.links.watermass.StationWatermass
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{AlgoUtil, JobLogUtil, JobUtil}
import quavoTro.itf.QuavoTroDao
import quavoTro.model.ImportOptions
import model.ImportQualityDefaultValue
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import play.api.db.Database
import play.api.libs.json.Json.toJsFieldJsValueWrapper
import play.api.libs.json.{JsError, JsValue, Json}
import play.api.libs.ws.WSClient
import util.qualito.{FractionUtil, MethodUtil, ParameterUtil, SupportUtil, UnitUtil}
import util.{DateUtil, WSUtil}

/**
 * Every constructor parameter is declared implicit, so the log utilities and DAOs injected here
 * can satisfy implicit parameters of calls made inside this class.
 */
class AlvoriaQuadrigeController @Inject()(implicit LogUtil: LogUtil, JobLogUtil: JobLogUtil,
                                         qualitometerDao: QualitometerDao, StationNetworkDao: StationNetworkDao, operationDao : AnormOperationDao,
                                         indicesDao: IndicesDao, hydrobioDao: HydrobioDao, networkDao: NetworkDao, analysisDao : AnalysisDao,
                                         surfaceQualitometerController: SurfaceQualitometerController, db: Database, sampleDao: SampleDao,
                                         unitDao : UnitDao, supportDao : SupportDao, methodDao : MethodDao, fractionDao : FractionDao,
                                         quavoTroDao : QuavoTroDao, contributorsDao: ContributorsDao, parameterDao: ParameterDao,
                                         watershedDao : WatershedDao, watermassDao : WatermassDao,
                                         qualitometerPointDao : QualitometerPointDao, sandreCodeDao: SandreCodeDao, taxonDao : TaxonDao,
                                         SurfaceQualitometerController: SurfaceQualitometerController, ws : WSClient)
    extends Model {

  private val dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss")

  /**
   * Code and label pairs collected from each contaminant record that has a parameter code. They
   * are fields, not locals, so they keep growing across pages and calls until MajOpe deduplicates
   * them by code and hands them to the referential handlers.
   */
  private var parameterList: Seq[Tuple2[String, Option[String]]] = Nil
  private var unitList: Seq[Tuple2[String, Option[String]]] = Nil
  private var fractionList: Seq[Tuple2[String, Option[String]]] = Nil
  private var supportList: Seq[Tuple2[String, Option[String]]] = Nil
  private var methodList: Seq[Tuple2[String, Option[String]]] = Nil
  /**
   * Pairs of a string and an operation id. MajOpe keeps one entry per id and refreshes principal
   * info on both the sample and the operation with that id.
   */
  private var opeList: Seq[Tuple2[String, Double]] = Nil
  /**
   * Base of every Alvoria request in this class; the lieux_surv and contaminants_chimiques
   * endpoint paths are appended to it.
   */
  private val goodUrl = "https://alvoria.eaufrance.fr/api/v1/surveillance_littoral/"
  /**
   * Purge flag for the next quality import. threatmentDataContaminant rewrites it for each sample,
   * so only the first sample of a station in a job can carry a purge.
   */
  var purge = false
  /**
   * Station codes already imported during the current job. executeContaminantImport resets it to
   * Nil, and threatmentDataContaminant appends to it the first time each station is seen.
   */
  var listStat: Seq[String] = Nil
  private var listStation: scala.collection.mutable.TreeSet[String] = scala.collection.mutable.TreeSet()

  /**
   * Only the Quadrige import routing key starts an import; any other key is logged and otherwise
   * ignored.
   */
  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case key if key == IntegrationEngineRouting.INTEGRATION_QUADRIGE_IMPORT =>
        executeJobImport(message)
      case key: String =>
        LogUtil.info(s"Bad routing key => $key")
    }
  }

  override def getRoutingKey(): String = IntegrationEngineRouting.INTEGRATION_QUADRIGE_IMPORT

  /**
   * Records the exception message as an ERROR entry on the given job execution.
   */
  override def handleError(e : Exception, jobExecutionId : Long) {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  /**
   * Returns a JSON status string. A message that fails JobParameters validation is only logged and
   * answers 400, because without parsed parameters there is no job id to log against. SUCCESS is
   * logged only after the whole import returns without throwing.
   */
  def executeJobImport(message: JsValue): String = {
    message.validate[JobParameters].fold(
      error => {
        LogUtil.error("Error validate Json to execute Quality.quadrige integration :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      jobParameters => {

        val jobExecutionId = jobParameters.jobExecutionId
        executeContaminantImport(jobExecutionId, jobParameters)
        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Success", "")
        Json.obj("success" -> 200).toString()

      })
  }

  /**
   * Entry point of one import job. It resets the per-job state, picks one of three fetch
   * strategies from the filters, and calls MajOpe once the strategy finishes. The implicit job id
   * declared below feeds every helper that takes it implicitly.
   */
  def executeContaminantImport(theJobExecutionId: Long, jobParameters: JobParameters): Unit = {
    implicit val jobExecutionId = theJobExecutionId

    val filters = JobUtil.getFilters(jobParameters, jobExecutionId, JobLogUtil, QuadrigeFilter(), false)
    val dtf = DateTimeFormat.forPattern("YYYY-MM-dd")
    // The job must carry a user; Option.get throws if it is absent.
    val user = jobParameters.user.get
    // The first data type containing ImportMode.DATA is the import mode. Both
    // threatmentDataContaminant and threatmentHisto call importMode.get, so a job that reaches
    // them without such a type throws.
    val importMode = jobParameters.dataTypes.getOrElse(Seq()).find(dt => dt.contains(ImportMode.DATA))
    // Case-insensitive test: only DATA_REPLACE_HISTO asks for purging existing data.
    val purgeAll = importMode.isDefined && importMode.get.equalsIgnoreCase("DATA_REPLACE_HISTO")
    // The default producer, sampler, qualification, status, fraction and labo values are read from
    // the same job parameters, parsed into a different type.
    val defaultValue = JobUtil.getFilters(jobParameters, jobExecutionId, JobLogUtil, ImportQualityDefaultValue(), false)

    JobLogUtil.log(jobExecutionId, JobState.INFO, s"Import Mode : ${importMode.getOrElse("")}", "")
    // Resetting both fields here is what lets the first sample of each station purge again in a
    // new job.
    purge = purgeAll
    listStat = Nil
    // Water-body mode lists stations page by page, and with getCode true it runs a separate
    // contaminant query for each one. Only the station code goes into those queries, so the date
    // and support filters do not apply in this branch.
    if (filters.codesMassesEau.isDefined) {
      processUrlStation(s"${goodUrl}lieux_surv?codes_masses_eau=${filters.codesMassesEau.get}&format=json&size=20", importMode, purgeAll, user,true,filters.excludedProducers,defaultValue,filters.campaignId)
      MajOpe(jobExecutionId)
    } else {
      // The station or network filter is appended directly after the question mark, so an empty
      // filter produces the "?&format=json" marker that processUrlContaminant tests for.
      var url = s"${goodUrl}contaminants_chimiques?"
      // more than 20 stations are imported by processBigStation, which ends the import
      val filtreurl = filters.selectStationsMode match {
        case "codesMode" =>
          if (filters.stationCodes.isDefined) {
            // Long code lists are handled in chunks by processBigStation, which calls MajOpe
            // itself. The return skips the second MajOpe call below.
            if(filters.stationCodes.get.size > 20) {
              processBigStation(filters.stationCodes.get, filters, jobParameters, theJobExecutionId, user,defaultValue,filters.campaignId)
              return
            } else {
              // Example: codes A and B give "code_lieusurv=A,B".
              s"code_lieusurv=${filters.stationCodes.get.mkString(",")}"
            }
          } else ""
        case "filtersMode" =>
          if (filters.network.isDefined) s"codes_reseaux=${filters.network.get}" else ""
      }

      url = s"$url$filtreurl"

      if (filters.date_first.isDefined) {
        // This appends the parsed DateTime's toString, a full ISO timestamp in the JVM zone, not
        // the original day string; date_end below is handled the same way.
        url += "&date_min_prel=" + dtf.parseDateTime(filters.date_first.get)
      }
      if (filters.date_end.isDefined) {
        url += "&date_max_prel=" + dtf.parseDateTime(filters.date_end.get)
      }
      if (filters.supports.isDefined) {
        url += "&code_support=" + filters.supports.get.mkString(",")
      }

      // Results come in pages of 20 records, and the next links returned by Alvoria carry the rest.
      url += "&format=json&size=20"
      // Station codes, when present, are used for purging and for the Surval history. Network mode
      // without codes passes Nil, so neither happens.
      processUrlContaminant(filters.stationCodes.getOrElse(Nil), url, importMode, purgeAll, user,filters.excludedProducers,defaultValue,filters.campaignId)
      // Flushes the referential pairs gathered from every page of this import.
      MajOpe(jobExecutionId)
    }

  }

  /**
   * Imports a long station list in chunks of 20. The recursion runs before the current chunk, so
   * the chunks run last to first. With 45 codes, codes 41 to 45 are imported first, then 21 to 40,
   * then 1 to 20, and each chunk ends with its own MajOpe.
   */
  def processBigStation(stationCodes: Seq[String], filters: QuadrigeFilter, jobParameters:JobParameters, theJobExecutionId: Long, user: String, defaultValue : ImportQualityDefaultValue, campaignId : Option[Double]): Unit = {
    val dtf = DateTimeFormat.forPattern("YYYY-MM-dd")
    if(stationCodes.size > 20) {
      processBigStation(stationCodes.drop(20), filters, jobParameters, theJobExecutionId, user,defaultValue,campaignId)
    }
    // This URL always carries a station filter, so the empty-filter marker checked by
    // processUrlContaminant cannot occur here.
    var url = s"${goodUrl}contaminants_chimiques?code_lieusurv=${stationCodes.take(20).mkString(",")}"

    if (filters.date_first.isDefined) {
      url += "&date_min_prel=" + dtf.parseDateTime(filters.date_first.get)
    }
    if (filters.date_end.isDefined) {
      url += "&date_max_prel=" + dtf.parseDateTime(filters.date_end.get)
    }
    if (filters.supports.isDefined) {
      url += "&code_support=" + filters.supports.get.mkString(",")
    }

    url += "&format=json&size=20"
    // Recomputed from the job parameters with the same rule as executeContaminantImport, since
    // only the filters and user are passed in.
    val importMode = jobParameters.dataTypes.getOrElse(Seq()).find(dt => dt.contains(ImportMode.DATA))
    val purgeAll = importMode.isDefined && importMode.get.equalsIgnoreCase("DATA_REPLACE_HISTO")
    // No implicit job id is in scope here, so it is passed explicitly in the second parameter
    // list.
    processUrlContaminant(stationCodes.take(20), url, importMode, purgeAll, user,filters.excludedProducers,defaultValue,campaignId)(theJobExecutionId)
    MajOpe(theJobExecutionId)

  }

  /**
   * Registers the distinct parameters, methods, supports, units and fractions collected so far. It
   * then refreshes principal info on each distinct operation id in opeList.
   */
  def MajOpe(theJobExecutionId: Long): Unit = {
    implicit val jobExecutionId = theJobExecutionId
    ParameterUtil.handleParameters(AlgoUtil.uniqBy(parameterList)(_._1))
    MethodUtil.handleMethodsTupple(AlgoUtil.uniqBy(methodList)(_._1))
    SupportUtil.handleSupportsTupple(AlgoUtil.uniqBy(supportList)(_._1))
    UnitUtil.handleUnits(AlgoUtil.uniqBy(unitList)(_._1))
    FractionUtil.handleFractionsTupple(AlgoUtil.uniqBy(fractionList)(_._1))

    // map is used only for its side effects; both DAO updates run for each distinct id.
    AlgoUtil.uniqBy(opeList)(_._2).map(ope => {
      sampleDao.majInfoPrincipal(ope._1, ope._2)
      operationDao.majInfoPrincipal(ope._1, ope._2)
    })
  }

  /**
   * Fetches one page of contaminant results and processes it. It then recurses on the next link
   * until a page has none, so call depth grows by one per page.
   */
  def processUrlContaminant(stationCodes: Seq[String], url: String, importMode: Option[String], purgeAll: Boolean, user: String, listexcludedProducers : Option[Seq[Int]] ,defaultValue : ImportQualityDefaultValue , campaignId : Option[Double])(implicit jobExecutionId: Long): Unit = {
    // The recursive call passes purgeAll unchanged, so this hydrobiology purge runs again before
    // each page.
    if (purgeAll) {
      stationCodes.map(s => operationDao.purgeAllHydrobio(s))
    }
    // Either marker means no station or network filter reached the URL, so Alvoria is not called.
    if (!(url.contains("?&format=json") || url.contains("?()&format=json"))) {
      JobLogUtil.log(jobExecutionId, JobState.INFO, s"Calling  seaboard station with this url : $url", "")

      // simpleGet yields None on any failure. That is logged with the URL and ends the paging for
      // this query.
      WSUtil.simpleGet[AlvoriaContaminantChimiqueResult](url) match {
        case None =>
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while getting contaminant via alvoria", "")
          JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error calling alvoria with this url : $url", "")
        case Some(result) =>
          result.last match {
            case Some(last) =>
              result.next match {
                case Some(nextUrl) =>
                  // The current page is imported before the next link is followed, so pages are
                  // processed in the order Alvoria returns them.
                  threatmentDataContaminant(result.data, importMode, purgeAll, user,listexcludedProducers ,defaultValue ,campaignId)
                  processUrlContaminant(stationCodes, result.next.get, importMode, purgeAll, user,listexcludedProducers ,defaultValue,campaignId)
                case None =>
                  threatmentDataContaminant(result.data, importMode, purgeAll, user,listexcludedProducers ,defaultValue ,campaignId)
              }
            // A response without a last link is logged per station as having nothing to import.
            // Its data is still processed, and the Surval history is then fetched for the same
            // station codes, which does nothing when the list is Nil.
            case None =>
              threatmentDataContaminant(result.data, importMode, purgeAll, user,listexcludedProducers,defaultValue,campaignId)
              stationCodes.map(statio => {
                JobLogUtil.log(jobExecutionId, JobState.INFO, "Nothing to import with Alvoria", statio)
              })
              threatmentHisto(stationCodes, importMode, purgeAll, user,listexcludedProducers,defaultValue,campaignId)
          }
      }
    }
    else {
      JobLogUtil.log(jobExecutionId, JobState.INFO, "Station is not defined ", "")
    }
  }

  /**
   * Turns one page of contaminant records into quality imports. Records are grouped by station,
   * then by sample code, and each sample becomes one complete operation sent through quavoTroDao.
   * Missing stations and producers are created along the way.
   */
  def threatmentDataContaminant(data: Seq[ContaminantChimiqueAlvoria], importMode: Option[String], purgeAll: Boolean, user: String,listexcludedProducers : Option[Seq[Int]], defaultValue : ImportQualityDefaultValue, campaignId : Option[Double])(implicit jobExecutionId: Long): Unit = {
    // The job's abort state is checked before each page is processed.
    JobLogUtil.checkExecutionAbort(jobExecutionId)
    val debug = false
    var newImportMode : String = importMode.get
    val groupedByStation = data.groupBy(_.code_lieusurv)
    groupedByStation.keys.map(lieusurv => {
      if (debug) {
        println("Station " + lieusurv)
      }
      val qualito = qualitometerDao.findStation(lieusurv, lieusurv)
      // An unknown station is fetched from Alvoria and inserted through processUrlStation with
      // getCode false, then looked up again. If it still cannot be found, id 0 is used.
      var station: Double = if (qualito.isDefined) {
        qualito.get.id
      } else {
        JobLogUtil.log(jobExecutionId, JobState.INFO, s"Seaboard station ${lieusurv} created", lieusurv)
        processUrlStation(s"${goodUrl}lieux_surv?code_lieusurv=${lieusurv}&format=json&page=1&size=20", importMode, purge, user,false,listexcludedProducers ,defaultValue ,campaignId)
        val qualito = qualitometerDao.findStation(lieusurv, lieusurv)
        qualito.map(_.id).getOrElse(0)
      }

      val groupedByStationPrel = groupedByStation(lieusurv).groupBy(_.code_prel)
      groupedByStationPrel.keys.map(code_prel => {
        if (debug) {
          println("code_prel " + code_prel)
        }

        // Purge decision per sample. Say station X has samples P1 and P2 and the mode is
        // DATA_REPLACE_HISTO. P1 keeps purge true with mode DATA_REPLACE_HISTO and adds X to
        // listStat. P2 gets purge false with mode DATA_REPLACE_DATA, so it does not wipe what P1
        // imported. This also holds for X's samples on later pages.
        if (listStat.contains(lieusurv)) {
          purge = false
          if (importMode.get.equalsIgnoreCase("DATA_REPLACE_HISTO")) {
            newImportMode = "DATA_REPLACE_DATA"
          } else {
            newImportMode = importMode.get
          }
        } else {
          purge = purgeAll
          newImportMode = importMode.get
          listStat = listStat ++ Seq(lieusurv);
        }
        if(debug) {
          println("purge " + purge + " " + newImportMode)
        }

        // The first record of the sample supplies the fields shared by the whole sample: producer,
        // sampling date, comment and support.
        val contaminant = groupedByStationPrel(code_prel).head
        // Makes sure a contributor exists for the producer code. A missing one is created with the
        // producer name and tagged with this job id.
        val producerId = if (contaminant.code_producteur.isDefined) {

          contributorsDao.get(contaminant.code_producteur.get) match {
            case Some(contributor) => Some(contributor.id.toString)
            case _ => // Création du contributeur s'il n'existe pas
              val ct = new ContributorLight(None, None, contaminant.nom_producteur, contaminant.code_producteur, Some(jobExecutionId))
              val contri = contributorsDao.createContributors(Seq(ct), Some(user))
              JobLogUtil.log(jobExecutionId, JobState.INFO, s"Contributor ${contri.head.id.get.toString} with sandre code ${contaminant.code_producteur} created ", contaminant.code_lieusurv)
              Some(contri.head.id.get.toString)
          }
        } else None

        // Each record with a parameter code contributes its method, fraction, unit, parameter and
        // support pairs for MajOpe. The .get calls assume those codes are present whenever a
        // parameter code is.
        groupedByStationPrel(code_prel).foreach(contaminant => {
        if (contaminant.code_parametre.isDefined) {
          methodList = methodList ++ Seq((contaminant.code_methode.get, contaminant.libelle_methode))
        }
        if (contaminant.code_parametre.isDefined) {
          fractionList = fractionList ++ Seq((contaminant.code_fraction.get, contaminant.libelle_fraction))
        }
        if (contaminant.code_parametre.isDefined) {
          unitList = unitList ++ Seq((contaminant.code_unite_resultat.get, contaminant.libelle_unite_resultat))
        }
        if (contaminant.code_parametre.isDefined) {
          parameterList = parameterList ++ Seq((contaminant.code_parametre.get, contaminant.libelle_parametre))
        }
        if (contaminant.code_parametre.isDefined) {
          supportList = supportList ++ Seq((contaminant.code_support.get, contaminant.libelle_support))
        }
        })

        val datePrel = contaminant.date_prel.get
        // The last four characters of date_prel are dropped before parsing, so date_prel must be
        // defined and carry that suffix.
        val date = DateUtil.localDateFormater.parseDateTime(datePrel.take(datePrel.length - 4))

        // The record's producer code wins. The default producer is used only when the record has
        // none.
        var producer : Option[String] =  if(contaminant.code_producteur.isDefined) contaminant.code_producteur else if(!contaminant.code_producteur.isDefined && defaultValue.producer.isDefined) Some(defaultValue.producer.get.toString) else None

        val sample = new SampleImport(0, station, date, contaminant.commentaire_prel, None, None, producer, contaminant.nom_producteur)

        var producerSampler : Option[String] =  if(defaultValue.sampler.isDefined) Some(defaultValue.sampler.get.toString) else None

        // A non-numeric support code throws here, outside the try below, which stops the rest of
        // the page.
        val codeSupport = if (contaminant.code_support.isDefined) Some(contaminant.code_support.get.toDouble) else None

        val ope = new OperationImport(station, 0, date,
          None, None, None, None, None, None, None, None, None, None, None, None, None, None, None,
          producer, contaminant.nom_producteur, None, producerSampler, None, codeSupport,
          None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None,
          Some(jobExecutionId), None, None, None, campaignId)
        // If the station could be neither found nor created, this is None. The .get inside the try
        // then throws, so the sample is logged and skipped.
        val goodCodeBss = qualitometerDao.findStation(contaminant.code_lieusurv, contaminant.code_lieusurv).map(q => q.code)

        // One analysis per record. Every analysis takes the head record's date_prel as its
        // sampling date and its own date_prel as its analysis date. Qualification and fraction
        // fall back to the defaults when the record lacks them; status and labo always come from
        // the defaults.
        val listAna = groupedByStationPrel(code_prel).map(contaminantAnalyse => {

          val analyseDate = contaminantAnalyse.date_prel.get

          new AnalysisImport(station, 0, 0, 0, Some(DateUtil.localDateFormater.parseDateTime(datePrel.take(datePrel.length - 4))), Some(DateUtil.localDateFormater.parseDateTime(analyseDate.take(analyseDate.length - 4))), contaminantAnalyse.code_parametre, contaminantAnalyse.libelle_parametre, contaminantAnalyse.code_unite_resultat, None, None, contaminantAnalyse.resultat_analyse, Some("1"), None, None, None, None, if (contaminantAnalyse.code_qualification_analyse.isDefined) contaminantAnalyse.code_qualification_analyse
          else if (defaultValue.qualification.isDefined) Some(defaultValue.qualification.get.toString) else  None, if (defaultValue.status.isDefined) Some(defaultValue.status.get.toString) else  None, if (contaminantAnalyse.code_fraction.isDefined) contaminantAnalyse.code_fraction
          else if (defaultValue.fraction.isDefined) Some(defaultValue.fraction.get.toString) else  None, None, None, if (contaminantAnalyse.code_methode.isDefined) contaminantAnalyse.code_methode else None, None, None, if (defaultValue.labo.isDefined) Some(defaultValue.labo.get.toString) else  None, None, contaminantAnalyse.code_analyse, None, contaminantAnalyse.code_echantillon, None, None, contaminantAnalyse.mnemo_echantillon,
            None, None, None, None, None, None, None, None, None, None, None, None, None, None,
            Some(jobExecutionId), None, None, Some(user))

        })

        // Errors are caught per sample, so one bad sample does not stop the others in the page.
        try {
          val completeOperations = CompleteOperationImport(ope, sample, listAna, None, None)
          // The station id goes through Int to give an integer string. The options carry the purge
          // and mode decided above for this sample.
          quavoTroDao.importQuality(station.toInt.toString, goodCodeBss.get, jobExecutionId, Seq(completeOperations), user, Some(ImportOptions(excludeProducers = listexcludedProducers, importMode = Some(newImportMode), campaignId = campaignId.map(_.toInt), purgeTable = Some(purge))))
        } catch {
          case err: Exception =>
            LogUtil.printError(err);
        }
      })
    })
  }

  /**
   * Pages through an Alvoria station list. With getCode true, each listed station gets its own
   * contaminant import; with getCode false, the stations are created locally. The next link is
   * followed only after the current page is handled.
   */
  def processUrlStation(url: String, importMode: Option[String], purgeAll: Boolean, user: String, getCode : Boolean ,listexcludedProducers : Option[Seq[Int]], defaultValue : ImportQualityDefaultValue , campaignId : Option[Double])(implicit jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.INFO, s"Calling  seaboard station with this url : $url", "")
    WSUtil.simpleGet[AlvoriaLieuSurveillanceResult](url) match {
      case None =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while getting station via alvoria", "")
        JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error calling alvoria with this url : $url", "")
      case Some(result) =>
        result.next match {
          case Some(nextUrl) =>
            if(getCode) {
              // Each station's query carries only its code, so purgeAll applies per station
              // through processUrlContaminant.
              result.data.foreach(statio => processUrlContaminant(Seq(statio.code_lieusurv),s"${goodUrl}contaminants_chimiques?code_lieusurv=${statio.code_lieusurv}&format=json&size=20", importMode, purgeAll, user,listexcludedProducers ,defaultValue ,campaignId))
            } else {
              threatmentDataStation(result.data, purgeAll, user)
            }
            processUrlStation(result.next.get, importMode, purgeAll, user,getCode,listexcludedProducers ,defaultValue ,campaignId)
          case None =>
            if(getCode) {
              result.data.foreach(statio => processUrlContaminant(Seq(statio.code_lieusurv),s"${goodUrl}contaminants_chimiques?code_lieusurv=${statio.code_lieusurv}&format=json&size=20", importMode, purgeAll, user,listexcludedProducers ,defaultValue ,campaignId))
            } else {
              threatmentDataStation(result.data, purgeAll, user)
            }
        }
    }
  }

  /**
   * Inserts each listed station that is not yet known, along with its network and water-body
   * links. Any referential entry that is missing is created first, and stations already present
   * are left untouched.
   */
  def threatmentDataStation(data: Seq[LieuSurveillanceAlvoria], purgeAll: Boolean, user: String)(implicit jobExecutionId: Long): Unit = {
    data.map(statio => {
      val qualito = qualitometerDao.findStation(statio.code_lieusurv, statio.code_lieusurv)
      var station: Double = if (qualito.isDefined) {
        qualito.get.id
      } else {

        var listReseau: Seq[StationNetwork] = Nil
        if (statio.codes_reseaux.isDefined) {
          statio.codes_reseaux.get.map(r => {
            // A single network entry can hold several comma-separated codes. Each code's name
            // comes from the same position in the first noms_reseaux entry. Example: codes "R1,R2"
            // and names "N1,N2" give an unknown R2 the name N2.
            if (r.contains(",")) {
              var newListeReseau = r.split(",")
              newListeReseau.map(rr => {

                val reso = networkDao.getBySandreCode(rr)

                if (reso.isDefined) {
                  listReseau = listReseau ++ Seq(StationNetwork(0, Some(reso.get.code), None, None))
                } else {
                  // indexOf returns the first position of a repeated code, so duplicate codes get
                  // the same name.
                  var idex = newListeReseau.indexOf(rr);
                  val nameReseau = statio.noms_reseaux.get.head.split(",")(idex)
                  val rrr = NetworkInput(0, Some(nameReseau), Some(rr), None, None, None, Some(rr), None, None, Some(jobExecutionId))
                  // The second element of the create result is used as the network code for the
                  // station link.
                  val resoo = networkDao.create(rrr, Some(user))
                  listReseau = listReseau ++ Seq(StationNetwork(0, Some(resoo._2), None, None))
                }

              })
            } else {
              val reso = networkDao.getBySandreCode(r)
              if (reso.isDefined) {
                listReseau = listReseau ++ Seq(StationNetwork(0, Some(reso.get.code), None, None))
              } else {

                // A single code is named after the first network name that contains the code text,
                // or gets no name if none matches.
                val rrr = NetworkInput(0, statio.noms_reseaux.get.find(rrr => rrr.contains(r)), Some(r), None, None, None, Some(r), None, None, Some(jobExecutionId))
                val resoo = networkDao.create(rrr, Some(user))
                listReseau = listReseau ++ Seq(StationNetwork(0, Some(resoo._2), None, None))
              }
            }
          })

        }

        var linkWater: Seq[StationWatermass] = Nil
        if (statio.codes_masses_eau.isDefined) {
          // Each water-body code is looked up and created if missing, using the code as both
          // identifiers and the first name containing the code. The resulting code becomes the
          // station link.
          statio.codes_masses_eau.get.map(me => {
            val watermass = watermassDao.get(me)
            val code = if (watermass.isDefined) {
              Some(watermass.get.code)
            } else {
              val (result, id) = watermassDao.create(WatermassInput(me, Some(me), statio.noms_masses_eau.get.find(m => m.contains(me)),
                None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None))
              Some(id)
            }
            linkWater = linkWater ++ Seq(StationWatermass(0, code.get.toString, None, None, None))
          })
        }

        val projection = if (statio.code_projection.isDefined) Some(statio.code_projection.get.toInt.toDouble) else None

        val qualitometer = QualitometerWithLinks(None, Some(statio.code_lieusurv), statio.libelle_lieusurv, None, None, None,
          statio.coordonnee_x_lieusurv, statio.coordonnee_y_lieusurv, projection,
          None, None, None, None, None, None, None, None,
          Some(1),
          None, None, None, None, None, None,
          Some("4"),
          None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None,
          Some(jobExecutionId.toInt),
          None, None, None, None, None, None,
          Some(listReseau), None, Some(linkWater))
        // Option.get on the insert result throws if the insert returns None.
        val result = qualitometerDao.insert(qualitometer)
        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"Station created with success", statio.code_lieusurv)
        result.get._2
      }
    })
  }

  /**
   * Imports the Surval history for each station code. The sensor metadata lists parameters. For
   * each one, the parameter, unit, point and fraction are resolved and its data series is fetched.
   * Taxon series become hydrobiology operations written directly. The other series become chemical
   * operations sent through quavoTroDao.
   */
  def threatmentHisto(data: Seq[String], importMode: Option[String], purgeAll: Boolean, user: String,listexcludedProducers : Option[Seq[Int]], defaultValue : ImportQualityDefaultValue, campaignId : Option[Double])(implicit jobExecutionId: Long): Unit = {
    // Histo
    val debug = false
    var newImportMode = importMode.get
    data.map(lieusurv => {
      if (debug) {
        println("Station " + lieusurv)
      }
      // One metadata request per station; a failed one is logged against that station and the loop
      // moves on.
      val url = "https://api-data-charts.ifremer.fr/surval-30140/getSensorMetadata?sensor=" + lieusurv

      WSUtil.simpleGet[SurvalGetSensorMetaData](url) match {
        case None =>
          JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error calling surval with this url : $url", lieusurv)
        case Some(result) => {

          // Holds one hydrobiology value until they are grouped into operations by date, point and
          // fraction.
          case class AnaHydrobioToInsert(dte: DateTime, point: String, taxon: String, result: Option[Double], fraction: Option[String], parameter: Option[String], unit: Option[String])

          val qualito = qualitometerDao.findStation(lieusurv, lieusurv)
          // A missing station is created the same way as in the contaminant path; if it still
          // cannot be found, id 0 is used.
          var station: Double = if (qualito.isDefined) {
            qualito.get.id
          } else {

            processUrlStation(s"${goodUrl}lieux_surv?code_lieusurv=${lieusurv}&format=json&page=1&size=20", importMode, purge, user,false,listexcludedProducers,defaultValue,campaignId)
            JobLogUtil.log(jobExecutionId, JobState.INFO, s"Seaboard station ${lieusurv} created", lieusurv)
            val qualitoFind = qualitometerDao.findStation(lieusurv, lieusurv)
            qualitoFind.map(_.id).getOrElse(0)

          }
          val goodCodeBss = qualitometerDao.findStation(lieusurv, lieusurv).map(q => q.code)

          var listOpToInsert: Seq[CompleteOperationImport] = Seq()
          var listAnaQualiToInsert: Seq[AnalysisImport] = Seq()
          var listAnaHydrobioToInsert: Seq[AnaHydrobioToInsert] = Seq()
          result.sensor_metadata.params.map(param => {
            // Single quotes are stripped for the local lookups only; the data URLs below use the
            // raw param_id.
            val myParam = param.param_id.replace("'", "")
            // The parameter is resolved by its code, then by getCodeParametreBycodeSiseau. If both
            // fail, it is created from the Surval name and both lookups are retried. The last
            // fallback is the stripped id itself.
            val parameter = parameterDao.get(myParam) match {
              case Some(par) => Some(par.code)
              case None =>
                parameterDao.getCodeParametreBycodeSiseau(myParam) match {
                  case Some(par2) => Some(par2)
                  case None =>
                    ParameterUtil.handleParameters(Seq((myParam, param.param_name)))
                    parameterDao.get(myParam) match {
                      case Some(par3) => Some(par3.code)
                      case None =>
                        parameterDao.getCodeParametreBycodeSiseau(myParam) match {
                          case Some(par4) => Some(par4)
                          case None => Some(myParam)
                        }
                    }
                }
            }

            var newLabelUnit : Option[String] = None
            var newSymbolUnit: Option[String] = None
            var unit : Option[String] = None

            // A few unit labels map to fixed codes and symbols. The tests run in order, so a label
            // matching more than one keeps the last match.
            if (param.param_unit.contains("pour mille")) {
              newSymbolUnit = Some("%o")
              unit = Some("353")
            }
            if (param.param_unit.equalsIgnoreCase("ng.g-1, p.h.")) {
              newSymbolUnit = Some("µg/(kg poids frais)")
              newLabelUnit =  Some("microgramme par kilogramme de poids frais")
              unit = Some("523")
            }
            if(param.param_unit.equalsIgnoreCase("unité fraction")){
              newSymbolUnit = Some("unite fractionnement)")
              newLabelUnit =  Some("Unité de fractionnement")
              unit = Some("545")
            }
            if (param.param_unit.contains("sans unité")) {
              unit = Some("0")
            }

            // Other unit labels are normalised by removing "-1" and turning dots into slashes, so
            // "mg.l-1" becomes "mg/l". An unknown result is created with its first five characters
            // as code ("mmol/m3" gives "mmol/"), looked up again, and otherwise kept as text.
            if(!unit.isDefined) {
              val newUnit = param.param_unit.replace("-1", "").replace(".", "/")

              unit  = unitDao.getUnit(newUnit) match {
                case Some(u) => Some(u.code)
                case None =>
                  UnitUtil.handleUnits(Seq(if(newUnit.length > 5) (newUnit.substring(0,5), Some(newUnit)) else (newUnit, Some(newUnit))))
                  unitDao.getUnit(newUnit) match {
                    case Some(uu) => Some(uu.code)
                    case None => Some(newUnit)
                  }
              }

            }


            // A support name holding "niveau :" names a sampling point: the text after the marker
            // is its name. For "Eau niveau : Surface" that is " Surface" with the leading space,
            // since nothing is trimmed. An existing point of that name is reused; otherwise one is
            // inserted at the sensor coordinates.
            val point = if (param.support_name.exists(_.contains("niveau :"))) {
              val libelle = param.support_name.get.split("niveau :")(1)
              val listePoint = qualitometerPointDao.get(station)
              if (listePoint.filter(p => p.name.equals(libelle)).size > 0) {
                listePoint.filter(_.name.equals(libelle)).head.code
              } else {
                val pp = qualitometerPointDao.insert(QualitometerPoint(station, None, None, None, None, None, None, Some(result.sensor_metadata.latitude.toDouble), Some(result.sensor_metadata.longitude.toDouble), Some(3d), Some(libelle), Some(param.support_name.get.split("niveau :")(0)), Some(param.support_name.get.split("niveau :")(0))))
                pp.code
              }
            } else {
              None
            }

            // Surval support ids are mapped to local fraction codes by a fixed table. An unlisted
            // id logs a warning and falls back to the default fraction, or None.
            val fraction = param.support_id match {
              case "1" => Some("0")
              case "54" => Some("22")
              case "55" => Some("30")
              case "101" | "102" | "103" | "104" | "105" | "106" | "107" => Some("23")
              case "256" => Some("121")
              case "220" | "221" => Some("6")
              case "93" => Some("93")
              case "160" | "161" => Some("13")
              case "166" => Some("20")
              case "202" => Some("91")
              case "25" => Some("0")
              case "153" => Some("153")
              case "163" => Some("163")
              case "200" => Some("200")
              case "234" => Some("234")
              case "257" => Some("257")
              case _ => JobLogUtil.log(jobExecutionId, JobState.WARNING, "nouvelle fraction quadrige : " + param.support_id, lieusurv)
                if (defaultValue.fraction.isDefined) Some(defaultValue.fraction.get.toString) else None

            }

            // Failures are caught per parameter, so one failing series does not stop the station's
            // other parameters or its final import.
            try {
              if (param.taxon_id.isDefined) {

                // The taxon label is split into a short id and a name. For "Foo bar (x: AB12)",
                // alphaid is "AB12" and name is "Foo bar". Without a colon or parenthesis, the
                // part stays empty.
                val alphaid = if (param.taxon_name.exists(_.contains(":"))) {
                  param.taxon_name.get.split(":")(1).replace(')', ' ').trim()
                } else ""
                val name = if (param.taxon_name.exists(_.contains("("))) {
                  param.taxon_name.get.split('(')(0).trim()
                } else ""

                // The taxon is looked up by Surval id, then by name, then by short id; empty
                // strings are looked up too. Failing all three, a taxon is inserted with the short
                // id as code, or else the first six characters of the Surval id.
                val myTaxon: String = taxonDao.findTaxon(param.taxon_id.get) match {
                  case Some(taxon) => taxon.code
                  case None =>
                    taxonDao.findTaxon(name) match {
                      case Some(taxon) => taxon.code
                      case None =>
                        taxonDao.findTaxon(alphaid) match {
                          case Some(taxon) => taxon.code
                          case None =>
                            val code = if (alphaid.length > 0) alphaid else if (param.taxon_id.get.length > 6) param.taxon_id.get.substring(0, 6) else param.taxon_id.get
                            db.withConnection(implicit c => taxonDao.insert(new Taxon(code, None, None, None, None, None, None, param.taxon_name,
                              None, None, None, None, None, None, None, None, None, None,
                              None, None, None, None, None, None, None, None, None, None,
                              None, None, None, None, None, None, None, None, None, None,
                              param.taxon_id)))
                            JobLogUtil.log(jobExecutionId, JobState.WARNING, s"Création du taxon : ${param.taxon_name.getOrElse(param.taxon_id.get)}", lieusurv)
                            code

                        }
                    }
                }

                // Percent signs in the values are encoded as "%25". qcValues is sent already
                // encoded, with %2C standing for a comma.
                val url2 = "https://api-data-charts.ifremer.fr/surval-30140/getSensorData?sensor=" + lieusurv + "&parameter=" + param.param_id.replace("%", "%25") + "&taxon=" + param.taxon_id.get + "&support=" + param.support_id + "&unit=" + param.param_unit.replace("%", "%25") + "&qcValues=0%2C1%2C2%2C5%2C7%2C8%2c100"
                JobLogUtil.log(jobExecutionId, JobState.INFO, s"Calling histo with this url : $url2", lieusurv)
                WSUtil.simpleGet[DataResultSurval](url2) match {
                  case None =>
                    JobLogUtil.log(jobExecutionId, JobState.WARNING, s"Error calling surval with this url : $url2", lieusurv)
                  case Some(value) =>
                    // Every value becomes hydrobiology data with the point code, or "" when there
                    // is none. r.x.get requires each value to carry a date.
                    value.data.map(r => {
                      //Hydrobio
                      listAnaHydrobioToInsert = listAnaHydrobioToInsert ++ Seq(AnaHydrobioToInsert(r.x.get, point.getOrElse(""), myTaxon, r.y, fraction, parameter, unit))
                    })
                }

              } else {
                // Same request as above without the taxon filter, used for chemical series.
                val url2 = "https://api-data-charts.ifremer.fr/surval-30140/getSensorData?sensor=" + lieusurv + "&parameter=" + param.param_id.replace("%", "%25") + "&support=" + param.support_id + "&unit=" + param.param_unit.replace("%", "%25") + "&qcValues=0%2C1%2C2%2C5%2C7%2C8%2c100"

                // For these parameter ids the series values are text. Each value is matched to a
                // Sandre code label under "PARAMETRE." plus the id, and that code is stored as the
                // result, or 0 when no label matches.
                if (List("8151", "8340", "7263", "8149", "8334", "7262").exists(param.param_id.equalsIgnoreCase)) {
                  JobLogUtil.log(jobExecutionId, JobState.INFO, s"Calling histo with this url : $url2", lieusurv)
                  WSUtil.simpleGet[DataResultSurvalString](url2) match {
                    case None =>
                      JobLogUtil.log(jobExecutionId, JobState.WARNING, s"Error calling surval with this url : $url2", lieusurv)
                    case Some(value) =>
                      value.data.map(d => {

                        var newResult = sandreCodeDao.findByLibelle("PARAMETRE." + param.param_id, d.y.get)
                        // The value's date serves as both sampling and analysis date. The point
                        // code is placed in the commentSampling slot so that the chemical step
                        // below can group by point.
                        listAnaQualiToInsert = listAnaQualiToInsert ++ Seq(AnalysisImport(station, 0, 0, 0, d.x, d.x, parameter, None, unit, newLabelUnit, newSymbolUnit, if (newResult.isDefined) Some(newResult.get.code) else Some(0), Some("1"), None, None, None, None, Some(d.qc), if (defaultValue.status.isDefined) Some(defaultValue.status.get.toString) else None, fraction, None, None, None, None, None
                          , if (defaultValue.labo.isDefined) Some(defaultValue.labo.get.toString) else None, None, None, None, None, None, None, point,
                          None, None, None, None, None, None, None, None, None, None, None, None, None, None,
                          Some(jobExecutionId), None, None, Some(user)))
                      })
                  }
                } else {
                  JobLogUtil.log(jobExecutionId, JobState.INFO, s"Calling histo with this url : $url2", lieusurv)
                  WSUtil.simpleGet[DataResultSurval](url2) match {
                    case None =>
                      JobLogUtil.log(jobExecutionId, JobState.WARNING, s"Error calling surval with this url : $url2", lieusurv)
                    case Some(value) =>
                      value.data.map(r => {
                        listAnaQualiToInsert = listAnaQualiToInsert ++ Seq(AnalysisImport(station, 0, 0, 0, r.x, r.x, parameter, None, unit, newLabelUnit, newSymbolUnit, r.y, Some("1"), None, None, None, None, Some(r.qc), if (defaultValue.status.isDefined) Some(defaultValue.status.get.toString) else None, fraction, None, None, None, None, None
                          , if (defaultValue.labo.isDefined) Some(defaultValue.labo.get.toString) else None, None, None, None, None, None, None, point,
                          None, None, None, None, None, None, None, None, None, None, None, None, None, None,
                          Some(jobExecutionId), None, None, Some(user)))
                      })
                  }

                }

              }
            } catch {
              case err: Exception =>
                LogUtil.printError(err);
            }


          })
          //Hydrobio
          var grpphydrobio = listAnaHydrobioToInsert.groupBy(ana => ana.dte)
          grpphydrobio.keys.map(dte => {
            var grpphydrobioDate = grpphydrobio(dte).groupBy(ana => ana.point)
            grpphydrobioDate.keys.map(point => {
              grpphydrobioDate(point).groupBy(_.fraction).values.map(anas => {
                val ana = anas.head
                // An empty point string means no point. The fraction code doubles as the operation
                // support.
                val listOpe = operationDao.findByDate(dte, station, if (point.length > 0) Some(point.toDouble) else None, None, if (ana.fraction.isDefined) Some(ana.fraction.get.toDouble) else None, None)
                val operation = new Operation(id = 0, qualitometer = station, point = if (point.length > 0) Some(point.toDouble) else None, campaign = None, comment = None, start = dte, hourStart = Some(dte),
                  producer = if (defaultValue.producer.isDefined) Some(defaultValue.producer.get.toDouble) else None,
                  support = if (ana.fraction.isDefined) Some(ana.fraction.get.toDouble) else None,
                  loginMaj = Some(user), jobexecutionid = Some(jobExecutionId.toInt))
                // An existing operation at the same date, station, point and support is deleted
                // before the new one is inserted, so re-running the history replaces it.
                if (listOpe.isDefined) {
                  operationDao.delete(operation.copy(id = listOpe.get.id))
                }
                // The new operation's id links every taxon result of the group; Option.get throws
                // if the insert returns None.
                val codeOpe = operationDao.insert(operation, Some(jobExecutionId)).get
                anas.map(ana => {
                val mytaxon = QualitometerOperationList(station, codeOpe, 0, Some(1), Some(ana.taxon), ana.result,
                  None, None, None, None, None, None, None, None, None, None, None, None,
                  None, None, None, None, None, None, None, None, None, None, None, None)
                hydrobioDao.createOrUpdateOperationList(mytaxon)
                })
              })
            })
          })
          //Chemical
          var groupAna = listAnaQualiToInsert.groupBy(_.analysisDate)
          groupAna.keys.map(analysisDate => {
            val groupanaPoint = groupAna(analysisDate).groupBy(_.commentSampling)

            groupanaPoint.keys.map(commentSampling => {
              // The producer is the default producer, or else a fixed producer code.
              val sample = new SampleImport(0, station, analysisDate.get, None, None, None,
                if (defaultValue.producer.isDefined) Some(defaultValue.producer.get.toString) else Some("1850"), None)
              val ope = new OperationImport(station, 0, analysisDate.get,
                None, None, None, None, None, None, None, None, None, None,
                commentSampling.map(c => c.toDouble),
                None, None, None, None,
                if (defaultValue.producer.isDefined) Some(defaultValue.producer.get.toString) else Some("1850"), None, None,
                if (defaultValue.sampler.isDefined) Some(defaultValue.sampler.get.toString) else None, None, Some(3d),
                None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None,
                Some(jobExecutionId), None, None, None, campaignId)
              var listAnaBydate: Seq[AnalysisImport] = Nil
              groupanaPoint(commentSampling).map(ana => {
                // commentSampling is cleared on each analysis, so the point code used for grouping
                // is not imported as a sampling comment.
                listAnaBydate = listAnaBydate ++ Seq(ana.copy(commentSampling = None))
              })
              try {
                listOpToInsert = listOpToInsert ++ Seq(CompleteOperationImport(ope, sample, listAnaBydate, None, None))
              } catch {
                case err: Exception =>
                  LogUtil.printError(err);
              }
            })

          })

          // A station that could neither be found nor created is skipped; the next stations still run.
          goodCodeBss.foreach(codeBss =>
            quavoTroDao.importQuality(station.toInt.toString, codeBss, jobExecutionId, listOpToInsert, user, Some(ImportOptions(excludeProducers = listexcludedProducers, importMode = Some(newImportMode), campaignId = campaignId.map(_.toInt), purgeTable = Some(purge)))))
        }

      }


    })

  }

}
