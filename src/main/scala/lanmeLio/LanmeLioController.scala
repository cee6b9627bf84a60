/*
 * Runs a purge job from a message-queue request. It reads job parameters from the JSON message and
 * takes a day threshold from the SIEAU parameters. Then, in one database transaction, it deletes
 * old journal rows and the pdf files found in the edition directory. Each step's outcome is
 * written to the job execution log, and exceptions are logged in the ERROR state against the
 * execution id.
 */
package lanmeLio

import anorm.{SqlParser, SqlStringInterpolation}
import api.Model
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.job.itf.JobFileDao
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.JobLogUtil
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.JsValue
import util.JobParametersUtil

class LanmeLioController @Inject()(implicit LogUtil: LogUtil, JobLogUtil: JobLogUtil,
                                   SieauParametersDao: SieauParametersDao, jobFileDao: JobFileDao,
                                   database: Database)
  extends Model {

  /**
   * Binds this handler to the purge topic; execute then acts only on the JOB_PURGE_PROCESS key.
   */
  override def getRoutingKey(): String = JOB_PURGE_TOPIC

  override def handleError(e: Exception, jobExecutionId: Long): Unit = JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")

  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case JOB_PURGE_PROCESS => execute(message)
      // Any other key is logged and dropped rather than raised as an error.
      case other: String => LogUtil.info("Bad routing key => " + other)
    }
  }

  /**
    * Purges the journal logs older than the configured number of days and the pdf files of the edition directory
    * @param message the job parameters
    */
  def execute(message: JsValue) : Unit = {
    // Unreadable parameters produce a 400 JSON error and no purge.
    message.validate[JobParameters].fold(
      _ => ErrorUtil.jsonError("Can't read job parameters input for job purge job", 400),
      jobParameters => {
        val jobExecutionId: Long = jobParameters.jobExecutionId
        // With no "lanmeLioNbDays" parameter the default is 180 days, so a run now removes journal
        // entries older than now minus 180 days.
        val nbDays: Int = SieauParametersDao.getInt("lanmeLioNbDays", "SIEAU").getOrElse(180)

        database.withTransaction {
          implicit c =>
            // Selects jobs whose earliest execution is older than the threshold; these ids only
            // decide whether there is work, and the delete below does not use them.
            val jobIds: List[Int] = SQL"select job_id from jobs_execution group by job_id having min(execution_timestamp) < ${new DateTime().minusDays(nbDays).toDate}"
              .as(SqlParser.scalar[Int].*)
            val filesToProcess = JobParametersUtil.getFilesToProcess(
              sys.env.getOrElse("EDITION_DIRECTORY", throw new Exception("EDITION_DIRECTORY is not in .env")),
              jobParameters, Some("*.pdf"), Some(false), "*.pdf")(JobLogUtil, jobFileDao)

            // Logs nothing-to-do only when both old jobs and pdf files are absent.
            if (jobIds.isEmpty && filesToProcess.isEmpty) {
              JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "Nothing to purge", "")
            } else {
              JobLogUtil.log(jobExecutionId, JobState.INFO, "Starting purge...", "")
              val logs =
                SQL"DELETE FROM jobs_journal WHERE execution_timestamp < ${new DateTime().minusDays(nbDays).toDate}"
                  .executeUpdate()
              JobLogUtil.log(jobExecutionId, JobState.SUCCESS, logs + " logs deleted with success", "")
              // Counts only the files whose delete returned true.
              val filesDelete = filesToProcess
                .map { f => f.delete() }
                .count(x => x)
              JobLogUtil.log(jobExecutionId, JobState.SUCCESS, filesDelete + " files deleted in EDITION_DIRECTORY", "")
            }
        }
      })
  }
}
