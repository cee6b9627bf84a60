/*
 * Registers an RPC named integration-ping-rpc on the shared RPC exchange.
 */
package ping

import javax.inject.Inject

import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import fr.aquasys.rabbitmq.api.{RPC, RoutingStore}
import fr.aquasys.rabbitmq.util.PingUtil
import play.api.libs.json.JsValue

/**
  * Ping controller
 */
class PingController @Inject()()  extends RPC {

  /**
   * Each tuple pairs a JsValue-to-String handler with its routing key and an optional payload
   * class, and the class is None here.
   */
  override def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])]) =
   ("integration-ping-rpc", RoutingStore.RPC_EXCHANGE, Seq(
      (PingUtil.ping _, INTEGRATION_PING, None)
    ))
}
