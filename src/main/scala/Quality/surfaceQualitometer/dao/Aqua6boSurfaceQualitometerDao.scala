package Quality.surfaceQualitometer.dao

import javax.inject.Inject
import Quality.surfaceQualitometer.constants.SurfaceQualitometerConstants
import Quality.surfaceQualitometer.domain.input.{SurfaceQualitometerOperationInput, SurfaceQualitometerStationInput}
import constant.JobState
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import org.joda.time.DateTime
import play.api.libs.json.Reads
import play.api.libs.ws.WSClient
import util.{JobParametersUtil, WSUtil}

import scala.util.{Left, Right}
import scala.concurrent.Await
import scala.concurrent.duration._

/**
  * Dao to gets data from Aqua6bo
  */
class Aqua6boSurfaceQualitometerDao @Inject()()(implicit LogUtil: LogUtil, ws: WSClient, JobLogUtil: JobLogUtil) {
  /**
    * Gets a station from Aqua6bo
    */
  def getStation(stationCode: String, jobExecutionId: Option[Long]): Option[SurfaceQualitometerStationInput] = {
    val url = SurfaceQualitometerConstants.STATION_URL + stationCode
    JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Start station integration", stationCode, "")
    JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Call url : " + url, stationCode, "")
    WSUtil.getWithAuth[SurfaceQualitometerStationInput](url, 4)
  }

  /**
    * Gets operations and analysis from Aqua6bo
    * @param stationCode code of the exported station
    * @param beginDate date from which to export (not mandatory)
    * @param endDate date to which to export (not mandatory, used in light mode only)
    * @param jobExecutionId id of the job execution id (not mandatory)
    * @param filters filters on parameters to export
    * @param lightMode calls Aqua6bo in light mode, with retries
    * @return a seq of operation with analysis of the given station
    */
  def getOperationAnalysis(stationCode: String, beginDate: Option[DateTime], endDate: Option[DateTime], jobExecutionId: Option[Long], filters: Option[Seq[String]], lightMode: Boolean = false): Option[Seq[SurfaceQualitometerOperationInput]] = {
    val defaultUrl: String = SurfaceQualitometerConstants.OPERATION_ANALYSIS_URL + stationCode
    // Dates are sent as epoch milliseconds.
    val filterDate: String = beginDate.map(d => "&beginDate=" + d.getMillis.toString).getOrElse("")
    val filterDateEnd: String = endDate.map(d => "&endDate=" + d.getMillis.toString).getOrElse("")
    // Some(Seq()) still adds an empty "&parameters=".
    val filterParameters: String = filters.map(f => "&parameters=" + f.mkString(",")).getOrElse("")

    // Light mode sends endDate but not the parameter filters; normal mode sends the filters but
    // ignores endDate.
    if (lightMode)  {
      val url = defaultUrl + filterDate + filterDateEnd + "&lightMode=true"
      JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Call Aqua6BO with url: " + url, stationCode, "")
      callAqua6Bo(stationCode, jobExecutionId, url, 1)
    } else {
      val url = defaultUrl + filterDate + filterParameters
      JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Call Aqua6BO with url: " + url, stationCode, "")
      WSUtil.getWithAuth[Seq[SurfaceQualitometerOperationInput]](url, 4)
    }
  }

  /**
    * Calls Aqua6bo, waiting 10 seconds before each retry, until the fourth attempt fails
    * @param stationCode code of the station to export
    * @param jobExecutionId id of the job execution
    * @param url url to call
    * @param nb number of the current attempt
    */
  def callAqua6Bo(stationCode: String, jobExecutionId: Option[Long], url: String, nb: Int): Option[Seq[SurfaceQualitometerOperationInput]] = {
    val future = WSUtil.getWithAuthWithReads[Seq[SurfaceQualitometerOperationInput]](url, Reads.seq(SurfaceQualitometerOperationInput.reads))
    // Blocks the calling thread. A timeout throws from Await and is not retried.
    val either = Await.result(future, scala.concurrent.duration.FiniteDuration(15, MINUTES))
    // Here Left carries the decoded operations and Right the error.
    either match {
      case Left(operations) =>
        Some(operations)
      case Right(e) =>
        // Attempts run from nb to 4, with a 10 s pause between them. Starting at 1 makes at most 4
        // calls, so the thread can block for about an hour. A start above 4 never reaches the stop
        // condition.
        if(nb != 4) {
          Thread.sleep(10000)
          callAqua6Bo(stationCode, jobExecutionId, url, nb + 1)
        } else {
          LogUtil.printError(e)
          // Without a job execution id, the failure only reaches LogUtil.
          if(jobExecutionId.isDefined) {
            JobLogUtil.log(jobExecutionId.get, JobState.ERROR, "Error during WS call : " + e.getMessage, stationCode)
          }
          None
        }
    }
  }
}
