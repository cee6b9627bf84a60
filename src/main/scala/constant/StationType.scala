package constant

/**
  * Définition des types de station
  */
object StationType {

  /**
   * Lowercase, unlike most other constants here, and equality checks are case-sensitive.
   */
  val QUANTITY = "quantity"
  val QUALITY = "quality"
}
