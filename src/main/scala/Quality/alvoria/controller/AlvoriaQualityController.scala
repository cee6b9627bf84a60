/*
 * Imports groundwater quality analyses from the Alvoria API into the quality database as a job.
 * executeAlvoriaQualityImport reads the job parameters and resolves the stations to import through
 * getAdesCodes, which relies on processToAdesBss and getDepartmentCodesFromAlvoria. For each
 * station matched to a qualitometer, it fetches analyses with getDataFromAlvoria and groups them
 * into samples by producer and date. It then builds operation, sample and analysis records and
 * passes them to quavoTroDao.importQuality. Every remote call goes through WSUtil.simpleGet, and a
 * call returning None is logged under the job execution id and becomes an empty result.
 */
package Quality.alvoria.controller

import Quality.ades.dao.OperationDao
import Quality.alvoria.domain.AlvoriaQualityFilter
import Quality.alvoria.model.{AlvoriaQualityAnalysis, AlvoriaQualityResult}
import Quality.surfaceQualitometer.controller.SurfaceQualitometerController
import ades.model.alvoriaCall.AlvoriaCodesResult
import ades.model.Bss
import constant.ImportMode
import fr.aquasys.daeau.job.model._
import fr.aquasys.daeau.quality.chronicAnalysis.AnalysisImport
import fr.aquasys.daeau.quality.itf.QualitometerDao
import fr.aquasys.daeau.quality.model.QualitometerCode
import fr.aquasys.daeau.quality.operation.{CompleteOperationImport, OperationImport}
import fr.aquasys.daeau.quality.sample.SampleImport
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.support.itf.SupportDao
import fr.aquasys.daeau.station.links.network.StationNetworkDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil, StationTypeUtil}
import quavoTro.itf.QuavoTroDao
import quavoTro.model.ImportOptions
import javax.inject.Inject
import model.ImportQualityDefaultValue
import org.joda.time.format.DateTimeFormat
import play.api.libs.json.{JsError, JsValue}
import play.api.libs.ws.WSClient
import util.WSUtil
import util.qualito.ContributorUtil

