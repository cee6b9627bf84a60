/*
 * Fetches low-water station details and observations for a station code from a remote HTTP
 * service, blocking the caller until the reply arrives. Each call builds its URL from the
 * AQUA6BO_URL environment variable, logs it under the implicit job execution id, and returns the
 * service's Try.
 */
package lowwater.dao

import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import javax.inject.Inject
import lowwater.model._
import play.api.libs.ws.WSClient
import util.WSUtil

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt
import scala.util.Try

class Aqua6boLowWaterDao @Inject()(logUtil: LogUtil,
                                   ws: WSClient,
                                   jobLogUtil: JobLogUtil
                                  ) {
  def getStation(code: String)(implicit jobExecutionId: Long): Try[A6BO_OndeStation] = {
    val url = sys.env.getOrElse("AQUA6BO_URL", "https://aqua6bo.example") + "/data/lowwater/station?code=" + code
    jobLogUtil.log(jobExecutionId, JobState.INFO, "Call : " + url, code)
    val future = WSUtil.simpleGetWithAuthTry[A6BO_OndeStation](url, A6BO_OndeStation.read)(ws)
    // If the call takes longer than five minutes, Await.result throws a TimeoutException rather
    // than returning a Failure.
    Await.result(future, 5.minutes)
  }

  def getObservations(code: String)(implicit jobExecutionId: Long): Try[Seq[A6BO_Observation]] = {
    val url = sys.env.getOrElse("AQUA6BO_URL", "https://aqua6bo.example") + "/data/lowwater/observation?code=" + code
    jobLogUtil.log(jobExecutionId, JobState.INFO, "Call : " + url, code)
    val future = WSUtil.simpleGetWithAuthTry[Seq[A6BO_Observation]](url, A6BO_Observation.reads)(ws)
    Await.result(future, 5.minutes)
  }
}
