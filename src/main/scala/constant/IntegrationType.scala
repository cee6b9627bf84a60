/*
 * String codes for kinds of integration, covering data, station and open data integrations.
 */
package constant

/**
  * Définition des types d'intégration
  */
object IntegrationType {

  val DATA = "data"
  val DATA_INTEGRATION = "dataIntegration"
  val DATA_FULL_INTEGRATION = "dataFullIntegration"
  val DATA_REPLACE_INTEGRATION = "dataReplaceIntegration"
  /**
   * This is the same literal that ImportMode.ADD_NEW_DATA builds from its prefix.
   */
  val ADD_NEW_DATA = "DATA_ADD_NEW_DATA"
  val STATION = "station"
  val STATION_INTEGRATION = "stationIntegration"
  val OPEN_DATA_INTEGRATION = "openDataIntegration"
}
