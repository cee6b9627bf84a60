/*
 * Defines sixteen string keys, each the private prefix plus a number; the numbers skip values, so
 * they do not form a contiguous range.
 */
package JalleRia.constants

object SampleConstants {

  private val PREFIX = "PRL."

  /**
   * Each name repeats its number, so PRL_13 yields PRL.13.
   */
  val PRL_2 = PREFIX + "2"
  val PRL_5 = PREFIX + "5"
  val PRL_6 = PREFIX + "6"
  val PRL_7 = PREFIX + "7"
  val PRL_8 = PREFIX + "8"
  val PRL_9 = PREFIX + "9"
  val PRL_13 = PREFIX + "13"
  val PRL_15 = PREFIX + "15"
  val PRL_16 = PREFIX + "16"
  val PRL_19 = PREFIX + "19"
  val PRL_100 = PREFIX + "100"
  val PRL_101 = PREFIX + "101"
  val PRL_102 = PREFIX + "102"
  val PRL_107 = PREFIX + "107"
  val PRL_108 = PREFIX + "108"
  val PRL_109 = PREFIX + "109"

}
