/*
 * Runs an ADES groundwater quality import job: it reads the job parameters, works out which BSS
 * stations to process, integrates each station and, depending on the import mode, fetches and
 * inserts its samples. Stations come either from explicit codes or from department and network
 * filters. Codes are resolved through the Alvoria API, and new-style codes that Alvoria does not
 * return are looked up through the BRGM WFS. Local qualitometer codes are matched to give stations
 * their local ids. Every step logs against the implicit job execution id, and once ADES reports
 * itself unavailable the remaining stations are skipped.
 */
package Quality.ades.controller

import java.net.URLEncoder

import scala.annotation.tailrec
import scala.util.{Failure, Success, Try}
import scala.xml.XML

import javax.inject.{Inject, Singleton}
import javax.management.InvalidApplicationException
import javax.xml.parsers.SAXParserFactory

import org.joda.time.DateTime

import Quality.ades.dao.OperationDao
import ades.AdesWSUtil
import ades.controller.AdesFilter
import ades.dao.rpc.StationDao
import ades.model.Bss
import ades.model.alvoriaCall.AlvoriaCodesResult
import constant.{ImportMode, IntegrationType}
import fr.aquasys.daeau.job.model.{GenericData, JobParameters, JobState}
import fr.aquasys.daeau.quality.itf.QualitometerDao
import fr.aquasys.daeau.quality.model.QualitometerCode
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.daeau.station.links.network.StationNetworkDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil, StationTypeUtil}
import play.api.libs.json.{JsError, JsValue, Json}
import play.api.libs.ws.WSClient
import util.WSUtil

