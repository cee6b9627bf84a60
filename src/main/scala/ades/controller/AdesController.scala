/*
 * Routes integration messages for the ADES model: execute dispatches on the routing key to either
 * the quality or the piezometry controller, getRoutingKey returns the ADES model topic name, and
 * handleError writes failures to the job log.
 */
package ades.controller

import Quality.ades.controller.AdesQualityController
import api.Model
import constant.JobState
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import play.api.libs.json.JsValue
import javax.inject.{Inject, Singleton}

@Singleton
class AdesController @Inject()(AdesQualityController: AdesQualityController, LogUtil: LogUtil,
                               AdesPiezometryController: AdesPiezometryController) extends Model {
  /**
    * Receive a message and redirect on the correct controller
    * @param routingKey routingKey
    * @param message message
    */
  override def execute(routingKey: String, message: JsValue): Unit = {
    // Only the SIQ and SIES keys reach a controller, each receiving the raw JSON message
    // unchanged.
    routingKey match {
      case INTEGRATION_ADES_SIQ =>
        AdesQualityController.execute(message)
      case INTEGRATION_ADES_SIES =>
        AdesPiezometryController.execute(message)
      // Any other key is only logged at info level, so the message is dropped without raising an
      // error.
      case _: String =>
        LogUtil.info("Bad routing key => " + routingKey)
    }
  }

  override def getRoutingKey(): String = IntegrationEngineRouting.ADES_MODEL_TOPIC

  /**
   * Records the exception message as an ERROR entry for the job and does not rethrow.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }
}
