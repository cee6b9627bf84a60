/*
 * Receives integration messages, reads job parameters from them and runs one remote command over
 * SSH with password login, writing progress and errors to the job log. Messages enter through
 * execute(routingKey, message), and only the script-SSH key reaches execute(message), while any
 * other key is just logged. The command, host, user and password come from JobUtil.getFilters, and
 * any that is missing or blank is logged and stops the run. The connection is opened after known
 * hosts are loaded and is always disconnected and closed in a finally block.
 */
package ralnoZo.controller

import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.inject.Inject

import api.Model
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import pelsaTia.PelsaTiaFilter
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.IOUtils
import play.api.libs.json.JsValue

class RalnoZoController @Inject()(implicit LogUtil: LogUtil, JobLogUtil: JobLogUtil) extends Model {



  /**
    * Get the routing key for the current service
    * @return the routing key
    */
  override def getRoutingKey(): String = IntegrationEngineRouting.INTEGRATION_SSH_TOPIC

  /**
    * Handle an error when execute a message
    * @param e the exception raise
    * @param jobExecutionId which cause error
    */
  override def handleError(e: java.lang.Exception, jobExecutionId : Long) : Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  /**
    * Execute a message depending of its routing key
    * @param routingKey the routing key of the message
    * @param message to executed
    */
  def execute(routingKey : String, message : JsValue) : Unit = routingKey match {
    case IntegrationEngineRouting.INTEGRATION_SCRIPT_SSH => execute(message)
    // Any other key writes only a service log line, so no job execution gets an error state.
    case other : String => {
      LogUtil.info("Bad routing key => " + other)
    }
  }

  /**
    * Execution of the Script SSH
    * @param message which contains all the configuration
    */
  def execute(message : JsValue) : Unit = {

    // Unreadable parameters go to ErrorUtil.jsonError with status 400 and no job log, since no job
    // execution id exists yet.
    message.validate[JobParameters].fold(
      invalid = _ => ErrorUtil.jsonError("Can't read job parameters input for execute script ssh", 400),
      valid = { jobParameters =>
        val jobExecutionId: Long = jobParameters.jobExecutionId
        val filters = JobUtil.getFilters(jobParameters, jobExecutionId, JobLogUtil, new PelsaTiaFilter())

        val client = new SSHClient()
        // Each failed check below sets this flag, but all checks still run, so every missing value
        // gets its own error entry before the run is skipped.
        var eror = false

        if(!filters.fileFilter.isDefined) {
          eror = true
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "No command or script found", "")
        }
        if(filters.host.trim().length() == 0) {
          eror = true
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "No host found", "")
        }
        if(filters.user.trim().length() == 0) {
          eror = true
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "No user found", "")
        }
        if(filters.password.trim().length() == 0) {
          eror = true
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "No password found", "")
        }

        if(!eror) {

          // The host key is checked against the loaded known hosts, so an unknown host makes
          // connect throw before any password is sent.
          client.loadKnownHosts()
          try {
          // Without a port, sshj connects on the default SSH port 22.
          if(filters.port.isDefined)
            client.connect(filters.host.trim(), filters.port.get)
          else
            client.connect(filters.host.trim())
          client.authPassword(filters.user.trim(), filters.password.trim())

          try {
            val session = client.startSession()
            JobLogUtil.log(jobExecutionId, JobState.INFO, "Lancement de " + filters.fileFilter.get, "")
            val cmd = session.exec(filters.fileFilter.get)
            // readFully blocks until the remote side closes standard output, then the whole output
            // is written as one SUCCESS entry.
            JobLogUtil.log(jobExecutionId, JobState.SUCCESS, IOUtils.readFully(cmd.getInputStream()).toString(), "")
            // Waits at most 5 seconds for the command to end once its output has been read.
            cmd.join(5, TimeUnit.SECONDS)
          } catch {
            // Only failures after login, such as opening the session or running the command, are
            // caught here, and connect or authentication errors propagate after the finally block.
            case e : IOException =>
              println(e)
              JobLogUtil.log(jobExecutionId, JobState.ERROR, "exception caught: " + e.getMessage, "")
            case e : RuntimeException =>
              println(e)
              JobLogUtil.log(jobExecutionId, JobState.ERROR, "exception caught: " + e.getMessage, "")
          }
          } finally {
            client.disconnect()
            client.close()
          }
        }

      } )
  }

}
