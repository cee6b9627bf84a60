/*
 * Builds the jalroLio endpoint URLs from the AQUA6BO_URL environment variable, or a default host
 * when it is unset, and defines fixed string keys.
 */
package jalrolio.constant

object JalroLioConstants {
  /**
   * Each URL is computed once, when the object is first used, so later changes to AQUA6BO_URL are
   * not seen; it ends in code= so a station code is appended directly.
   */
  val STATION_URL : String =  s"${sys.env.getOrElse("AQUA6BO_URL","https://backoffice.example")}/data/jalroLio/station?code="
  val STATION_EVENT_URL : String =  s"${sys.env.getOrElse("AQUA6BO_URL","https://backoffice.example")}/data/jalroLio/station/events?code="
  val MEASURE_URL : String =  s"${sys.env.getOrElse("AQUA6BO_URL","https://backoffice.example")}/data/jalroLio/measures?code="
  val STATISTICS_URL : String =  s"${sys.env.getOrElse("AQUA6BO_URL","https://backoffice.example")}/data/jalroLio/statistics?code="
  val TIDE_URL : String =  s"${sys.env.getOrElse("AQUA6BO_URL","https://backoffice.example")}/data/jalroLio/tide?code="
  /**
   * This URL ends in a bare ? instead of code=, so callers append the whole query string.
   */
  val OCEANOGRAM_URL : String =  s"${sys.env.getOrElse("AQUA6BO_URL","https://backoffice.example")}/data/jalroLio/oceanogram?"

  val RAW_DELAYED = "raw_delayed"
  val RAW_HIGHT_FREQUENCE  = "raw_high_frequency"
  val VALIDATE_SCHEDULE  = "validated_schedule"
  val OVERSIZE_FORECAST = "oversize_forecast"
  val TIDAL_PREDICTION : String = "tidal_prediction"
  val SHOM_STATION_EVENT_READ = "event_read"
  val OVERSIZE_TIDAL = "oversize_and_prediction_forecast"
  val OVERSIZE_DISCOUNT  = "oversize_discount"

  val TIDE =  "tide"

}
