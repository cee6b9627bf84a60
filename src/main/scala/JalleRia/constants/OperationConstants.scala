/*
 * Defines three operation keys: "OPP." plus 3, 4 or 7.
 */
package JalleRia.constants

object OperationConstants {
  private val PREFIX: String = "OPP."

  //Operation constants
  val OPP_3 = PREFIX + "3"

  val OPP_4 = PREFIX + "4"

  val OPP_7 = PREFIX + "7"
}
