package check.controller

import javax.inject.{Inject, Singleton}

import api.Model
import constant.JobState
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.JobLogUtil
import play.api.libs.json.JsValue

@Singleton
class CheckController @Inject () (
   piezometerController: PiezometerController
) extends Model {
  /**
    * The routing key of your model
    *
    * @return The routing key to consume message
    */
  override def getRoutingKey(): String = IntegrationEngineRouting.INTEGRATION_CHECK_TOPIC

  /**
    * Consume by routing key
    *
    * @param routingKey Routing key event caught by the consumer
    * @param message JsValue representing the message give by the consumer
    */
  override def execute(routingKey: String, message: JsValue): Unit = {
    // Only the piezometer check key is dispatched; any other key is logged and dropped without
    // failing the message. A null key matches neither case and raises a MatchError.
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_CHECK_PIEZO => piezometerController.execute(message)
      case key: String => logUtil.info(s"Bad routing key => $key")
    }
  }

  /**
    * Handle any exception thrown during the execute action.
    *
    * @param e              The exception thrown.
    * @param jobExecutionId The id of the JobExecution
    */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    // getMessage is null for exceptions built without a message.
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }
}
