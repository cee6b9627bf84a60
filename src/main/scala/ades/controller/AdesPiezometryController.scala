/*
 * Runs an ADES piezometry import job and returns the ids of the stations it imported. execute
 * reads the job parameters, gets the BSS codes to process from getAdesCodes, imports each station
 * and, if the data types ask for it, its measures. getAdesCodes takes its codes from an explicit
 * list or from department and network filters. It resolves old and new BSS codes through Alvoria,
 * falls back to the BRGM WFS for new codes Alvoria lacks, and attaches the id of a matching known
 * piezometer. A local flag in execute stops later station imports once the ADES service is
 * reported unavailable.
 */
package ades.controller

import java.net.URLEncoder
import javax.inject.{Inject, Singleton}
import javax.xml.parsers.SAXParserFactory

import ades.AdesWSUtil
import ades.controller.piezometry.{AdesPiezometryDataImport, AdesPiezometryStationImport}
import ades.dao.rpc.StationDao
import ades.model.Bss
import ades.model.alvoriaCall.AlvoriaCodesResult
import constant.{ImportMode, IntegrationType}
import fr.aquasys.daeau.job.model.{GenericData, JobParameters, JobState}
import fr.aquasys.daeau.piezometry.itf.PiezometerDaeau
import fr.aquasys.daeau.piezometry.model.PiezometerCode
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.daeau.station.links.network.StationNetworkDao
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil, StationTypeUtil}
import org.joda.time.DateTime
import play.api.libs.json.{JsError, JsValue, Json}
import play.api.libs.ws.WSClient
import util.WSUtil

import scala.annotation.tailrec
import scala.util.{Failure, Success, Try}
import scala.xml.XML

/**
 * Holds only its injected services; everything specific to one job run lives in local values of
 * execute.
 */
