/*
 * Shared settings for tap water: a start instant, service endpoints and station type codes.
 */
package Quality.tap.constants

import org.joda.time.{DateTime, DateTimeZone}

/**
  * Constants for tap water module
  */
object TapWaterConstants {
  val BEGIN_DATE: DateTime = new DateTime(2016, 1, 1, 0, 0, DateTimeZone.forID("Europe/Paris"))

  /**
   * The base URL comes from AQUA6BO_URL, or the fallback if it is unset, and is read once at
   * initialisation. Each URL ends in "?", so callers append query parameters directly.
   */
  val URL: String = sys.env.getOrElse("AQUA6BO_URL", "https://tapwater-api.example") + "/data/tapWater/samplingsInBdd?"
  val URLSTATIONS: String = sys.env.getOrElse("AQUA6BO_URL", "https://tapwater-api.example") + "/data/tapWater/stations?"
  val URLVERIFSTATION: String = sys.env.getOrElse("AQUA6BO_URL", "https://tapwater-api.example") + "/data/tapWater/verifstation?"

  val CAP: String = "CAP"
  val TTP: String = "TTP"
  val UDI: String = "UDI"
  /**
   * Holds all three station type codes.
   */
  val STATION_TYPES = Seq(CAP, TTP, UDI)
}
