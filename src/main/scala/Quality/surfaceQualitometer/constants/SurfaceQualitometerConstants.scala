/*
 * Builds Aqua6bo endpoint URLs from the AQUA6BO_URL environment variable or a default base;
 * callers append a station code.
 */
package Quality.surfaceQualitometer.constants

object SurfaceQualitometerConstants {
  val STATION_URL: String = sys.env.getOrElse("AQUA6BO_URL", "https://service.example") + "/data/qualitometer/surface/station?code="
  val OPERATION_ANALYSIS_URL: String = sys.env.getOrElse("AQUA6BO_URL", "https://service.example") + "/data/qualitometer/surface/operationAnalysis?code="
}
