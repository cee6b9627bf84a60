package constant

/**
  * Définition des types de pluralité (brute, min, moyenne, max)
  */
object Pluralism {

  /**
   * Values are uppercase, and String equality is case-sensitive, so "min" never equals MIN.
   */
  val BRUTE = "BRUTE"
  val MIN = "MIN"
  val MOYENNE = "MOYENNE"
  val MAX = "MAX"
}
