// Stand-in for the maker's library fr.aquasys (not available): consumers of the topic and RPC exchanges.
package fr.aquasys.rabbitmq.api

import play.api.Configuration
import play.api.libs.json.JsValue

/** A consumer of the topic exchange: the routing key (or pattern) to bind and its handler. */
trait Topic {
  Consumers.register(this)

  def initTopic(): (String, (String, JsValue) => Unit)
}

/** A request/reply consumer: queue name, exchange and a handler for each routing key. */
trait RPC {
  Consumers.register(this)

  def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])])
}

/** A request/reply consumer whose handlers also get the message headers, the module and the user. */
trait RPC2 {
  Consumers.register(this)

  def initRPC2(): (Configuration, String, String,
    Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])])
}
