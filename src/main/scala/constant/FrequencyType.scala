package constant

/**
  * Définition des types de fréquence
  */
object FrequencyType extends Enumeration {
  /**
   * Plain Strings, not Enumeration values; FrequencyType.values therefore lists none of them.
   */
  val MONTH = "MONTH"
  val YEAR = "YEAR"
  val DAY = "DAY"
}
