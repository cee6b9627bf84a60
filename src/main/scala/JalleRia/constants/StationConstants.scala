/*
 * Defines thirty-three string keys, each the private prefix joined to a distinct number, so
 * STATION_X reads STQ.11; the numbers are not contiguous and jump from 26 to 100.
 */
package JalleRia.constants

object StationConstants {

  private val PREFIX = "STQ."

  val STATION_CODE = PREFIX + "2"
  val STATION_NAME = PREFIX + "3"
  val STATION_DEPT = PREFIX + "4"
  /**
   * Numbers 11 and 12 match POINT_X and POINT_Y, but the different prefix keeps the keys apart
   * (STQ.11 versus POI.11).
   */
  val STATION_X = PREFIX + "11"
  val STATION_Y = PREFIX + "12"
  val OTHER = PREFIX + "14"
  val STATION_PK = PREFIX + "20"
  val STATION_CREATION = PREFIX + "22"
  val STATION_CLOSE = PREFIX + "23"
  val STATION_COMMENT = PREFIX + "25"
  val STATION_TOWN = PREFIX + "26"
  /**
   * From here the numbers run from 100 to 125, skipping 107, 108, 123 and 124.
   */
  val STATION_TOWN_NAME = PREFIX + "100"
  val STATION_WM_CODE = PREFIX + "101"
  val STATION_RESEAU = PREFIX + "102"
  val STATION_WM_NAME = PREFIX + "103"
  val STATION_TYPE_FR_1 = PREFIX + "104"
  val STATION_TYPE_FR_2 = PREFIX + "105"
  val STATION_RIVER = PREFIX + "106"
  val STATION_HER_1 = PREFIX + "109"
  val STATION_HER_2 = PREFIX + "110"
  val STATION_WATERSHED1 = PREFIX + "111"
  val STATION_WATERSHED2 = PREFIX + "112"
  val STATION_WATERSHED3 = PREFIX + "113"
  val STATION_WATERSHED4 = PREFIX + "114"
  val STATION_WATERSHED_AREA = PREFIX + "115"
  val STATION_CANAL = PREFIX + "116"
  val STATION_LOC_X = PREFIX + "117"
  val STATION_LOC_Y = PREFIX + "118"
  val STATION_PROJECTION = PREFIX + "119"
  val STATION_FISH = PREFIX + "120"
  val STATION_TYPE = PREFIX + "121"
  val STATION_COUNTRY = PREFIX + "122"
  val STATION_INTERNE = PREFIX + "125"

}
