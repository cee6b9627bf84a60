/*
 * Fetches station descriptions, piezometric measures and quality samples from the ADES monitoring
 * web service, and checks user rights on stations. Each request is a form-encoded POST whose site
 * list and date window are percent-encoded XML fragments. Every call goes through callADES, which
 * logs job progress, retries replies that have no Result tag, decodes the Base64 payload and
 * parses it as XML. The piezometric and quality fetchers split long periods into windows and join
 * the returned nodes. The two user-rights methods read or write user, contributor and user-station
 * records for a station id.
 */
package ades

import java.util.Base64
import javax.inject.{Inject, Singleton}
import javax.management.InvalidApplicationException
import javax.xml.parsers.SAXParserFactory

import ades.model.Bss
import constant.JobState
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.daeau.station.links.contributor.{StationContributorDao, StationContributorLink}
import fr.aquasys.daeau.user.constant.HabilitationConstants
import fr.aquasys.daeau.user.itf.{UserDao, UserStationDao}
import fr.aquasys.daeau.user.model.UserStation
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import fr.aquasys.utils.StationTypeUtil.{PIEZOMETRY, QUALITY, StationType}
import org.joda.time.DateTime
import org.joda.time.format.{DateTimeFormat, DateTimeFormatter}
import play.api.libs.ws.WSClient

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}
import scala.xml._

/**
  * Utility class to get data (measures/samplings/station) from ADES Web service in XML format
  */
