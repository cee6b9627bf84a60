/*
 * Holds a station-to-network link taken from ADES and turns it into the StationNetwork type used
 * elsewhere.
 */
package ades.domain.piezometry

import fr.aquasys.daeau.station.links.network.StationNetwork
import org.joda.time.DateTime

case class AdesNetworkLink(
                            idStation: Int,
                            idNetwork: Option[Int],
                            sandreCode: String,
                            startDate: Option[DateTime],
                            endDate: Option[DateTime]
                          ) {
  /**
   * sandreCode is not passed on; idNetwork and both dates go through unchanged, so a None stays
   * None.
   */
  def toNetworkLink = new StationNetwork(idStation, idNetwork, startDate, endDate)

}
