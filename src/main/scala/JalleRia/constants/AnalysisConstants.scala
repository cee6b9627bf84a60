/*
 * Defines string keys of the form "ALQ." followed by a number, each built by joining one shared
 * private prefix to that number.
 */
package JalleRia.constants

object AnalysisConstants {
  /**
   * The prefix is private, so callers see only the finished keys; changing it changes every key
   * below, e.g. ALQ_3 is "ALQ.3".
   */
  private val PREFIX: String = "ALQ."

  //Analysis constants
  val ALQ_3 = PREFIX + "3"
  val ALQ_7 = PREFIX + "7"
  val ALQ_8 = PREFIX + "8"
  val ALQ_9 = PREFIX + "9"
  val ALQ_10 = PREFIX + "10"
  val ALQ_12 = PREFIX + "12"
  val ALQ_13 = PREFIX + "13"
  val ALQ_14 = PREFIX + "14"
  val ALQ_15 = PREFIX + "15"
  val ALQ_16 = PREFIX + "16"
  val ALQ_17 = PREFIX + "17"
  val ALQ_18 = PREFIX + "18"
  val ALQ_19 = PREFIX + "19"
  val ALQ_20 = PREFIX + "20"
  val ALQ_22 = PREFIX + "22"
  val ALQ_23 = PREFIX + "23"
  val ALQ_24 = PREFIX + "24"
  val ALQ_25 = PREFIX + "25"
  val ALQ_26 = PREFIX + "26"
  val ALQ_27 = PREFIX + "27"
  val ALQ_28 = PREFIX + "28"
  val ALQ_29 = PREFIX + "29"

  /**
   * The numbers are not contiguous: this group runs from 100 to 107 without 102, and the next
   * group runs from 111 to 115.
   */
  val ALQ_100 = PREFIX + "100"
  val ALQ_101 = PREFIX + "101"
  val ALQ_103 = PREFIX + "103"
  val ALQ_104 = PREFIX + "104"
  val ALQ_105 = PREFIX + "105"
  val ALQ_106 = PREFIX + "106"
  val ALQ_107 = PREFIX + "107"

  val ALQ_111 = PREFIX + "111"
  val ALQ_112 = PREFIX + "112"
  val ALQ_113 = PREFIX + "113"
  val ALQ_114 = PREFIX + "114"
  val ALQ_115 = PREFIX + "115"

}
