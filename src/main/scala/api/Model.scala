package api

import domain.ModelInput
import fr.aquasys.rabbitmq.api.{Producer, Topic}
import fr.aquasys.rabbitmq.api.constant.JobRouting
import play.api.libs.json._

trait Model extends Producer with Topic {

  /**
   * Binds this model's routing key to executeWrapper, so every message reaching execute has gone
   * through the id check and completion signal.
   */
  override def initTopic(): (String, (String, JsValue) => Unit) = (this.getRoutingKey(), this.executeWrapper)

  /**
    * Give the routing key to initialize the topic
    * @return String of the routing key
    */
  def getRoutingKey(): String

  /**
    * Calls execute, logs and handles its errors, then signals the end of the job execution
    * @param routingKey string of the routingKey to get the type of message
    * @param message Json message to have information to execute the code
    */
  def executeWrapper(routingKey : String, message : JsValue) {
    // The Long read here is the job execution id. If it cannot be read, execute never runs and no
    // completion message is sent.
    message.validate[Long](ModelInput.defaultRead) match {
      case s: JsSuccess[Long] =>
        try {
          this.execute(routingKey, message)
        } catch {
          // Only Exception is caught; other Throwables propagate, though the finally block still
          // runs.
          case e: Exception =>
            logUtil.error("Execution n°" + s.get + " threw an exception")
            logUtil.printError(e)
            e.printStackTrace()
            handleError(e, s.get)
        } finally {
          // Runs on success, on failure, and even if handleError throws, so the completion signal
          // is always sent for a validated id.
          this.sendTopic(JobRouting.JOB_EXECUTION_COMPLETE, Json.obj("jobExecutionId" -> s.get).toString())
        }
      case e :JsError =>
        logUtil.error("Error validate Json to get jobExecutionId :\n" + JsError.toJson(e).toString())
    }
  }

  /**
    * Method to override to execute the model from a message receipted in a topic
    * @param routingKey string of the routingKey to get the type of message
    * @param message Json message to have information to execute the code
    */
  def execute(routingKey : String, message : JsValue)

  /**
    * Method to implement in model to have a specification what we must do in case of error in the model
    * @param e Exception threw
    * @param jobExecutionId id of the job execution that failed
    */
  def handleError(e : Exception, jobExecutionId : Long)

}
