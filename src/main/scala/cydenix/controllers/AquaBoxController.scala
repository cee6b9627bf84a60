/*
 * Dispatches AquaBox integration messages received on its topic, forwarding piezometer messages to
 * a dedicated controller and logging any other routing key. Errors are recorded against the
 * failing job execution.
 */
package cydenix.controllers

import api.Model
import constant.JobState
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import fr.aquasys.rabbitmq.util.JobLogUtil
import play.api.libs.json.JsValue

import javax.inject._

@Singleton
class AquaBoxController @Inject() (aquaBoxPiezometerController: AquaBoxPiezometerController) extends Model {
  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case INTEGRATION_AQUABOX_PIEZO => aquaBoxPiezometerController.execute(message)
      // Unknown keys are only logged, so the message is dropped without raising an error.
      case _: String => logUtil.info("Bad routing key => " + routingKey)
    }
  }

  override def getRoutingKey(): String = INTEGRATION_AQUABOX_TOPIC

  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }
}
