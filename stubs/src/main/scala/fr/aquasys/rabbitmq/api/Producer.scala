// Stand-in for the maker's library fr.aquasys (not available): publishing on RabbitMQ.
package fr.aquasys.rabbitmq.api

import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.{Json, Reads}

import scala.concurrent.Future

trait Producer {
  val logUtil: LogUtil = new LogUtil

  /** Publishes the message on the topic exchange. */
  def sendTopic(routingKey: String, message: String): Unit = Rabbit.publish(Rabbit.TOPIC_EXCHANGE, routingKey, message)

  /** Sends a request on the RPC exchange; the future holds the reply read with reads, or fails after the RPC timeout. */
  def sendRPC[T](routingKey: String, message: String, reads: Reads[T]): Future[T] =
    Rabbit.request(routingKey, message).map(reply => Json.parse(reply).as[T](reads))(scala.concurrent.ExecutionContext.global)

  def sendRPC[T](routingKey: String, message: String)(implicit reads: Reads[T], d: DummyImplicit): Future[T] =
    sendRPC(routingKey, message, reads)
}
