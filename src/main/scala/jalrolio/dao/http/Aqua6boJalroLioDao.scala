package jalrolio.dao.http

import constant.JobState
import fr.aquasys.daeau.ixtedor.domain.input.IxtedorEventInput
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import ixtedor.domain.{IxtedorObservationInput, IxtedorStationInput}
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.libs.ws.WSClient
import jalrolio.constant.JalroLioConstants
import jalrolio.model.{Oceanogramme, TideResult}
import util.WSUtil

import scala.util.Try

/** Dao for the tide gauges service */
class Aqua6boJalroLioDao @Inject()(implicit LogUtil : LogUtil, ws: WSClient, JobLogUtil: JobLogUtil){
  /**
    * Get a tide gauge station by its code
    *
    * @param code the tide gauge station's code
    * @param jobExecutionId job initiating the station integration
    * @return the tide gauge by code present in the webservice
    */
  def getStation(code: String)(implicit jobExecutionId: Long): Option[IxtedorStationInput] = {
    val url = JalroLioConstants.STATION_URL + code
    JobLogUtil.log(jobExecutionId, JobState.INFO, "Start station integration", code)
    JobLogUtil.log(jobExecutionId, JobState.INFO, s"Call url : $url", code)

    WSUtil.getWithAuth[IxtedorStationInput](url, 4) match {
      case Some(value) =>
        val comment =
          value.comment match {
            case Some(com) =>
              // The manager is appended only when a comment exists. For comment "Quay" and manager
              // "M" this gives "Quay - M". A manager with no comment is dropped.
              Some(
                if (value.manager.isDefined)
                  com + " - " + value.manager.get
                else
                  com
              )
            case None => None
          }

        // the station name is used as the label
        Some(value.copy(stationLabel = value.stationName, comment = comment))

      // A failed or empty fetch yields None, with no retry here.
      case _ => None
    }

  }

  /**
    * Get a tide gauge station's events by its code
    *
    * @param code the tide gauge station's code
    * @param jobExecutionId job initiating the station event integration
    * @return the tide gauge event sequence present in the webservice
    */
  def getStationEvents(code: String)(implicit jobExecutionId: Long): Seq[IxtedorEventInput] = {
    val url = JalroLioConstants.STATION_EVENT_URL + code
    JobLogUtil.log(jobExecutionId, JobState.INFO, "Start station event integration", code)
    JobLogUtil.log(jobExecutionId, JobState.INFO, s"Call url : $url", code)
    WSUtil.getWithAuth[Seq[IxtedorEventInput]](url, 4) match {
      case Some(value) => value
      // A failed fetch is indistinguishable from a station that has no events.
      case _ => Seq()
    }
  }

  /**
    * Get the measures for specific tide gauge
    *
    * @param code      the tide gauge station's code
    * @param begin     start date of mesures
    * @param end       end date of mesures
    * @param dataType  data type to get
    * @param attempt   current attempt number, the fetch is abandoned after the third one
    * @param jobExecutionId job initiating the measurement integration
    * @return the measures sequence of the tide gauge in the time interval
    */
  def getMeasures(code: String, begin: DateTime, end: DateTime, dataType: String, attempt: Int)
                 (implicit jobExecutionId: Long): Seq[IxtedorObservationInput] = {
    // Dates are sent as epoch milliseconds, for example 1970-01-01T00:00:01Z becomes "1000".
    val url = createMeasuresUrl(code, begin.getMillis.toString, end.getMillis.toString, dataType)
    JobLogUtil.log(jobExecutionId, JobState.INFO, s"Call url : $url", code)
    // Thrown exceptions and empty results are both treated as failures and retried.
    Try(WSUtil.getWithAuth[Seq[IxtedorObservationInput]](url, 4)).toOption.flatten match {
      case None =>
        // Stopping depends on attempt reaching exactly 3. Starting at 1 gives three fetches with
        // two 10s pauses in between.
        if (attempt == 3) {
          JobLogUtil.log(jobExecutionId, JobState.ERROR, s"3 attempt failed : Error while fetching measure", code)
          Seq()
        } else {
          JobLogUtil.log(jobExecutionId, JobState.INFO, s"Attempt $attempt failed, waiting 10s : " +
            s"Error while fetching measure", code)
          // This sleep blocks the calling thread. Each retry is a recursive call, so the stack
          // grows by one frame per attempt.
          Thread.sleep(10000)
          getMeasures(code, begin, end, dataType, attempt + 1)
        }
      case Some(observations) =>
        observations
    }
  }

