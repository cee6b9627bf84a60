/*
 * Defines network keys "RES.1" to "RES.4" from one private prefix.
 */
package JalleRia.constants

object NetworkConstants {
  private val PREFIX: String = "RES."

  //Network
  val NETWORK_CODE_SANDRE = PREFIX + "1"
  val NETWORK_NAME = PREFIX + "2"
  val NETWORK_START_DATE = PREFIX + "3"
  val NETWORK_END_DATE = PREFIX + "4"

}
