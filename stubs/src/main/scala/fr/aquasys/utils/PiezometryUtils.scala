// Stand-in for the maker's library fr.aquasys (not available): piezometry helpers.
package fr.aquasys.utils

import fr.aquasys.daeau.station.links.altimetrySystem.AltimetrySystem
import fr.aquasys.daeau.station.links.landmark.Landmark

object PiezometryUtils {
  /** Whether the altimetry system is the landmark's altimetric reference: same nature, starting the same day. */
  def findLandmarkAltimetrySystem(landmark: Landmark, altimetrySystem: AltimetrySystem): Boolean =
    landmark.altimetricNature.isDefined && landmark.altimetricNature == altimetrySystem.natureCode &&
      landmark.altimetricStartDate.map(_.toLocalDate) == altimetrySystem.startDate.map(_.toLocalDate)
}
