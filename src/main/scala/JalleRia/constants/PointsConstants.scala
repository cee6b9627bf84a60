/*
 * Builds twenty string keys, each the private prefix plus a distinct number from 1 to 20, so every
 * key is unique and starts with the same text.
 */
package JalleRia.constants

object PointsConstants {

  /**
   * Private, so callers only see full keys, for example POI.11 for POINT_X.
   */
  private val PREFIX = "POI."

  val POINT_IDENTIFIER = PREFIX + "1"
  val POINT_START_DATE = PREFIX + "2"
  val POINT_END_DATE = PREFIX + "3"
  val POINT_TOTAL_LENGTH = PREFIX + "4"
  val POINT_X_UPHILL = PREFIX + "5"
  val POINT_Y_UPHILL = PREFIX + "6"
  val POINT_X_DOWNSTREAM = PREFIX + "7"
  val POINT_Y_DOWNSTREAM = PREFIX + "8"
  val POINT_PRINCIPAL_OBJECT = PREFIX + "9"
  val POINT_RECOMMENDATION = PREFIX + "10"
  val POINT_X = PREFIX + "11"
  val POINT_Y = PREFIX + "12"
  val POINT_PROJECTION_TYPE = PREFIX + "13"
  val POINT_RECOMMENDED_DEPTH = PREFIX + "14"
  val POINT_COMMENT = PREFIX + "15"
  val POINT_FLOW_WIDTH = PREFIX + "16"
  val POINT_CODE = PREFIX + "17"
  val POINT_START_DEPTH = PREFIX + "18"
  val POINT_END_DEPTH = PREFIX + "19"
  val POINT_NAME = PREFIX + "20"

}
