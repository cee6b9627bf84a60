/*
 * Runs PostgreSQL VACUUM FULL as a job on messages sent with the vacuum-full routing key. The
 * message is parsed into job parameters, then each user table with dead tuples is vacuumed in turn
 * on a single connection. INFO, SUCCESS and ERROR entries are logged against the job execution id.
 */
package vacuum

import javax.inject.Inject

import anorm.SqlStringInterpolation
import anorm.SqlParser.scalar
import api.Model
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.JobLogUtil
import play.api.db.Database
import play.api.libs.json.JsValue

class VacuumJobController @Inject()()(
                                     implicit LogUtil: LogUtil,
                                     JobLogUtil: JobLogUtil,
                                     database: Database) extends Model {

  override def getRoutingKey(): String = IntegrationEngineRouting.VACUUM_FULL

  override def handleError(e: Exception, jobExecutionId: Long): Unit ={
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage,"")
  }

  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case IntegrationEngineRouting.VACUUM_FULL => execute(message)
      // Any other routing key is only logged, and nothing runs.
      case s: String => LogUtil.info(s"Bad routing key => $s")
    }
  }

  def execute(message: JsValue): Unit = {
    message.validate[JobParameters].fold(
      errors => {
        // No job log entry is written here, because the execution id could not be read.
        ErrorUtil.jsonError("Can't read job parameters input for Vacuum Full Job", 400)
      },
      jobParameters => {
        val jobExecutionId = jobParameters.jobExecutionId
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Starting Vacuum Full...","")

        database.withConnection { c =>
          // Tables with dead tuples, most affected first
          val listTable = SQL"""SELECT quote_ident(schemaname) || '.' || quote_ident(relname)
                                                            FROM pg_stat_user_tables
                                                            WHERE n_dead_tup >0
                                                            order by n_dead_tup desc ;""".as(scalar[String].*)(c)
          // The #$ form splices the already-quoted name as raw SQL, since identifiers cannot be
          // bound parameters. If one vacuum throws, the remaining tables are skipped.
          listTable.map(table =>
            SQL"""vacuum full #$table ;""".executeUpdate()(c)
          )
        }

        // This is reached only when every vacuum above returned without throwing.
        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Vacuum Full finished","")
      })
  }
}
