package synop.dao.http

import javax.inject.Inject

import constant.JobState
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import org.joda.time.DateTime
import play.api.libs.json.JsValue
import play.api.libs.ws.WSClient
import util.WSUtil

/** Dao for the SYNOP weather stations and their rain on the back office */
class SynopDao @Inject()(implicit LogUtil: LogUtil, ws: WSClient, JobLogUtil: JobLogUtil) {
  private val SYNOP_URL = s"${sys.env.getOrElse("AQUA6BO_URL", "https://backoffice.example")}/data/synop"

  /**
    * Get all the SYNOP stations
    *
    * @return the stations as JSON, None when the call fails
    */
  def getStationSynop: Option[JsValue] = {
    val url = SYNOP_URL + "/stations"
    LogUtil.info(s"Call url : $url")
    WSUtil.getWithAuth[JsValue](url, 4)
  }

  /**
    * Get the measures of a station
    *
    * @param code the station's code
    * @param from date of the first measure, None for the whole history
    * @return the measures as JSON, None when the call fails
    */
  def getMeasures(code: String, from: Option[DateTime], jobExecutionId: Long): Option[JsValue] = {
    val url = SYNOP_URL + "/measures?code=" + code + from.map(d => "&startDate=" + d.getMillis).getOrElse("")
    JobLogUtil.log(jobExecutionId, JobState.INFO, s"Call url : $url", code)
    WSUtil.getWithAuth[JsValue](url, 4)
  }
}
