/*
 * String codes for data import modes, each built by adding a suffix to DATA.
 */
package constant

/**
  * Définition des types d'import de donnée
  */
object ImportMode {

  val DATA = "DATA"
  /**
   * For example, NOTHING evaluates to "DATA_NOTHING".
   */
  val NOTHING = DATA + "_NOTHING"
  val ADD_LAST_DATA = DATA + "_ADD_LAST_DATA"
  val REPLACE_HISTO = DATA + "_REPLACE_HISTO"
  val ADD_NEW_DATA = DATA + "_ADD_NEW_DATA"
  val REPLACE_DATA = DATA + "_REPLACE_DATA"
  val REPLACE_RECENT_HISTO: String = DATA + "_REPLACE_RECENT_HISTO"
}