@Singleton
class AdesPiezometryController @Inject()(implicit ws: WSClient, stationDao: StationDao, adesWSUtil: AdesWSUtil,
                                         AdesPiezometryDataImport: AdesPiezometryDataImport,
                                         piezometerDaeau: PiezometerDaeau,
                                         AdesPiezometryStationImport: AdesPiezometryStationImport,
                                         SandreCodeDao: SandreCodeDao, LogUtil: LogUtil,
                                         StationNetworkDao: StationNetworkDao,
                                         JobLogUtil: JobLogUtil) extends Producer {

  def executeManually(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // Each imported id becomes one GenericData with both dates set to the current time and no
    // stationId.
    val results = execute(message)
    Json.toJson(results.map(id => GenericData(new DateTime(), new DateTime(),
      stationId = None, integrationId = id))).toString()
  }
  
  def execute(message: JsValue): Seq[Int] = {
    // Invalid JSON is logged and gives an empty result, so no station is touched.
    message.validate[JobParameters].fold(
      error => {
        LogUtil.error("Error validate Json to execute ades model :\n" + JsError.toJson(error).toString())
        Seq()
      },
      jobParameters => {
        implicit val jobExecutionId: Long = jobParameters.jobExecutionId
        // Station integration needs an exact match, while the data mode is the first data type
        // whose value contains ImportMode.DATA.
        val stationIntegration = jobParameters.dataTypes.getOrElse(Seq()).find(p => p.equals(IntegrationType.STATION_INTEGRATION))
        val dataIntegration = jobParameters.dataTypes.getOrElse(Seq()).find(p => p.contains(ImportMode.DATA))
        // Sandre codes are loaded only when station integration is requested; otherwise the
        // station import gets an empty list.
        val sandreCodes = if (stationIntegration.contains(IntegrationType.STATION_INTEGRATION)) SandreCodeDao.getAll else Seq()
        // Mutated inside the flatMap below: once false, every remaining code yields an empty Seq
        // without any call.
        var serviceAvailable = true

        val filters: AdesFilter = JobUtil.getFilters(jobParameters, jobExecutionId, JobLogUtil, AdesFilter(), false)

        val piezometers = piezometerDaeau.getAllCodes() ++ {
          // contains(true) treats an absent flag as false, so old and new BSS codes are added
          // unless the filter explicitly sets it.
          if (filters.dontCheckInternalReferences.contains(true)) Seq()
          else piezometerDaeau.getAllOldOrNewBssCodes
        }

        val adesCodesFound = getAdesCodes(filters, piezometers)

        val importedIds: Seq[Int] = adesCodesFound
          .flatMap {
            bss =>
              if (serviceAvailable) {
                // The abort status is checked once per code, before that code's station import.
                JobLogUtil.checkExecutionAbort(jobExecutionId)
                Try(AdesPiezometryStationImport.managePiezometerStations(bss, jobExecutionId, stationIntegration,
                  jobParameters.user.get, sandreCodes, filters)) match {
                  // This exception type is how an unreachable ADES service is reported; clearing
                  // the flag skips all later codes.
                  case Failure(e: javax.management.InvalidApplicationException) =>
                    // Unavailable WS
                    JobLogUtil.log(jobExecutionId, JobState.ERROR,
                      s"ADES ws unavailable, please contact ADES support. Stopping job...", "")
                    serviceAvailable = false
                    Seq()
                  case Failure(e) =>
                    // Station import failure
                    JobLogUtil.log(jobExecutionId, JobState.ERROR,
                      s"Error during Station integration", "")
                    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
                    LogUtil.printError(e)
                    Seq()
                  // Only a station that has an id is counted; its id is returned even when the
                  // measure import below fails.
                  case Success(Some(piezoCode)) if piezoCode.id.isDefined =>
                    // Manage measures
                    dataIntegration match {
                      // Measures are imported only when a data mode was found and it is not
                      // NOTHING.
                      case Some(integration) if integration != ImportMode.NOTHING =>
                        Try(adesWSUtil.callADESPiezoMeasuresNew(
                          piezoCode, jobExecutionId,
                          jobParameters.dataTypes.getOrElse(Seq()).exists(_.contains(ImportMode.ADD_LAST_DATA)))) match {
                          // A None result inserts nothing and logs nothing.
                          case Success(Some((measureCote, adesBss, chronicles))) =>
                            AdesPiezometryDataImport.insertMeasures(chronicles, adesBss.wantedCode, adesBss.id.get,
                              jobExecutionId, measureCote, jobParameters.user.get, integration, filters.dataManager,
                              filters.excludedProducers)
                          case Failure(e) =>
                            JobLogUtil.log(jobExecutionId, JobState.ERROR,
                              s"Error during measures integration", "")
                            JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
                            LogUtil.printError(e)
                          case _ =>
                        }
                      case _ =>
                    }
                    Seq(piezoCode.id.get.toInt)
                  case _ => Seq()
                }
              } else Seq()
          }

        // Logs the ids joined by commas, for example ids 12 and 45 give "12,45".
        JobLogUtil.log(jobExecutionId, JobState.STATION_IDS, importedIds.mkString(","), "")

        importedIds
      })
  }


  /**
   * Builds Bss entries from the chosen selection mode, then copies in the id of the first known
   * piezometer whose code matches.
   */
  def getAdesCodes(filters: AdesFilter, piezoCodes: Seq[PiezometerCode])(implicit jobExecutionId: Long): Seq[Bss] = {
    // Only "codesMode" and "filtersMode" are handled; any other value makes this match throw a
    // MatchError.
    val codesWithoutId: Seq[Bss] = filters.selectStationsMode match {
      case "codesMode" =>
        // Each code is uppercased, cut at the first slash and trimmed, so " abc/1 " becomes "ABC".
        val stringCodes = filters.stationCodes.getOrElse(Seq()).map(_.toUpperCase.split("/")(0).trim())

        processToAdesBss(stringCodes)

      case "filtersMode" =>

        val departmentCodes = filters.departmentCodes.map { deptCodes =>
          // Departments are sent 50 per request, so 120 department codes start three chains of
          // paged calls.
          deptCodes.split(",").grouped(50).toSeq.flatMap { codesGroup =>
            getDepartmentCodesFromAlvoria(Seq(), s"https://alvoria.eaufrance.fr/api/v1/niveaux_nappes/stations?" +
              s"code_departement=${codesGroup.mkString("%2C")}&fields=bss_id%2Ccode_bss&format=json&size=20000"
            )
          }
        }.getOrElse(Seq())
        val networkCodes = filters.network.map { networkId =>
          // Network stations are turned into internal codes by id; stations whose id is not among
          // piezoCodes are dropped before resolution.
          val networkStations = StationNetworkDao.getStations(StationTypeUtil.PIEZOMETRY, networkId)
          processToAdesBss(networkStations.flatMap { nl =>
            piezoCodes.find(_.id.toInt == nl.idStation).map(_.code)
          })
        }.getOrElse(Seq())

        // Both sources are concatenated without removing duplicates.
        departmentCodes ++ networkCodes

    }

    codesWithoutId.map { adesCode =>
        // Only the part before the first slash of the old or new code is compared with the
        // internal code; unmatched entries keep no id.
        piezoCodes.find(code =>
          adesCode.oldCode.map(_.split("/")(0)).contains(code.code) ||
            adesCode.newCode.map(_.split("/")(0)).contains(code.code)
        ) match {
          case Some(piezoFound) => adesCode.copy(id = Some(piezoFound.id))
          case None => adesCode
        }
    }
  }

  def getDepartmentCodesFromAlvoria(data: Seq[Bss], url: String)(implicit jobExecutionId: Long): Seq[Bss] = {
    // The first call uses the URL built by the caller; later calls use the next link of the
    // previous page.
    WSUtil.simpleGet(url)(AlvoriaCodesResult.format, ws) match {
      case None =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error while getting codes from department via alvoria", "")
        JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error calling alvoria with this url : $url", "")
        data
      // When a next page exists, its URL is followed and the rows are accumulated; a failed page
      // returns the pages already gathered.
      case Some(result) =>
        val pages = data ++ result.data.map { d =>
          // The first field is bss_id when present, else code_bss; the old code is the uppercased
          // code_bss and the new code the uppercased bss_id.
          Bss(d.bss_id.getOrElse(d.code_bss), Some(d.code_bss.toUpperCase()), d.bss_id.map(_.toUpperCase()), None)
        }
        result.next match {
          case Some(nextUrl) => getDepartmentCodesFromAlvoria(pages, nextUrl)
          case None => pages
        }
    }
  }

  /** From a list of string, build a list of Bss object (with proper new and old code) **/
  def processToAdesBss(codes: Seq[String])(implicit jobExecutionId: Long): Seq[Bss] = {
    // The BSS prefix test ignores case, so "bss123" counts as a new code while the code itself
    // keeps its original case.
    val (newCodes, oldCodes) = codes.partition(_.toUpperCase.startsWith("BSS"))
    // Every old code is kept as given, even when Alvoria does not know it or fails; codes that
    // Alvoria returns are taken only from oldFromAlvoria.
    val oldCodesBss = oldCodes.map{code => Bss(code, Some(code.toUpperCase()), None, None)}
    // One Alvoria call per 200 codes: 450 new codes give three calls. A failed call only drops its
    // own group.
    val newFromAlvoria: Seq[Bss] = newCodes.grouped(200).toSeq.flatMap { groupCodes =>
      // Codes in one group are joined with an encoded comma and space.
      val url: String = s"https://alvoria.eaufrance.fr/api/v1/niveaux_nappes/stations?bss_id=${
        groupCodes.mkString("%2C%20")
      }&fields=bss_id%2Ccode_bss&format=json&size=20000"

      WSUtil.simpleGet(url)(AlvoriaCodesResult.format, ws) match {
        case None =>
          JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error while getting old codes from new codes via alvoria", "")
          JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error calling alvoria with this url : $url", "")
          Seq()
        case Some(result) => result.data.map { d =>
          Bss(d.bss_id.getOrElse(d.code_bss), Some(d.code_bss.toUpperCase()), d.bss_id.map(_.toUpperCase()))
        }
      }
    }
    val oldFromAlvoria: Seq[Bss] = oldCodes.grouped(200).toSeq.flatMap { groupCodes =>
      val url: String = s"https://alvoria.eaufrance.fr/api/v1/niveaux_nappes/stations?code_bss=${
        groupCodes.map{_.replace("/", "%2F")}.mkString("%2C%20")
      }&fields=bss_id%2Ccode_bss&format=json&size=20000"

      WSUtil.simpleGet(url)(AlvoriaCodesResult.format, ws) match {
        case None =>
          JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error while getting old codes from new codes via alvoria", "")
          JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error calling alvoria with this url : $url", "")
          Seq()
        case Some(result) => result.data.map { d =>
          // Unlike the new-code lookup, the first field here is always code_bss.
          Bss(d.code_bss, Some(d.code_bss.toUpperCase()), d.bss_id.map(_.toUpperCase()))
        }
      }
    }
    // Only new codes whose exact value is missing from the Alvoria newCode values go to the BRGM
    // WFS, one call each.
    val notFoundAlvoria = newCodes
      .filter{code => !newFromAlvoria.exists(bss => bss.newCode.contains(code)) }
      .flatMap{code => getBssFromOldCodeViaBRGMwfs(code)}
    // Output order: old codes Alvoria did not return, then Alvoria's old-code results, its
    // new-code results, and the WFS results; given old codes are compared on the uppercased old
    // code.
    oldCodesBss.filterNot(b => oldFromAlvoria.exists(_.oldCode == b.oldCode)) ++ oldFromAlvoria ++ newFromAlvoria ++ notFoundAlvoria
  }

  // Retries the WFS call while the returned old code is empty
  @tailrec
  final def getBssFromOldCodeViaBRGMwfs(newBssCode: String, retry: Int = 0)(implicit jobExecutionId: Long): Option[Bss] = {
    // The info line is written only on the first attempt, not on retries.
    if (retry == 0) JobLogUtil.log(jobExecutionId, JobState.INFO, s"Code $newBssCode not found on alvoria, calling BRGM WFS... : ", newBssCode)
  /**
   * The LIKE filter wraps the code in wildcards, so any bss_id containing it matches.
   */
  val filter = s"<Filter><PropertyIsLike wildcard='*' singleChar='.' escape='!'>" +
    s"<PropertyName>bss_id</PropertyName><Literal>*$newBssCode*</Literal></PropertyIsLike></Filter>"

    // A failed HTTP call gives None at once, with no retry.
    Try(WSUtil.getAsString("http://mapsref.brgm.fr/wxs/solvivia/catalogue?SERVICE=WFS" +
      "&VERSION=2.0.0&REQUEST=GetFeature&TYPENAME=BSS_EAU_POINT&PROPERTYNAME=code_bss,bss_id" +
      "&Filter=" + URLEncoder.encode(filter, "UTF-8"))) match {
       case Failure(err) =>
         JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during BRGM WFS call : " + err.getMessage, newBssCode)
         LogUtil.printError(err)
         None
       case Success(result) => Try {
         // Parser without DOCTYPE support, so no external entity is resolved
         val parserFactory = SAXParserFactory.newInstance()
         parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
         (XML.withSAXParser(parserFactory.newSAXParser()).loadString(result) \\ "code_bss").text
       } match {
         // A response that cannot be parsed is logged as a warning and is not retried.
         case Failure(err) =>
           JobLogUtil.log(jobExecutionId, JobState.WARNING, s"Code not found on BRGM WFS", newBssCode)
           LogUtil.printError(err)
           None
         // An empty result is retried while retry is at most 3, so retry runs 0 to 4 and the
         // service is called at most five times.
         case Success(res) if res.trim.isEmpty && retry <= 3 =>
           getBssFromOldCodeViaBRGMwfs(newBssCode, retry + 1)
         case Success(res) if res.trim.isEmpty =>
           JobLogUtil.log(jobExecutionId, JobState.WARNING, s"Code $newBssCode not found, with call retried 3 times", newBssCode)
           // After the last empty answer the code is kept as the new code with no old code, so the
           // station can still be processed.
           Some(Bss(newBssCode, None, Some(newBssCode)))
         case Success(res) =>
           JobLogUtil.log(jobExecutionId, JobState.INFO, s"Code $newBssCode successfully fetched from BRGM WFS, oldcode found : $res", newBssCode)
           // The old code found is uppercased; the new code is kept as given.
           Some(Bss(newBssCode, Some(res.toUpperCase()), Some(newBssCode)))
       }
    }
  }

}
