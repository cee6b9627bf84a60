// Stand-in for the maker's library fr.aquasys (not available): the RabbitMQ connection, the consumers'
// start once the injector has built them, and the application loader that starts them.
package fr.aquasys.rabbitmq.api

import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID
import java.util.concurrent.{ConcurrentLinkedQueue, Executors, TimeUnit, TimeoutException}

import com.rabbitmq.client._
import com.typesafe.config.{Config, ConfigFactory}
import play.api.inject.ApplicationLifecycle
import play.api.inject.guice.GuiceApplicationLoader
import play.api.libs.json.{JsValue, Json}
import play.api.{Application, ApplicationLoader, Logger}

import scala.concurrent.{Future, Promise}
import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * Keeps one lazily opened connection and publishing channel, rebuilt once closed, and declares the
 * topic and RPC exchanges on it; every publish is synchronized on that shared channel. A request
 * opens its own channel and server-named reply queue. It completes with the first reply carrying
 * its correlation id, or fails with a TimeoutException after rpcTimeout seconds, closing that
 * channel either way. Registered consumers start once RabbitApplicationLoader has loaded the
 * application and stop with it. Each delivery is parsed as JSON, with non-JSON logged and skipped,
 * then given to the handler for its routing key, answered for RPC when a reply-to is set, and
 * acknowledged even if handling throws.
 */
object Rabbit {
  private val logger = Logger("rabbitmq")
  private val timer = Executors.newSingleThreadScheduledExecutor(r => { val t = new Thread(r, "rpc-timeout"); t.setDaemon(true); t })

  private def config: Config = ConfigFactory.load().getConfig("rabbitmq")

  /** Topic exchange of the jobs' messages. */
  lazy val TOPIC_EXCHANGE: String = config.getString("exchange")

  private var conn: Option[Connection] = None
  private var publisher: Option[Channel] = None

  def connection: Connection = synchronized {
    conn.filter(_.isOpen).getOrElse {
      val factory = new ConnectionFactory()
      factory.setHost(config.getString("host"))
      factory.setPort(config.getInt("port"))
      factory.setUsername(config.getString("user"))
      factory.setPassword(config.getString("password"))
      factory.setVirtualHost(config.getString("vhost"))
      factory.setAutomaticRecoveryEnabled(true)
      val c = factory.newConnection(java.util.concurrent.Executors.newCachedThreadPool(), "integration-engine")
      val channel = c.createChannel()
      channel.exchangeDeclare(TOPIC_EXCHANGE, BuiltinExchangeType.TOPIC, true)
      channel.exchangeDeclare(RoutingStore.RPC_EXCHANGE, BuiltinExchangeType.DIRECT, true)
      conn = Some(c)
      publisher = Some(channel)
      c
    }
  }

  def publish(exchange: String, routingKey: String, message: String, props: AMQP.BasicProperties = null): Unit = synchronized {
    connection
    publisher.get.basicPublish(exchange, routingKey, props, message.getBytes(UTF_8))
  }

  /** Request/reply: the reply comes on a private queue with the request's correlation id. */
  def request(routingKey: String, message: String, headers: Map[String, String] = Map.empty): Future[String] = {
    val promise = Promise[String]()
    val channel = connection.createChannel()
    val replyQueue = channel.queueDeclare().getQueue
    val correlationId = UUID.randomUUID().toString
    def close(): Unit = Try(channel.close())
    channel.basicConsume(replyQueue, true, (_: String, d: Delivery) =>
      if (d.getProperties.getCorrelationId == correlationId && promise.trySuccess(new String(d.getBody, UTF_8))) close(),
      (_: String) => ())
    timer.schedule((() => if (promise.tryFailure(new TimeoutException(s"No reply to $routingKey"))) close()): Runnable,
      config.getLong("rpcTimeout"), TimeUnit.SECONDS)
    publish(RoutingStore.RPC_EXCHANGE, routingKey, message,
      new AMQP.BasicProperties.Builder().replyTo(replyQueue).correlationId(correlationId)
        .headers(headers.asInstanceOf[Map[String, AnyRef]].asJava).build())
    promise.future
  }