  /**
    * Get tide data for specific tide gauge
    *
    * @param code         the tide gauge station's code
    * @param begin        start date of mesures
    * @param end          end date of mesures
    * @param attempt      current attempt number, the fetch is abandoned after the third one
    * @param jobExecutionId job initiating the tides data integration
    * @return             the list of tide results
    */
  def getTides(code: String, begin: DateTime, end: DateTime, attempt: Int)
              (implicit jobExecutionId: Long) : Seq[TideResult] = {
    val url = createMeasuresUrl(code, begin.getMillis.toString, end.getMillis.toString, JalroLioConstants.TIDE)
    JobLogUtil.log(jobExecutionId, JobState.INFO, s"Call url : $url", code)
    Try(WSUtil.getWithAuth[Seq[TideResult]](url, 4)).toOption.flatten match {
      case None =>
        // After the last attempt this logs WARNING, not ERROR as getMeasures does, and returns an
        // empty sequence.
        if (attempt == 3) {
          JobLogUtil.log(jobExecutionId, JobState.WARNING, s"3 attempt failed : Error while fetching measure", code)
          Seq()
        } else {
          JobLogUtil.log(jobExecutionId, JobState.INFO, s"Attempt $attempt failed, waiting 10s : Error while fetching measure", code)
          Thread.sleep(10000)
          getTides(code, begin, end, attempt + 1)
        }
      case Some(observations) =>
        observations
    }
  }

  /**
    * Get oceanogram data for specific tide gauge
    *
    * @param station station
    * @param url     url to get data
    * @return        the oceanogram data, None after the fourth failed attempt
    */
  def getOceanogramData(url : String, station: String, delta: String, attempt : Int)
                       (implicit jobExecutionId: Long) : Option[Oceanogramme] = {

    // Both a thrown exception and an empty result land in the None branch, so either one counts as
    // a failed attempt.
    Try(WSUtil.getWithAuth[Oceanogramme](url, 4)).toOption.flatten match {
      case None =>
        // Attempts 1 and 2 wait 10s, attempt 3 waits 3 minutes, and attempt 4 gives up. Starting
        // at 1, that is four fetches and about 3m20s of sleeping before None.
        if (attempt == 4) {
          JobLogUtil.log(jobExecutionId, JobState.ERROR, s"4 attempt failed : Error while fetching measure", station)
          None
        } else if (attempt == 3) {
          JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Attempt $attempt failed, waiting 3m : Error while fetching measure", station)
          Thread.sleep(180000)
          getOceanogramData(url, station, delta, attempt + 1)
        }else {
          JobLogUtil.log(jobExecutionId, JobState.INFO, s"Attempt $attempt failed, waiting 10s : Error while fetching measure", station)
          Thread.sleep(10000)
          getOceanogramData(url, station, delta, attempt + 1)
        }
      case Some(data) => Some(data)
    }
  }


  /**
   * Selects the base URL by dataType. Any dataType not matched here falls through to the
   * statistics URL.
   */
  def createMeasuresUrl(code : String, begin : String, end : String, dataType : String) : String = {
    if(JalroLioConstants.RAW_HIGHT_FREQUENCE == dataType)
      JalroLioConstants.MEASURE_URL + code + "&beginDate=" + begin + "&endDate=" + end + "&dataType=" + dataType
    else if(JalroLioConstants.RAW_DELAYED == dataType)
      JalroLioConstants.MEASURE_URL + code + "&beginDate=" + begin + "&endDate=" + end + "&dataType=" + dataType
    else if(JalroLioConstants.TIDE == dataType)
      // The tide URL carries no dataType parameter.
      JalroLioConstants.TIDE_URL + code + "&beginDate=" + begin + "&endDate=" + end
    else
      JalroLioConstants.STATISTICS_URL + code + "&beginDate=" + begin + "&endDate=" + end + "&dataType=" + dataType
  }
}
