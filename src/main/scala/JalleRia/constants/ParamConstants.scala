/*
 * Defines parameter keys "PAR.2", "PAR.3" and "PAR.100" from one private prefix.
 */
package JalleRia.constants

object ParamConstants {
  private val PREFIX: String = "PAR."

  val PARAMETRE2 = PREFIX + "2"
  val PARAMETRE3 = PREFIX + "3"
  val PARAMETRE100 = PREFIX + "100"

}
