/*
 * String codes for job states: start and end markers for data and ws calls, three volume keys and
 * four message levels.
 */
package constant

/**
  * Définition des status du travail
  */
object JobState {
  val START_DATA: String = "start_data"
  val END_DATA: String = "end_data"
  val START_CALL_WS: String = "start_call_ws"
  val END_CALL_WS: String = "end_call_ws"
  val VOLUME: String = "volume"
  val VOLUME_ANALYSIS: String = "volume_analysis"
  val VOLUME_SAMPLES: String = "volume_samples"
  val ERROR: String = "error"
  /**
   * Unlike its name, this value is the full word "information".
   */
  val INFO: String = "information"
  val WARNING: String = "warning"
  val SUCCESS: String = "success"
}
