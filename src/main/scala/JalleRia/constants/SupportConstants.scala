package JalleRia.constants

/**
 * Constants associated to support data
 */
object SupportConstants {

  private val PREFIX = "SUP."

  /**
   * Resolves to "SUP.2"; the prefix stays private, so only derived keys are exposed.
   */
  val SUPPORT = PREFIX + "2"
}
