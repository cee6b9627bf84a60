/*
 * Starts the Play application once per JVM and gives tests its injector, its database and its
 * RabbitMQ topic exchange. newExecution inserts a jobs_execution row. On its first call it also
 * starts a daemon thread that records the jobExecutionId of each JOB_EXECUTION_COMPLETE message.
 * runJob publishes a job's message and polls that record for the id, so a completion is only seen
 * if newExecution has started that thread before the message goes out. Listener gives a test its
 * own queue for any other messages.
 */
package engine

import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.{ConcurrentHashMap, TimeUnit}

import anorm.SqlParser.{scalar, str}
import anorm._
import com.rabbitmq.client.{BuiltinExchangeType, Delivery}
import fr.aquasys.rabbitmq.api.Rabbit
import fr.aquasys.rabbitmq.api.constant.JobRouting
import play.api.db.Database
import play.api.libs.json.{JsObject, JsValue, Json}
import play.api.{Application, ApplicationLoader, Environment, Play}

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._
import scala.reflect.ClassTag

/** The program as it starts (application loader, Module, consumers), shared by the tests of one run. */
object Engine {
  /**
   * Built on first use by any member below, and the shutdown hook stops the application when the
   * JVM exits.
   */
  lazy val app: Application = {
    val context = ApplicationLoader.Context.create(Environment.simple())
    val application = ApplicationLoader(context).load(context)
    Play.start(application)
    sys.addShutdownHook(Play.stop(application))
    application
  }

  def instance[T: ClassTag]: T = app.injector.instanceOf[T]

  def db: Database = instance[Database]

  /** Every message published on the topic exchange with these keys, as they arrive. */
  class Listener(keys: String*) {
    val messages = new java.util.concurrent.LinkedBlockingQueue[(String, JsValue)]()
    private val channel = Rabbit.connection.createChannel()
    /**
     * queueDeclare() with no arguments makes a server-named, exclusive, auto-delete queue, so each
     * Listener sees only messages published after its bindings exist.
     */
    private val queue = channel.queueDeclare().getQueue
    keys.foreach(channel.queueBind(queue, Rabbit.TOPIC_EXCHANGE, _))
    channel.basicConsume(queue, true, (_: String, d: Delivery) =>
      messages.add(d.getEnvelope.getRoutingKey -> Json.parse(new String(d.getBody, UTF_8))), (_: String) => ())

    /**
     * Gives None when nothing arrives within the given seconds, and messages come out in arrival
     * order.
     */
    def next(seconds: Int = 60): Option[(String, JsValue)] = Option(messages.poll(seconds, TimeUnit.SECONDS))

    def close(): Unit = channel.close()
  }

  private lazy val completions = {
    app
    val done = ConcurrentHashMap.newKeySet[Long]()
    val listener = new Listener(JobRouting.JOB_EXECUTION_COMPLETE)
    // The thread is a daemon, so it never keeps the JVM alive, and an hour with no message just
    // starts another wait.
    new Thread(() => while (true) listener.next(3600).foreach(m => done.add((m._2 \ "jobExecutionId").as[Long]))) {
      setDaemon(true)
    }.start()
    done
  }

  /** A new execution of the job, as the scheduler records it before sending the job's message. */
  def newExecution(jobId: Int = -1): Long = {
    // Starting the completion listener here binds its queue before any message for this execution
    // can be published, so its completion cannot arrive unseen.
    completions
    db.withConnection { implicit c =>
      SQL"INSERT INTO jobs_execution (job_id, statut) VALUES ($jobId, 'working') RETURNING id".as(scalar[Long].single)
    }
  }

  /** Publishes the job's message and waits for JOB_EXECUTION_COMPLETE of that execution. */
  def runJob(routingKey: String, jobExecutionId: Long, fields: (String, Json.JsValueWrapper)*): Unit = {
    // The fields are merged after jobExecutionId, so a field of that name would replace it;
    // runJob("k", 7, "a" -> 1) publishes {"jobExecutionId":7,"a":1}.
    publish(routingKey, Json.obj("jobExecutionId" -> jobExecutionId) ++ Json.obj(fields: _*))
    val end = System.currentTimeMillis() + 120000
    // Polls every 100 ms for at most 120000 ms (two minutes) before the assertion fails.
    while (!completions.contains(jobExecutionId) && System.currentTimeMillis() < end) Thread.sleep(100)
    assert(completions.contains(jobExecutionId), s"No JOB_EXECUTION_COMPLETE for $jobExecutionId")
  }

  def publish(routingKey: String, message: JsObject): Unit = {
    app
    Rabbit.publish(Rabbit.TOPIC_EXCHANGE, routingKey, message.toString())
  }

  def rpc(routingKey: String, message: JsValue, headers: Map[String, String] = Map.empty): JsValue = {
    app
    // Await.result throws a TimeoutException if no reply arrives within 120 seconds.
    Json.parse(Await.result(Rabbit.request(routingKey, message.toString(), headers), 120.seconds))
  }

  /** The job journal of an execution: (state, value). */
  def journal(jobExecutionId: Long): Seq[(String, String)] = db.withConnection { implicit c =>
    // Ordered by id, so the entries come in the order they were written, and no rows give an empty
    // Seq.
    SQL"SELECT statut, valeur FROM jobs_journal WHERE jobexecutionid = $jobExecutionId ORDER BY id"
      .as((str("statut") ~ str("valeur")).map { case s ~ v => (s, v) }.*)
  }

  def sql(statement: String): Int = db.withConnection(implicit c => SQL(statement).executeUpdate())
}
