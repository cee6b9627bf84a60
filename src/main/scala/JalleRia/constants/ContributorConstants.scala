/*
 * Defines contributor keys as "INT." plus a number from 1 to 7, so CONTRIBUTOR_NAME, for example,
 * is "INT.2".
 */
package JalleRia.constants

object ContributorConstants {
  private val PREFIX: String = "INT."

  //Contributor
  val CONTRIBUTOR_SIRET = PREFIX + "1"
  val CONTRIBUTOR_NAME = PREFIX + "2"
  val CONTRIBUTOR_SANDRE_CODE = PREFIX + "3"
  val CONTRIBUTOR_START_DATE = PREFIX + "4"
  val CONTRIBUTOR_END_DATE = PREFIX + "5"
  val CONTRIBUTOR_INTERNAL_REF = PREFIX + "6"
  val CONTRIBUTOR_TYPE = PREFIX + "7"
}
