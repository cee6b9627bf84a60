// Stand-in for the maker's library fr.aquasys (not available): codes of the referential.
package fr.aquasys.utils

object ReferentialUtil {
  /** Measure statuses (statutmesure): raw data, then validated at level 1. */
  val STATUS_BRUTE: Int = 1
  val STATUS_NV1: Int = 2
}
