// Stand-in for the maker's library fr.aquasys (not available): messaging helpers.
package fr.aquasys.rabbitmq.util

import play.api.libs.json.{JsValue, Json}

object ErrorUtil {
  /** Logs the error and returns it as a JSON body; never throws. */
  def jsonError[T](message: String, code: Int)(implicit logUtil: LogUtil): String = {
    logUtil.error(message)
    Json.obj("error" -> code, "message" -> message).toString()
  }

  def getJsonError(logUtil: LogUtil, message: String, code: Int = 500): String = jsonError(message, code)(logUtil)
}

/** The job journal for callers that have no injected fr.aquasys.utils.JobLogUtil. */
object JobLogUtil {
  @volatile private[aquasys] var journal: Option[fr.aquasys.utils.JobLogUtil] = None

  def log(jobExecutionId: Long, state: String, value: String, additionalInformation: String): Unit =
    journal.getOrElse(throw new IllegalStateException("The job journal is not started"))
      .log(jobExecutionId, state, value, additionalInformation)
}

object PingUtil {
  def ping(message: JsValue): String = Json.obj("status" -> "OK").toString()
}

object ConfUtil
