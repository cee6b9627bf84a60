/*
 * Reports failures either as a logged message with a JSON body holding only the code, or as an
 * ERROR entry recorded against a job execution id.
 */
package util

import fr.aquasys.daeau.job.model.JobState
import play.api.libs.json.Json
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil

object ErrorUtil {

  def getJsonError(LogUtil: LogUtil, errorMessage: String, code: Int = 500): String = {
    LogUtil.error(errorMessage)
    // The message goes only to the log, not into the body, so the default code returns
    // {"error":500}.
    Json.obj("error" -> code).toString()
  }

  def error(message: String, exception: Option[Throwable], code: String, LogUtil: LogUtil)
           (implicit jobExecutionId: Long, JobLogUtil: JobLogUtil) : Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, message, code)
    exception.foreach(LogUtil.printError)
  }

}