  private[api] def consume(queue: String, exchange: String, keys: Seq[String], exclusive: Boolean)
                          (handle: (Delivery, String) => Unit): Channel = {
    val channel = connection.createChannel()
    channel.queueDeclare(queue, false, exclusive, true, null)
    keys.foreach(key => channel.queueBind(queue, exchange, key))
    channel.basicConsume(queue, false, (_: String, d: Delivery) => {
      try handle(d, new String(d.getBody, UTF_8))
      catch { case t: Throwable => logger.error(s"Message ${d.getEnvelope.getRoutingKey} on $queue failed", t) }
      finally channel.basicAck(d.getEnvelope.getDeliveryTag, false)
    }, (_: String) => ())
    channel
  }

  def reply(d: Delivery, message: String): Unit = Option(d.getProperties.getReplyTo).foreach(replyTo =>
    publish("", replyTo, message, new AMQP.BasicProperties.Builder().correlationId(d.getProperties.getCorrelationId).build()))

  def close(): Unit = synchronized {
    conn.foreach(c => Try(c.close()))
    conn = None
    publisher = None
  }
}

/** Consumers register when built; they start consuming once the whole injector is built. */
object Consumers {
  private val logger = Logger("rabbitmq")
  private val registered = new ConcurrentLinkedQueue[AnyRef]()

  def register(consumer: AnyRef): Unit = registered.add(consumer)

  def start(): Unit = registered.asScala.foreach(start)

  private def parse(body: String): Option[JsValue] = Try(Json.parse(body)).toOption.orElse {
    logger.error(s"Message is not JSON: $body")
    None
  }

  private def start(consumer: AnyRef): Unit = consumer match {
    case topic: Topic =>
      val (key, handler) = topic.initTopic()
      Rabbit.consume(s"integration-engine.${consumer.getClass.getSimpleName}", Rabbit.TOPIC_EXCHANGE, Seq(key), exclusive = false) {
        (d, body) => parse(body).foreach(handler(d.getEnvelope.getRoutingKey, _))
      }
    case rpc: RPC =>
      val (queue, exchange, handlers) = rpc.initRPC()
      Rabbit.consume(queue, exchange, handlers.map(_._2), exclusive = false) { (d, body) =>
        for (json <- parse(body); handler <- handlers.find(_._2 == d.getEnvelope.getRoutingKey))
          Rabbit.reply(d, handler._1(json))
      }
    case rpc: RPC2 =>
      val (_, queue, exchange, handlers) = rpc.initRPC2()
      Rabbit.consume(queue, exchange, handlers.map(_._2), exclusive = false) { (d, body) =>
        val headers: Map[String, Any] = Option(d.getProperties.getHeaders).map(_.asScala.toMap).getOrElse(Map.empty[String, AnyRef])
          .map { case (k, v: LongString) => k -> v.toString; case (k, v) => k -> v }
        val module = headers.get("module").map(_.toString).getOrElse("WEB")
        val user = headers.get("user").map(_.toString).getOrElse("JOB_USER")
        for (json <- parse(body); handler <- handlers.find(_._2 == d.getEnvelope.getRoutingKey))
          Rabbit.reply(d, handler._1(json, headers, module, user))
      }
  }

  def stop(): Unit = {
    registered.clear()
    Rabbit.close()
  }
}

/** Play's Guice loader, then the consumers' start; they stop with the application. */
class RabbitApplicationLoader extends ApplicationLoader {
  override def load(context: ApplicationLoader.Context): Application = {
    val app = new GuiceApplicationLoader().load(context)
    app.injector.instanceOf[ApplicationLifecycle].addStopHook(() => Future.successful(Consumers.stop()))
    Consumers.start()
    app
  }
}
