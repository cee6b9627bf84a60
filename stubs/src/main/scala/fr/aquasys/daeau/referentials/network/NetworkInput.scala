// Stand-in for the maker's library fr.aquasys (not available): a network to create in the networks' referential
// (reseaux). The positions the callers leave None and whose meaning they don't show are named pN.
package fr.aquasys.daeau.referentials.network.domain

case class NetworkInput(id: Int, name: Option[String] = None, mnemonic: Option[String] = None, p4: Option[String] = None,
                        p5: Option[String] = None, p6: Option[String] = None, sandreCode: Option[String] = None,
                        p8: Option[String] = None, p9: Option[String] = None, jobExecutionId: Option[Long] = None)