@Singleton
class AdesWSUtil @Inject()(
  implicit LogUtil: LogUtil, WSClient: WSClient, PiezometerMeasureDao: PiezometerMeasureDao,
  JobLogUtil: JobLogUtil, userStationDao: UserStationDao, userDao: UserDao, sieauParametersDao: SieauParametersDao,
  stationContributorDao: StationContributorDao) {
  /**
   * Name of the environment variable that, when set, replaces the default service base path in
   * every request builder below.
   */
  val ADES_URL_ENV: String = "ADES_URL"
  /**
   * Local date-time pattern with seconds and no zone, used for the DateDebutDonnees and
   * DateFinDonnees bounds of the temporal filter.
   */
  private val dateFormatter: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss")

  /**
   * Builds one CdSite element per Bss, using newCode, else the part of oldCode before the first
   * slash if it is non-empty, else wantedCode. For example, oldCode "ab12/x" with no newCode gives
   * "AB12". Only the fallback is upper-cased; newCode is sent as stored.
   */
  def getAdesStationsXML(bssCodes: Seq[Bss], jobExecutionId: Long):Elem = {
    val adesBasePath = sys.env.getOrElse(ADES_URL_ENV, "http://services.ades.eaufrance.fr")
    val url = adesBasePath + "/monitoring/"

    val body = "version=2.0.0&service=Sandre:Monitoring&request=getSiteDescription" +
      "&domain=4&outputFormat=text/xml&outputschema=http://xml.sandre.eaufrance.fr/scenario/qesout/2/sandre_sc_qesout.xsd" +
      "&sites=%3CSites%3E" + bssCodes.map(bss =>
      "%3CCdSite+schemeAgencyID=%273%27%3E" + bss.newCode.getOrElse(
        bss.oldCode.map(_.split("/").apply(0))
          .filter(_.nonEmpty)
          .getOrElse(bss.wantedCode)
          .toUpperCase) +
        "%3C%2FCdSite%3E").mkString("") +
      "%3C%2FSites%3E"

    // The bss label attached to job logs is set only when a single station is requested; for
    // several stations it is empty.
    val result = callADES(url, body, "Station description",
      if (bssCodes.length == 1) bssCodes.head.wantedCode else "",
      jobExecutionId)

    result
  }

  /**
   * Single exit point for every ADES request: it either returns the parsed XML from the Result tag
   * or throws. If startDate is given, endDate must be given too, because the log text calls
   * endDate.get.
   */
  def callADES(url: String, bodyRequest: String, callType: String, bssCode: String, jobExecutionId: Long,
               startDate: Option[DateTime] = None, endDate: Option[DateTime] = None, attempt: Int = 1,
               timeout: Duration = 20.minutes): Elem = {
    val dateStr = startDate.map(s => " from " + s.toString("YYYY") + " to " + endDate.get.toString("YYYY")).getOrElse("")
    JobLogUtil.log(jobExecutionId, JobState.START_CALL_WS, callType + ", Starting ADES call" + dateStr + "... ", bssCode)
    // The same timeout bounds both the HTTP request and the blocking wait, so whichever expires
    // first fails the Try.
    val t = Try(Await.result(
      WSClient.url(url)
        .withHeaders("Content-Type" -> "application/x-www-form-urlencoded")
        .withMethod("POST")
        .withBody(bodyRequest)
        .withRequestTimeout(timeout)
        .execute, timeout))

    t match {
      case Failure(e) =>
        // With a 5-minute timeout, a timed-out call is rethrown before any error is logged.
        // callADESPiezoMeasuresNew catches that case and retries in smaller windows. Any other
        // failure is printed and logged as a job error before being rethrown.
        if (e.getMessage.contains("Futures timed out")) {
          if(timeout == 5.minutes){
            throw e
          }
        }
        LogUtil.printError(e)
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during WS call : " + e.getMessage, bssCode)
        throw e

      case Success(response) =>
        val body = response.body

        JobLogUtil.log(jobExecutionId, JobState.END_CALL_WS, "End ADES call, loading Base64 result...", bssCode)

        // A body containing this rejection text is treated as a service-side block. The support id
        // is taken from the digits preceded by a space and followed by a br tag.
        if(body.contains("The requested URL was rejected")){
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during WS call : " + url, bssCode)
          val regex = """.*<br>.* (\d+)<br>.*""".r
          body match {
            case regex(supportId) =>
              JobLogUtil.log(jobExecutionId, JobState.ERROR, "ADES WS is potentially down, please contact ADES support with support id : " + supportId, bssCode)
              throw new InvalidApplicationException("Error from WS, contact ADES support with support id : " + supportId)

            case _ =>
              JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error from WS, and unable to find support id.", bssCode)
              throw new InvalidApplicationException("Error from WS, and unable to find support id.")
          }
        }
        else if(!body.contains("<Result>")){
          // Replies without a Result tag are retried by recursion with attempt + 1. Attempts 1 to
          // 3 retry, and the fourth failing call logs the url and body and throws, so at most four
          // calls are made.
          if(attempt > 3){
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during WS call : " + "Can't find <Result> tag.", bssCode)
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "url called : " + url, bssCode)
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "body : " + bodyRequest, bssCode)
            throw new Error("Can't find <Result> tag.")
          }
          // Sleeps 5 milliseconds, since Thread.sleep takes milliseconds, before the next attempt.
          Thread.sleep(5)
          callADES(url, bodyRequest, callType, bssCode, jobExecutionId, startDate, endDate, attempt + 1, timeout)
        }else{
          // Scala regex matching must cover the whole body, and the greedy prefix means the last
          // Result tag's content is captured.
          val regexResult = """.*<Result>(.+)<\/Result>""".r
          body match {
            case regexResult(base64Result) =>
              // parser with external entities and DTDs disabled
              val parserFactory = SAXParserFactory.newInstance()
              parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
              parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
              parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
              // The captured text is Base64-decoded, read as UTF-8 and parsed with the restricted
              // parser configured above.
              XML.withSAXParser(parserFactory.newSAXParser()).loadString(new String(Base64.getDecoder.decode(base64Result), "UTF-8"))
            case _ =>
              throw new Error("Unable to read <Result> tag.")
          }
        }
    }
  }

  /**
   * Sends a single site code as given, with scheme 3.1 and an explicit date window. Returns a
   * (url, body) pair that callADESQualityMeasures passes to callADES.
   */
  private def getUrlMeasures(bss: String, startDate: DateTime, endDate: DateTime) = {
    val sc = "3.1"
    val adesBasePath = sys.env.getOrElse(ADES_URL_ENV, "http://services.ades.eaufrance.fr")
    val url = adesBasePath + "/monitoring/"
    val body = "version=2.0.0&service=Sandre:Monitoring&request=getData" +
      "&domain=4&outputFormat=text/xml&outputschema=http://xml.sandre.eaufrance.fr/scenario/qesout/2/sandre_sc_qesout.xsd" +
      "&sites=%3CSites%3E" +
      "%3CCdSite+schemeAgencyID=%27" + sc + "%27%3E" + bss + "%3C%2FCdSite%3E" +
      "%3C%2FSites%3E" +
      "&temporalConstraints=%3CTemporalFilter%3E" +
      "%3CDateDebutDonnees%3E" + dateFormatter.print(startDate) + "%3C%2FDateDebutDonnees%3E" +
      "%3CDateFinDonnees%3E" + dateFormatter.print(endDate) + "%3C%2FDateFinDonnees%3E" +
      "%3C%2FTemporalFilter%3E"
    (url, body)
  }

  private def getUrlMeasuresMultiple(bssCodes: Seq[Bss], startDate: DateTime, endDate: DateTime, stationType : String) = {
    // Only QUALITY (3.1) and PIEZOMETRY (3.2) map to a scheme; any other station type throws a
    // MatchError.
    val sc = StationType(stationType) match {
      case QUALITY => "3.1"
      case PIEZOMETRY => "3.2"
    }
    val adesBasePath = sys.env.getOrElse(ADES_URL_ENV, "http://services.ades.eaufrance.fr")
    val url = adesBasePath + "/monitoring/"
    val body = "version=2.0.0&service=Sandre:Monitoring&request=getData" +
      "&domain=4&outputFormat=text/xml&outputschema=http://xml.sandre.eaufrance.fr/scenario/qesout/2/sandre_sc_qesout.xsd" +
      "&sites=%3CSites%3E" +
      bssCodes.map(bss =>
      "%3CCdSite+schemeAgencyID=%27" + sc + "%27%3E" + bss.newCode.getOrElse(bss.oldCode.map(_.split("/").apply(0)).filter(_.nonEmpty).getOrElse(bss.wantedCode).toUpperCase) + "%3C%2FCdSite%3E"
      ).mkString("") +
      "%3C%2FSites%3E" +
      "&temporalConstraints=%3CTemporalFilter%3E" +
      "%3CDateDebutDonnees%3E" + dateFormatter.print(startDate) + "%3C%2FDateDebutDonnees%3E" +
      "%3CDateFinDonnees%3E" + dateFormatter.print(endDate) + "%3C%2FDateFinDonnees%3E" +
      "%3C%2FTemporalFilter%3E"
    (url, body)
  }

  /**
   * The code parameter goes into the request, while bss is used only as the log label.
   */
  def callADESQualityMeasures(code: String, bss: String, jobExecutionId: Long, startDate: DateTime, endDate: DateTime) = {
    val (url, body) = getUrlMeasures(code, startDate, endDate)
    callADES(url, body, "Quality samples", bss, jobExecutionId)
  }

  /**
   * Requests every station's whole history, from the epoch to now, in one call. It returns one
   * tuple per Quantite node: the ExpCoteChroniquePiezometre value, the matched Bss and its
   * ChroniquePiezometrique nodes.
   */
  def callADESPiezoMeasuresMultiple(adesCodes: Seq[Bss], jobExecutionId: Long): Seq[(Int, Bss, NodeSeq)] = {
    val startDate = new DateTime(0)
    val endDate = new DateTime()

    val (url, body) = getUrlMeasuresMultiple(adesCodes, startDate, endDate, PIEZOMETRY)
    val quantiteNodes = callADES(url, body, "Measures", if (adesCodes.length == 1) adesCodes.head.wantedCode else "", jobExecutionId) \\ "Quantite"

    val results: Seq[(Int, Bss, NodeSeq)] = quantiteNodes.map{ node =>
      val measureCote: Int = (node \\ "ExpCoteChroniquePiezometre").text.toInt
      val bssCode: String = (node \\ "CdNationalPointEau").text.toUpperCase

      // A node is matched to the Bss whose computed request code, or any of whose codes, equals
      // the node's upper-cased CdNationalPointEau. If none matches, the node is attributed to the
      // first Bss.
      val matchingBss: Bss = adesCodes.find(bss =>
        bss.newCode.getOrElse(bss.oldCode.map(_.split("/").apply(0)).filter(_.nonEmpty).getOrElse(bss.wantedCode)).toUpperCase == bssCode ||
          Seq(bss.newCode, bss.oldCode, Some(bss.wantedCode)).flatten.map(_.toUpperCase).contains(bssCode)
      ).getOrElse(adesCodes.head)

      (measureCote, matchingBss, node \\ "ChroniquePiezometrique")
    }

    // Each requested Bss that received no node, compared by wantedCode, gets a warning log but is
    // not returned.
    adesCodes.filter(a => !results.exists(r => r._2.wantedCode == a.wantedCode)).foreach(notFoundBss => {
      JobLogUtil.log(jobExecutionId, JobState.WARNING, "No measures found for bss " + notFoundBss.wantedCode, notFoundBss.wantedCode)
    })

    results
  }

  def callADESPiezoMeasuresNew(adesCode: Bss, jobExecutionId: Long, useLastDate: Boolean) : Option[(Int, Bss, NodeSeq)] = {
    // With useLastDate and a known id, fetching resumes from the last valid measure date, else
    // from the start of 1960. A station with no recorded measures also falls back to 1960.
    val startDate = if(useLastDate && adesCode.id.isDefined) {
      PiezometerMeasureDao.getLastDates(Seq(adesCode.id.get.toInt), -1, onlyValid = Some(true)).headOption.map(_._2).getOrElse(new DateTime(1960, 1, 1, 0, 0, 0))
    }else{
      new DateTime(1960, 1, 1, 0, 0, 0)
    }
    val endDate = new DateTime()

    def getUrl(start: DateTime, end: DateTime):(String, String) = {
      val sc = "3.2"

      val adesBasePath = sys.env.getOrElse(ADES_URL_ENV, "http://services.ades.eaufrance.fr")
      val url = adesBasePath + "/monitoring/"

      val bssPart = "%3CCdSite+schemeAgencyID=%27" + sc + "%27%3E" + adesCode.newCode.getOrElse(adesCode.oldCode.map(_.split("/").apply(0)).filter(_.nonEmpty).getOrElse(adesCode.wantedCode).toUpperCase) + "%3C%2FCdSite%3E"

      val body = "version=2.0.0&service=Sandre:Monitoring&request=getData" +
        "&domain=4&outputFormat=text/xml&outputschema=http://xml.sandre.eaufrance.fr/scenario/qesout/2/sandre_sc_qesout.xsd" +
        "&sites=%3CSites%3E" +
        bssPart +
        "%3C%2FSites%3E" +
        "&temporalConstraints=%3CTemporalFilter%3E" +
        "%3CDateDebutDonnees%3E" + dateFormatter.print(start) + "%3C%2FDateDebutDonnees%3E" +
        "%3CDateFinDonnees%3E" + dateFormatter.print(end) + "%3C%2FDateFinDonnees%3E" +
        "%3C%2FTemporalFilter%3E"
      (url, body)
    }

    // Walks the range in five-year windows, concatenating ChroniquePiezometrique nodes. Empty
    // windows keep the previous exprCote, so the result carries the value from the last non-empty
    // window. For example, a 1960 start requests 1960–1965, then 1965–1970, and stops once a
    // window start reaches now.
    def callWithGroupsOf10Years(currentStart: DateTime, end: DateTime, exprCote: Int, built: NodeSeq) : (Int, NodeSeq) = {
      if(currentStart.getMillis < end.getMillis) {
        // The last window may end after the requested end; the loop condition checks only the
        // window start.
        val currentEnd = currentStart.plusYears(5)
        val (url, body) = getUrl(currentStart, currentEnd)
        val res = callADES(url, body, "Measures", adesCode.wantedCode, jobExecutionId, Some(currentStart), Some(currentEnd), timeout = 5.minutes) \\ "Quantite"
        if(res.isEmpty) {
          callWithGroupsOf10Years(currentEnd, end, exprCote, built)
        }else{
          val exprCote = (res \\ "ExpCoteChroniquePiezometre").text.toInt
          val measures: NodeSeq = res \\ "ChroniquePiezometrique"
          callWithGroupsOf10Years(currentEnd, end, exprCote, built ++ measures)
        }
      }else{
        (exprCote, built)
      }
    }

    val (url, body) = getUrl(startDate, endDate)

    // The whole range is tried first in one call with the 5-minute timeout, which makes callADES
    // rethrow a timeout without logging it as an error.
    val t = Try(callADES(url, body, "Measures", adesCode.wantedCode, jobExecutionId, timeout = 5.minutes) \\ "Quantite")
    val (exprCote, measuresNodes) = t match {
      case Success(res) =>
        if(res.nonEmpty){
          ((res \\ "ExpCoteChroniquePiezometre").text.toInt, res \\ "ChroniquePiezometrique")
        }else{
          (0, Seq())
        }
      case Failure(err) =>
        if (err.getMessage.contains("Futures timed out")) {
          JobLogUtil.log(jobExecutionId, JobState.INFO, "Call timed out, try with paquets of 5 years...", adesCode.wantedCode)
          // Only a timeout switches to the windowed fetch, with 2 as the initial exprCote. Any
          // other failure propagates to the caller.
          callWithGroupsOf10Years(startDate, endDate, 2, Seq())
        }else {
          throw err
        }
    }

    // An empty measure set, whether from a single call or from every window, gives None with a
    // warning rather than an empty tuple.
    if (measuresNodes.isEmpty) {
      JobLogUtil.log(jobExecutionId, JobState.WARNING, "No measures found for bss " + adesCode.wantedCode, adesCode.wantedCode)
      None
    }
    else
      Some(exprCote, adesCode, measuresNodes)
  }

  def callADESQualitoSamplesMultiple(adesCode: Bss, jobExecutionId: Long, startDate: Option[DateTime]): (Bss, NodeSeq) = {
    // With no start date, the current date is moved to 1 January 1960 at start of day.
    callAdesQualitoSamplesRec(adesCode, jobExecutionId, startDate.getOrElse(new DateTime().withYear(1960).withMonthOfYear(1).withDayOfMonth(1)).withTimeAtStartOfDay(), NodeSeq.Empty)
  }

  def callAdesQualitoSamplesRec(adesCode: Bss, jobExecutionId: Long, startDate: DateTime, current: NodeSeq): (Bss, NodeSeq) = {
    // Recursion ends once the window start passes the current time; each step adds one window's
    // samples to current.
    if(startDate.getMillis > new DateTime().getMillis) {
      (adesCode, current)
    }else {
      // the older the period, the larger the requested time window
      val yearGap = {
        // A 1995 start requests 1995–2005, a 2005 start requests 2005–2010, and a 2010 start
        // requests 2010–2012.
        if (startDate.getYear >= 2010) 2
        else if (startDate.getYear >= 2000) 5
        else 10
      }

      val (url, body) = getUrlMeasuresMultiple(Seq(adesCode), startDate, startDate.plusYears(yearGap), QUALITY)
      val samples = (callADES(url, body, "Quality samples", adesCode.wantedCode, jobExecutionId, Some(startDate), Some(startDate.plusYears(yearGap))) \\ "Qualite" \\ "Prelevement")
        .filter(node => (node \ "@Action").text == "A" || (node \ "@Action").text == "M") // A -> Add, M -> Modification
      callAdesQualitoSamplesRec(adesCode, jobExecutionId, startDate.plusYears(yearGap), current ++ samples)
    }
  }

  /**
   * Throws when the user's web habilitation for this station type is forbidden, or is SOME with
   * the id not in the allowed list. Otherwise nothing happens; with no user nothing is checked,
   * and a null availability result is also accepted.
   */
  def addUserRightsUpdate(user: Option[String], bssCode: String, id: Long, jobExecutionId: Long, typeStation: String) = {
    if (user.isDefined) {
      val availableStation = userStationDao.getAvailableStation(user.get, typeStation, "WEB")
      if (availableStation != null) {
        val (hab, piezoIds) = availableStation
        if (hab == HabilitationConstants.FORBIDEN || (hab == HabilitationConstants.SOME && !piezoIds.contains(id))) {
          JobLogUtil.log(jobExecutionId, JobState.ERROR, typeStation + " is already defined, ask administrator for access to the station ", bssCode)
          throw new Exception(typeStation + " is already defined and user does not have rights on it")
        } else None
      } else None
    }
  }

  /**
   * When the user has a contributor code, a contributor link starting now is set for the station,
   * typed with the administrator contributor code read from parameters. In all cases with a user,
   * a SINGLE user-station right is then inserted.
   */
  def addUserRightsCreation(user: Option[String], id: Int, typeStation: String) = {
    if(user.isDefined) {
      userDao.get(user.get) match{
        case Some(userData) if userData.contributorCode.isDefined =>
          // Reads the "contributorTypeAdministrator" parameter under the SIEAU scope; if it is
          // absent, the link is created with no contributor type.
          val administratorCode = sieauParametersDao.getString("contributorTypeAdministrator", "SIEAU");
          stationContributorDao.setContributorLinks(typeStation, id, Seq(StationContributorLink(id, userData.contributorCode.map(_.toLong), Some(DateTime.now()), None, None, administratorCode.map(_.toLong), None)))
        case _ => None
      }
      userStationDao.insert(Seq(UserStation(user.get, typeStation, id.toString, Some("SINGLE"))))
    }
  }
}
