/*
 * Handles activity integration jobs from the message bus. For the INTEGRATION_ACTIVITY key it
 * parses JobParameters and may purge the local activities. It then reads every activity from
 * aqua6boActivityDao and writes each one into activityDao, updating codes that already exist and
 * inserting new ones. A failure on one activity is counted rather than thrown, and the counts set
 * the job's final state.
 */
package activity

import api.Model
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.daeau.referentials.activity.itf.ActivityDao
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import javax.inject.Inject
import play.api.libs.json.{JsError, JsValue}
import play.api.libs.ws.WSClient
import util.ErrorUtil

import scala.util.{Failure, Success, Try}

class ActivityController @Inject()(
  implicit JobLogUtil: JobLogUtil, ws: WSClient, activityDao: ActivityDao, aqua6boActivityDao: Aqua6boActivityDao, LogUtil: LogUtil) extends Model {

  override def getRoutingKey(): String = IntegrationEngineRouting.ACTIVITY_TOPIC

  /**
   * Logs only the exception message against the job, with no stack trace.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")

  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_ACTIVITY => execute(message)
      // Any other key is logged and dropped without touching the job log.
      case _: String => LogUtil.info(s"Bad routing key => $routingKey")
    }
  }

  def execute(message: JsValue): Unit = {

    // Unparseable JSON is only logged, because without parameters there is no jobExecutionId to
    // record a job state against.
    message.validate[JobParameters].fold(
      error => {
        LogUtil.error("Fail to parse json :\n" + JsError.toJson(error).toString())
      },
      parameters => {
        try {
          val jobExecutionId: Long = parameters.jobExecutionId

          // ActivityFilter(purge = false) is passed as the fallback filter.
          val filter = JobUtil.getFilters[ActivityFilter](parameters, parameters.jobExecutionId, JobLogUtil, ActivityFilter(purge = false), logInDataBase = false)

          if(filter.purge) {
            // The purge runs before the source is read, so if getAll then fails the local table is
            // left empty.
            val purged = activityDao.purge()
            JobLogUtil.log(parameters.jobExecutionId, JobState.INFO, s"${purged.length} activities purged", "")
          }

          aqua6boActivityDao.getAll()(jobExecutionId) match {
            case Failure(exception) =>
              ErrorUtil.error(s"Error getting activities : ${exception.getMessage}", Some(exception), "", logUtil)(jobExecutionId, JobLogUtil)
            case Success(activities) =>
              JobLogUtil.log(parameters.jobExecutionId, JobState.INFO, s"${activities.length} activities found", "")

              // The accumulator holds (inserted, updated, errors); e.g. one existing, one new and
              // one failing insert give (1, 1, 1).
              var result = activities.foldLeft((0, 0, 0))((acc, activity) => {
                activityDao.get(activity.codeactivite) match {
                  // The stored categorieactivite replaces the incoming one, so a local category
                  // survives the update.
                  case Some(present) => Try(activityDao.update(activity.copy(categorieactivite = present.categorieactivite))) match {
                    case Failure(exception) =>
                      ErrorUtil.error(s"Error updating activities : ${exception.getMessage}", Some(exception), "", logUtil)(jobExecutionId, JobLogUtil)
                      acc.copy(_3 = acc._3 + 1)
                    case Success(_) => acc.copy (_2 = acc._2 + 1)
                  }
                  case None => Try(activityDao.insert(activity)) match {
                    case Failure(exception) =>
                      ErrorUtil.error(s"Error inserting activities : ${exception.getMessage}", Some(exception), "", logUtil)(jobExecutionId, JobLogUtil)
                      acc.copy(_3 = acc._3 + 1)
                    case Success(_) => acc.copy(_1 = acc._1 + 1)
                  }
                }
              })

              // A single failed activity is enough to mark the whole job ERROR.
              val state = if(result._3 > 0) JobState.ERROR
              else JobState.SUCCESS

              JobLogUtil.log(parameters.jobExecutionId, state, s"${result._1} inserted / ${result._2} updated / ${result._3} error(s)", "")
          }
        } catch {
          // Interruption is rethrown so the worker can still stop instead of the signal being
          // swallowed as a job error.
          case e: InterruptedException => throw e
          // Any other exception ends the job as ERROR, and the activities not yet processed are
          // left unwritten.
          case e: Exception => e.printStackTrace(); LogUtil.printError(e); JobLogUtil.log(parameters.jobExecutionId, JobState.ERROR, e.getMessage, "")
        }
      }
    )
  }
}