class AlvoriaQualityController @Inject()(implicit LogUtil: LogUtil, JobLogUtil: JobLogUtil,
                                        qualitometerDao: QualitometerDao, StationNetworkDao: StationNetworkDao,
                                        operationDao: OperationDao, SupportDao: SupportDao, quavoTroDao: QuavoTroDao,
                                        contributorDao: ContributorsDao, SurfaceQualitometerController: SurfaceQualitometerController,
                                        ws: WSClient) {

  import ContributorUtil._

  /**
   * When the JSON does not validate as JobParameters, the error is printed and logged and nothing
   * is imported; the "" branch value is discarded because the method returns Unit.
   */
  def executeAlvoriaQualityImport(message: JsValue) {
    message.validate[JobParameters].fold(
      error => {
        print(error)
        LogUtil.error("Error validate Json to execute Alvoria quality integration :\n" + JsError.toJson(error).toString())
        ""

      },
      jobParameters => {
        // Declared implicit so getAdesCodes and getDataFromAlvoria receive the job execution id
        // without passing it explicitly.
        implicit val jobExecutionId: Long = jobParameters.jobExecutionId
        val filters = JobUtil.getFilters[AlvoriaQualityFilter](jobParameters, jobExecutionId, JobLogUtil, AlvoriaQualityFilter(), automaticMode = false)
        val olDefaultValue = JobUtil.getFilters[ImportQualityDefaultValue](jobParameters, jobExecutionId, JobLogUtil, ImportQualityDefaultValue(), automaticMode = false)
        val defaultValue = getDefaultValue(olDefaultValue)

        // Both code forms are gathered so Alvoria codes can be matched against either the code or
        // the old/new BSS code.
        val qualitometers = qualitometerDao.getAllCodes() ++ qualitometerDao.getAllOldOrNewBssCodes()
        val campaign = filters.campaignId
        val codesFound = getAdesCodes(filters, qualitometers)
        // Turns the comma-separated parameter codes into a URL-encoded query fragment, e.g.
        // "1340,1301" becomes "&code_param=1340%2C1301"; a None or empty string adds nothing, so
        // all parameters are requested.
        val parameters =  filters.parameterCodes.map(codes => if(codes.nonEmpty) s"&code_param=${codes.replace(",", "%2C")}" else "").getOrElse("")
        val fractionSupportMap = SupportDao.getFractionSupportMap
        val dtf = DateTimeFormat.forPattern("YYYY-MM-dd")
        // The first data type containing ImportMode.DATA selects the mode; only
        // "DATA_ADD_LAST_DATA" is acted on below.
        val importMode = jobParameters.dataTypes.getOrElse(List()).find(s => s.contains(ImportMode.DATA))
        val purgeAll = importMode.isDefined && importMode.get.equalsIgnoreCase("DATA_REPLACE_HISTO")

        val user = jobParameters.user

        for (bss <- codesFound) {

          // Used only as the log key, e.g. "bss001abcd/x" gives "BSS001ABCD".
          val stationCode = bss.wantedCode.split("/")(0).toUpperCase()

          // Codes that match no qualitometer are logged as errors and skipped, so they are never
          // sent to Alvoria.
          if (bss.id.isEmpty) {
            JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Bss code $stationCode not found on database", stationCode)
          } else {
            // In "DATA_ADD_LAST_DATA" mode, fetching starts the day after the last stored
            // operation for this station and campaign, e.g. a last date of 2021-03-10 gives
            // 2021-03-11. Otherwise, or when no operation exists, no date filter is sent and the
            // full history is fetched.
            val startDate: Option[org.joda.time.DateTime] = if (importMode.isDefined && importMode.get.equalsIgnoreCase("DATA_ADD_LAST_DATA")) {
              operationDao.getLastDate(bss.id.get, campaign).map(_.plusDays(1))

            } else None

            val startDateStr = startDate.map(date => s"&date_debut_prelevement=${date.toString("YYYY-MM-dd")}").getOrElse("")

            // The new BSS code is preferred and the old code is the fallback, with "/" encoded as
            // %2F. The start date is kept out of this URL so that getDataFromAlvoria can swap it
            // on each page, and sort=asc gives the date order its paging depends on.
            val url = "https://alvoria.eaufrance.fr/api/v1/qualite_nappes/analyses?bss_id=" + bss.newCode.getOrElse(bss.oldCode.get).replace("/", "%2F") + parameters +
              "&fields=longitude%2Clatitude%2Ccode_producteur%2Cnom_producteur%2Cdate_debut_prelevement%2Ccode_param%2Ccode_fraction%2Cresultat%2Ccode_remarque_analyse%2Ccode_lieu_analyse%2Ccode_methode%2Ccode_unite%2Ccode_statut_analyse%2Ccode_qualification%2Climite_quantification%2Climite_detection&size=20000&sort=asc"

            JobLogUtil.log(jobExecutionId, JobState.INFO, s"Call Alvoria $url", stationCode)
            val alvoriaData: Seq[AlvoriaQualityAnalysis] = getDataFromAlvoria(stationCode, Seq(), url, startDateStr)
            if (alvoriaData.isEmpty) {
              JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No analysis found.", stationCode)
            } else {
              JobLogUtil.log(jobExecutionId, JobState.INFO, s"${alvoriaData.length} analysis fetched. Begin integration for station id ${bss.id.get.toInt}...", stationCode)
              // Each producer and sample date pair becomes one operation and one sample, e.g.
              // every analysis from producer 123 on 2020-05-14 shares the key "123:2020-05-14".
              val sampleGroups = alvoriaData.groupBy(analyse => s"${analyse.code_producteur}:${analyse.date_debut_prelevement}")

              var completeOperations = Seq[CompleteOperationImport]()
              for (sampleGroup <- sampleGroups.values) {
                val head = sampleGroup.head

                // A fraction code missing from the support map yields 0, which the operation below
                // treats as unknown and replaces with the default support.
                val support =  Some(fractionSupportMap.getOrElse(head.code_fraction.toString, "0").toInt)

                val date = dtf.parseDateTime(head.date_debut_prelevement)

                // Every analysis takes the group's sample date. Qualification and status fall back
                // to the job's default values when Alvoria gives none, and the lab code always
                // comes from the defaults.
                val listanalyse = sampleGroup.map(a =>
                  AnalysisImport(
                    0,
                    0,
                    0,
                    0,
                    sampleDate = Some(date),
                    parameter = Some(a.code_param.toString),
                    unit = a.code_unite,
                    result = a.resultat,
                    remark = a.code_remarque_analyse.map(_.toString),
                    insitu = a.code_lieu_analyse.map(_.toString),
                    quantificationLimit = a.limite_quantification,
                    detectionLimit = a.limite_detection,
                    qualification = a.code_qualification.orElse(defaultValue.qualification).map(_.toString),
                    status = a.code_statut_analyse.orElse(defaultValue.status).map(_.toString),
                    fraction = Some(a.code_fraction.toString),
                    methodId = a.code_methode,
                    laboCode = defaultValue.labo.map(_.toString),
                    jobExecutionId = Some(jobExecutionId)
                  )
                )

                // Producer and method come from the group's first analysis. A support of 0 means
                // no mapping was found, so the default support (possibly None) is used instead.
                val ope = OperationImport(
                  bss.id.get,
                  0,
                  date,
                  point = None,
                  campaign = campaign,
                  producerCode = Some(head.code_producteur),
                  samplerCode = defaultValue.sampler.map(_.toString),
                  support = if (support.isDefined && support.get.equals(0)) defaultValue.support.map(_.toDouble) else Some(support.get.toDouble),
                  method = head.code_methode,
                  jobExecutionId = Some(jobExecutionId)
                )
                val sample = SampleImport(0, bss.id.get, date, producerCode = Some(head.code_producteur), laboCode = defaultValue.labo.map(_.toString))

                completeOperations ++= Seq(CompleteOperationImport(ope, sample, listanalyse, indices = None))
              }
              // One import call per station carries all of its operations. jobParameters.user must
              // be set here, and the filters' integration mode, campaign and excluded producers
              // are passed as import options.
              quavoTroDao.importQuality(bss.id.get.toInt.toString, bss.wantedCode, jobExecutionId, completeOperations, user.get, Some(ImportOptions(
                importMode = filters.dataIntegration,
                campaignId = filters.campaignId.map(_.toInt),
                excludeProducers = filters.excludedProducers
              )))
            }
          }
        }
      }
    )
  }

  // Paginates by restarting from the last sample date, dropping that date's possibly incomplete results
  def getDataFromAlvoria(stationCode: String, previousMeasures: Seq[AlvoriaQualityAnalysis], url: String, startDatePart: String)(implicit jobExecutionId: Long): Seq[AlvoriaQualityAnalysis] = {
    // startDatePart is appended to the unchanged base URL, so each page's date filter replaces the
    // previous one instead of accumulating. The next URL returned by the API is not followed; it
    // only signals that more data exists.
    val usedUrl = url + startDatePart
    val option = WSUtil.simpleGet[AlvoriaQualityResult](usedUrl)
    option match {
      case None =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error calling alvoria with stationCode : $stationCode", stationCode)
        JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Failed url : $usedUrl", stationCode)
        Seq()
      // Example: a page ending with records dated 2019-06-01 keeps everything before that date,
      // and the next request starts at 2019-06-01 so that day is fetched again in full. If any
      // page fails, the method returns an empty Seq and drops the pages already gathered.
      case Some(result) =>
        result.next match {
          case Some(nextUrl) =>
            val lastDate = result.data.last.date_debut_prelevement
            val newStartDate = s"&date_debut_prelevement=$lastDate"
            val newData = result.data.filter(data => data.date_debut_prelevement != lastDate)
            getDataFromAlvoria(stationCode, previousMeasures ++ newData, url, newStartDate)
          case None => previousMeasures ++ result.data
        }
    }
  }

  def getAdesCodes(filters: AlvoriaQualityFilter, qualitoCodes: Seq[QualitometerCode])(implicit jobExecutionId: Long): Seq[Bss] = {
    // "codesMode" takes station codes typed by the user. "filtersMode" combines stations from the
    // selected departments with stations from the selected network.
    val codesWithoutId = filters.selectStationsMode match {
      case "codesMode" =>
        val stringCodes = filters.stationCodes.getOrElse(List[String]())
        processToAdesBss(stringCodes)
      case "filtersMode" =>
        //process department codes
        val departmentCodes = filters.departmentCodes.map(codes => codes.split(",").grouped(50).toSeq.flatMap(codesGroup => {
            val url = "https://alvoria.eaufrance.fr/api/v1/qualite_nappes/stations?num_departement=" + codesGroup.mkString("%2C") + "&fields=bss_id%2Ccode_bss&format=json&size=20000"
            getDepartmentCodesFromAlvoria(Seq(), url)
          })
        ).getOrElse(Seq())

        // Network station links are mapped to qualitometer codes by station id. Links with no
        // matching qualitometer are dropped before the codes are resolved.
        val networkCodes = filters.network.map(networkId => {
          val networkStations = StationNetworkDao.getStations(StationTypeUtil.QUALITY, networkId)
          val codesFound = networkStations.flatMap(stationLink => {
            qualitoCodes.find(p => p.id.toInt == stationLink.idStation).map(piezoFound => piezoFound.code)
          })
          processToAdesBss(codesFound)
        }).getOrElse(Seq())

        departmentCodes ++ networkCodes
    }

    codesWithoutId.map(adesCode => {
      // A qualitometer matches when its code equals the old code's part before "/" or equals the
      // new code, and the first match wins. Unmatched codes keep no id and are later logged as
      // errors instead of imported.
      val stationFound = qualitoCodes.find(p => adesCode.oldCode.map(_.split("/")(0)).contains(p.code) || adesCode.newCode.contains(p.code))
      stationFound match {
        case Some(piezoFound) => adesCode.copy(id = Some(piezoFound.id), dbCode = Some(piezoFound.code))
        case None => adesCode
      }
    })
  }

  /**
   * Follows the API's next URLs and accumulates stations in data. The wanted code is bss_id when
   * present, otherwise code_bss.
   */
  def getDepartmentCodesFromAlvoria(data: Seq[Bss], url: String)(implicit jobExecutionId: Long): Seq[Bss] = {
    JobLogUtil.log(jobExecutionId, JobState.INFO, s"Calling alvoria with this url : $url", "")
    val option = WSUtil.simpleGet[AlvoriaCodesResult](url)
    option match {
      case None =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while getting codes from department via alvoria", "")
        JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error calling alvoria with this url : $url", "")
        Seq()
      case Some(result) =>
        // Only the last page normalises the old and new codes to their uppercased part before "/";
        // earlier pages keep the raw values. A failure on any page returns an empty Seq and loses
        // the earlier pages.
        result.next match {
          case Some(nextUrl) =>
            getDepartmentCodesFromAlvoria(data ++ result.data.map(c => Bss(c.bss_id.getOrElse(c.code_bss), Some(c.code_bss), c.bss_id, None)), nextUrl)
          case None => data ++ result.data.map(c => Bss(c.bss_id.getOrElse(c.code_bss), Some(c.code_bss.split("/")(0).toUpperCase), c.bss_id.map(_.split("/")(0).toUpperCase), None))
        }
    }
  }

  def processToAdesBss(codes: Seq[String])(implicit jobExecutionId: Long): Seq[Bss] = {

    // Codes starting with "BSS", in any case, are resolved through Alvoria to get their old code.
    // All other codes are kept as old codes with no new code.
    val (newCodes, oldCodes) = codes.partition(_.toUpperCase.startsWith("BSS"))

    // BSS codes are resolved in batches of 200 per request, joined with an encoded comma and
    // space. A failed batch is logged and contributes no stations.
    val codesFromAlvoria = newCodes.grouped(200).toSeq.flatMap(groupCodes => {
      val url = "https://alvoria.eaufrance.fr/api/v1/qualite_nappes/stations?bss_id=" + groupCodes.mkString("%2C%20") + "&fields=bss_id%2Ccode_bss&format=json&size=20000"
      JobLogUtil.log(jobExecutionId, JobState.INFO, s"Calling alvoria with this url : $url", "")
      val option = WSUtil.simpleGet[AlvoriaCodesResult](url)
      option match {
        case None =>
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while getting old codes from new codes via alvoria", "")
          JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error calling alvoria with this url : $url", "")
          Seq()
        case Some(result) =>
          result.data.map(c => Bss(c.bss_id.getOrElse(c.code_bss), Some(c.code_bss), c.bss_id.map(_.split("/")(0).toUpperCase), None))
      }})

     // A code not starting with "BSS" is used both as the wanted code and as the old code, with no
     // new code.
     codesFromAlvoria ++ oldCodes.map(c => Bss(c, Some(c), None, None))
  }
}
