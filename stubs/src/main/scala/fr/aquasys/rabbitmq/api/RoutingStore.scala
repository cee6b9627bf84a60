// Stand-in for the maker's library fr.aquasys (not available): exchange names.
package fr.aquasys.rabbitmq.api

object RoutingStore {
  /** Direct exchange of the request/reply messages (RPC, RPC2, sendRPC). */
  val RPC_EXCHANGE: String = "integration.rpc"
}

/** Options of an RPC2 handler; the project always passes None. */
case class AquaparcOptions()