@Singleton
class AdesQualityController @Inject()(implicit ws: WSClient, AdesQualityDataImport: AdesQualityDataImport,
                                      AdesQualityStationImport: AdesQualityStationImport, stationDao: StationDao, operationDao: OperationDao,
                                      SandreCodeDao: SandreCodeDao, qualitometerDao: QualitometerDao, adesWSUtil: AdesWSUtil, LogUtil: LogUtil,
                                      StationNetworkDao: StationNetworkDao, JobLogUtil: JobLogUtil) {

  /**
   * Wraps each imported station id in a GenericData stamped with the current time on both dates,
   * and returns the list as a JSON array string.
   */
  def executeManually(message: JsValue): String = {
    val results = execute(message)
    Json.toJson(results.map(id => GenericData(new DateTime(), new DateTime(), None, id))).toString()
  }

  /**
   * Returns the ids of the integrated stations. If the message does not validate as JobParameters,
   * the errors only go to LogUtil, because there is no execution id to log the job against, and
   * the result is empty.
   */
  def execute(message: JsValue): Seq[Int] = message.validate[JobParameters].fold(
    error => {
      LogUtil.error("Error validate Json to execute ades model :\n" + JsError.toJson(error).toString())
      Seq()
    },
    jobParameters => {
      // Implicit so that getAdesCodes and the Alvoria and WFS helpers log against this execution.
      implicit val jobExecutionId: Long = jobParameters.jobExecutionId

      // stationIntegration is set only when a data type equals STATION_INTEGRATION exactly.
      // importModeOpt is the first data type whose text contains ImportMode.DATA, and it is
      // compared with the ImportMode constants further down.
      val stationIntegration = jobParameters.dataTypes.getOrElse(Nil).find(_ == IntegrationType.STATION_INTEGRATION)
      val importModeOpt = jobParameters.dataTypes.getOrElse(Nil).find(_.contains(ImportMode.DATA))

      val filters: AdesFilter = JobUtil.getFilters(jobParameters, jobExecutionId, JobLogUtil, AdesFilter(), false)
      // These are the local codes used to attach ids to the resolved Bss records; old and new BSS
      // codes are added unless dontCheckInternalReferences is true.
      val qualitometers = qualitometerDao.getAllCodes ++
        { if (!filters.dontCheckInternalReferences.contains(true)) qualitometerDao.getAllOldOrNewBssCodes else Nil }

      // Sandre codes are loaded only when station integration is requested; otherwise an empty
      // list is passed on.
      val sandreCodes = if(stationIntegration.contains(IntegrationType.STATION_INTEGRATION)) {
        SandreCodeDao.getAll
      } else Nil

      // Set to false when ADES reports itself unavailable, so every later group returns no ids
      // without calling ADES. The flatMap over the groups runs in order, so the flag takes effect
      // for the groups that follow.
      var serviceAvailable = true

      val adesCodesFound = getAdesCodes(filters, qualitometers)

      // grouped(1) makes one group per Bss, so each station is integrated and its samples imported
      // before the next station starts.
      val groups = adesCodesFound.grouped(1).toSeq
      val importedIds = groups.flatMap(codes => {
        if (serviceAvailable && codes.nonEmpty) {
          JobLogUtil.checkExecutionAbort(jobExecutionId)

          val qualitoCodes = Try(AdesQualityStationImport
            .manageQualitometerStations(codes, jobExecutionId, stationIntegration, jobParameters.user.get, sandreCodes, filters)) match {
            // InvalidApplicationException is taken to mean ADES is unavailable and stops the rest
            // of the job. Any other failure drops only this station, and the loop goes on.
            case Failure(ex: InvalidApplicationException) =>
              JobLogUtil.log(jobExecutionId, JobState.ERROR, "ADES ws unavailable, please contact ADES support. Stopping job...", "")
              serviceAvailable = false
              Seq()
            case Failure(e) =>
              JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during Station integration", "")
              JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
              LogUtil.printError(e)
              Seq()
            case Success(codes) => codes
          }

          importModeOpt match {
            // Samples are fetched only when an import mode is present and is not NOTHING.
            case Some(importMode: String) if importMode != ImportMode.NOTHING =>
              qualitoCodes.foreach(oneCode => {
                // ADD_LAST_DATA passes the station's last operation date. REPLACE_RECENT_HISTO
                // passes the earlier of that date and now minus recentHistoReplacePeriod months,
                // which defaults to 6: a last operation two months ago gives six months ago, and
                // one a year ago stays a year ago. Other modes, and stations without an id, pass
                // None.
                val lastOperationDate: Option[DateTime] =
                  if (importMode == ImportMode.ADD_LAST_DATA) {
                    oneCode.id.flatMap(id => operationDao.getLastDate(id, None))
                  } else if (importMode == ImportMode.REPLACE_RECENT_HISTO) {
                    val lastDate = oneCode.id.flatMap(id => operationDao.getLastDate(id, None))
                    lastDate.map(l => Seq(l, new DateTime().minusMonths(filters.recentHistoReplacePeriod.getOrElse(6))).minBy(_.getMillis))
                  } else None
                JobLogUtil.checkExecutionAbort(jobExecutionId)

                Try(adesWSUtil.callADESQualitoSamplesMultiple(oneCode, jobExecutionId, lastOperationDate)) match {
                  case Success((adesBss, samples)) =>
                    if (samples.nonEmpty) {
                      JobLogUtil.log(jobExecutionId, JobState.INFO, s"Begin insert for bss ${adesBss.wantedCode}", adesBss.wantedCode)
                      // The REPLACE_HISTO mode becomes the replace flag here. The Bss returned
                      // with the samples must carry an id.
                      AdesQualityDataImport.insertMeasures(samples, adesBss.wantedCode, adesBss.id.get, jobExecutionId,
                        importMode == ImportMode.REPLACE_HISTO, filters.excludedProducers, campaignId = None,
                        recentHistoReplacePeriod = filters.recentHistoReplacePeriod, dataIntegration = importModeOpt)
                    } else {
                      JobLogUtil.log(jobExecutionId, JobState.WARNING, s"No samples found for bss ${adesBss.wantedCode}", adesBss.wantedCode)
                    }
                  // A failed sample import is logged for this station only; it neither stops the
                  // loop nor removes the station from the returned ids.
                  case Failure(e) =>
                    JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during samples integration", "")
                    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
                    LogUtil.printError(e)
                }
              })
            case _ =>
              // We don't want to retrieve data
          }

          // Ids are returned whether or not samples were imported, and each integrated code must
          // carry an id.
          qualitoCodes.map(adesObj => adesObj.id.get.toInt)
        }
        else {
          Seq()
        }
      })

      // The complete id list is written to the job log under the STATION_IDS state.
      JobLogUtil.log(jobExecutionId, JobState.STATION_IDS, importedIds.mkString(","), "")

      importedIds
    }
  )

  /**
   * Builds the Bss list for the chosen selection mode, then gives a record the local id of the
   * first qualitometer whose code equals its old or new code, cut at the first '/'.
   */
  def getAdesCodes(filters: AdesFilter, qualitoCodes: Seq[QualitometerCode])(implicit jobExecutionId : Long): Seq[Bss] = {
    val codes = filters.selectStationsMode match {
      case "codesMode" => {
        // Each code is upper-cased, cut at the first '/' and trimmed, so "06987x0001/p1" becomes
        // "06987X0001".
        val stringCodes = filters.stationCodes.getOrElse(Seq()).map(_.toUpperCase.split("/")(0).trim)
        processToAdesBss(stringCodes)
      }
      case "filtersMode" => {
        // Department codes are comma-separated and sent 50 at a time, joined with %2C into one
        // Alvoria query for each batch.
        val departmentCodes = filters.departmentCodes.map(codes => {
          // departments are requested by groups of 50
          codes.split(",").grouped(50).toSeq.flatMap(codesGroup => {
            getDepartmentCodesFromAlvoria(Seq(), s"https://alvoria.eaufrance.fr/api/v1/qualite_nappes/stations?num_departement=${codesGroup.mkString("%2C")}&fields=bss_id%2Ccode_bss&format=json&size=20000")
          })
        }).getOrElse(Seq())
        val networkCodes = filters.network.map(networkId => {
          val networkStations = StationNetworkDao.getStations(StationTypeUtil.QUALITY, networkId)
          // Each station of the network is turned into its qualitometer code by matching ids;
          // stations without a matching code are dropped before resolution.
          processToAdesBss(networkStations.flatMap(p => qualitoCodes.find(_.id.toInt == p.idStation).map(_.code)))
        }).getOrElse(Seq())
        departmentCodes ++ networkCodes
      }
    }

    codes
      .map(adesCode => {
        qualitoCodes.find(p => {
          adesCode.oldCode.map(_.split("/")(0)).contains(p.code) ||
            adesCode.newCode.map(_.split("/")(0)).contains(p.code)
        }) match {
          case Some(qualitoFound) => adesCode.copy(id = Some(qualitoFound.id))
          case None => adesCode
        }
      })
  }

  /**
   * Fetches one Alvoria page and adds its records to data, the pages fetched so far. A record's id
   * is bss_id when present, otherwise code_bss. A failed page returns an empty list, so the pages
   * gathered before it are dropped as well.
   */
  def getDepartmentCodesFromAlvoria(data: Seq[Bss], url: String)(implicit jobExecutionId : Long): Seq[Bss] = {
    WSUtil.simpleGet[AlvoriaCodesResult](url) match {
      case None =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error while getting codes from department via alvoria", "")
        JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error calling alvoria with this url : $url", "")
        Seq()
      case Some(result) =>
        val pages = data ++ result.data.map(d => Bss(d.bss_id.getOrElse(d.code_bss), Some(d.code_bss.toUpperCase), d.bss_id.map(_.toUpperCase), None))
        result.next match {
          // Follows Alvoria's next link, adding each page to data, until a page has no next URL.
          case Some(nextUrl) => getDepartmentCodesFromAlvoria(pages, nextUrl)
          case None => pages
        }
    }
  }

  def processToAdesBss(codes: Seq[String])(implicit jobExecutionId: Long): Seq[Bss] = {
    // Codes starting with "BSS", in any case, are treated as new bss_id codes and the rest as old
    // code_bss codes; each list is sent to Alvoria in batches of 200.
    val (newCodes, oldCodes) = codes.partition(_.toUpperCase.startsWith("BSS"))
    // Built directly from the input, these records are kept only for old codes that Alvoria does
    // not return.
    val oldCodesBss = oldCodes.map(c => Bss(c, Some(c.toUpperCase), None, None))
    val newFromAlvoria = newCodes.grouped(200).toSeq.flatMap(groupCodes => {
      JobLogUtil.log(jobExecutionId, JobState.INFO, s"Call alvoria for ${groupCodes.length} codes", "")
      val url = "https://alvoria.eaufrance.fr/api/v1/niveaux_nappes/stations?bss_id=" +
        groupCodes.mkString("%2C%20") + "&fields=bss_id%2Ccode_bss&format=json&size=20000"
      WSUtil.simpleGet[AlvoriaCodesResult](url) match {
        case None =>
          JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error while getting old codes from new codes via alvoria", "")
          JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error calling alvoria with this url : $url", "")
          Seq()
        case Some(result) =>
          result.data.map(d => Bss(d.bss_id.getOrElse(d.code_bss), Some(d.code_bss.toUpperCase), d.bss_id.map(_.toUpperCase)))
      }
    })

    val oldFromAlvoria = oldCodes.grouped(200).toSeq.flatMap(groupCodes => {
      // Old codes can contain '/', so it is encoded as %2F before the codes are joined into the
      // query.
      val url = "https://alvoria.eaufrance.fr/api/v1/niveaux_nappes/stations?code_bss=" +
        groupCodes.map(_.replace("/", "%2F")).mkString("%2C%20") + "&fields=bss_id%2Ccode_bss&format=json&size=20000"
      WSUtil.simpleGet[AlvoriaCodesResult](url) match {
        case None =>
          JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error while getting old codes from new codes via alvoria", "")
          JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error calling alvoria with this url : $url", "")
          Seq()
        case Some(result) =>
          result.data.map(d => Bss(d.code_bss, Some(d.code_bss.toUpperCase), d.bss_id.map(_.toUpperCase)))
      }
    })

    // New-style codes that no Alvoria result lists as newCode fall back to the BRGM WFS lookup, one
    // lookup per code.
    val notFoundAlvoria = newCodes.filter(code => !newFromAlvoria.exists(_.newCode.contains(code))).flatMap(code => getBssFromOldCodeViaBRGMwfs(code))
    // The result holds the unresolved old codes first, then Alvoria's old-code and new-code
    // results, then the WFS lookups.
    oldCodesBss.filter(b => !oldFromAlvoria.exists(_.oldCode == b.oldCode)) ++ oldFromAlvoria ++ newFromAlvoria ++ notFoundAlvoria
  }

  /**
   * Searches the WFS for a bss_id containing the code and reads the code_bss text from the
   * response. An empty result is retried while retry is at most 3, so there are up to five calls
   * in all, and the last one returns a Bss with only the new code. A failed call or parse returns
   * None at once, without retrying.
   */
  @tailrec
  final def getBssFromOldCodeViaBRGMwfs(newBssCode: String, retry: Int = 0)(implicit jobExecutionId: Long): Option[Bss] = {
    // The info line is logged only on the first attempt, not on retries.
    if (retry == 0) {
      JobLogUtil.log(jobExecutionId, JobState.INFO, s"Code $newBssCode not found on alvoria, calling BRGM WFS... : ", newBssCode)
    }
    val filter = "<Filter>" +
      "<PropertyIsLike wildcard='*' singleChar='.' escape='!'>" +
      "<PropertyName>bss_id</PropertyName>" +
      s"<Literal>*$newBssCode*</Literal>" +
      "</PropertyIsLike>" +
      "</Filter>"

    Try(WSUtil.getAsString("http://mapsref.brgm.fr/wxs/solvivia/catalogue?SERVICE=WFS&VERSION=2.0.0&REQUEST" +
      "=GetFeature&TYPENAME=BSS_EAU_POINT&PROPERTYNAME=code_bss,bss_id&Filter=" + URLEncoder.encode(filter, "UTF-8"))) match {
      case Failure(err) =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error during BRGM WFS call : ${err.getMessage}", newBssCode)
        LogUtil.printError(err)
        None
      // The text of every code_bss element in the response is concatenated, so an empty string
      // means no feature matched.
      case Success(result) => Try {
        // parser refusing DOCTYPE declarations, so the response cannot pull in external entities
        val factory = SAXParserFactory.newInstance()
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        (XML.withSAXParser(factory.newSAXParser()).loadString(result) \\ "code_bss").text
      } match {
        case Failure(err) =>
          JobLogUtil.log(jobExecutionId, JobState.WARNING, "Code not found on BRGM WFS", newBssCode)
          LogUtil.printError(err)
          None
        case Success(res) if res.trim.isEmpty && retry <= 3 => getBssFromOldCodeViaBRGMwfs(newBssCode, retry + 1)
        case Success(res) if res.trim.isEmpty =>
          JobLogUtil.log(jobExecutionId, JobState.WARNING, s"Code $newBssCode not found, with call retried 3 times", newBssCode)
          Some(Bss(newBssCode, None, Some(newBssCode)))
        case Success(res) =>
          JobLogUtil.log(jobExecutionId, JobState.INFO, s"Code $newBssCode successfully fetched from BRGM WFS, oldcode found : $res", newBssCode)
          // The old code found is upper-cased; the new code is kept as the id.
          Some(Bss(newBssCode, Some(res.toUpperCase), Some(newBssCode)))
      }
    }
  }
}
