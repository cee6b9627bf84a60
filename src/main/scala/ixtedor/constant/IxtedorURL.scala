/*
 * Builds five endpoint URL prefixes for ixtedor data, each ending in "?code=" so callers append a
 * code.
 */
package ixtedor.constant

object IxtedorURL {

  /**
   * The base comes from the AQUA6BO_URL environment variable, read once when the object
   * initializes, else the default host.
   */
  val STATION_URL = s"${sys.env.getOrElse("AQUA6BO_URL", "https://backoffice.example")}/data/ixtedor/station?code="
  val HEIGHTS_URL = s"${sys.env.getOrElse("AQUA6BO_URL", "https://backoffice.example")}/data/ixtedor/heights?code="
  val DEBITS_URL = s"${sys.env.getOrElse("AQUA6BO_URL", "https://backoffice.example")}/data/ixtedor/debits?code="
  val THRESHOLDS_URL = s"${sys.env.getOrElse("AQUA6BO_URL", "https://backoffice.example")}/data/ixtedor/thresholds?code="
  val EVENTS_URL = s"${sys.env.getOrElse("AQUA6BO_URL", "https://backoffice.example")}/data/ixtedor/events?code="

}
