package jalrolio.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}
import org.joda.time.DateTime
import play.api.libs.json.{Format, Reads}

/**
  * Input object for Tide gauge station
  * @param stationCode code of the tide gauge
  * @param name name of the tide gauge
  * @param cityName city name of the tide gauge
  * @param timezone timezone of the tide gauge
  * @param xCoordinate x coordinate of the tide gauge
  * @param yCoordinate y coordinate of the tide gauge
  * @param area area of the tide gauge
  * @param firstMeasureDate date of the tide gauge first measure
  * @param verticalReference vertical reference of the tide gauge
  * @param sensorDescription sensor description of the tide gauge
  * @param collocation collocation of the tide gauge
  * @param state state of the tide gauge
  * @param information information about the tide gauge
  * @param logbook logbook about the tide gauge
  * @param spm spm of the tide gauge
  * @param altitude altitude of the tide gauge
  * @param nameReference name reference of the tide gauge
  * @param zeroInstrumental zero instrumental of the tide gauge
  * @param utilFR util fr of the tide gauge
  * @param utilEN util en of the tide gauge
  * @param network network of the tide gauge
  * @param manager manager of the tide gauge
  */
case class JalroLioStationInput(
    stationCode: String,
    name: Option[String] = None,
    cityName: Option[String] = None,
    timezone: Option[Int] = None,
    xCoordinate: Option[Double] = None,
    yCoordinate: Option[Double] = None,
    area: Option[String] = None,
    firstMeasureDate: Option[DateTime] = None,
    verticalReference: Option[String] = None,
    sensorDescription: Option[String] = None,
    collocation: Option[String] = None,
    state: Option[String] = None,
    information: Option[String] = None,
    logbook: Option[String] = None,
    spm: Option[String] = None,
    altitude: Option[Double] = None,
    nameReference: Option[String] = None,
    zeroInstrumental: Option[String] = None,
    utilFR: Option[String] = None,
    utilEN: Option[String] = None,
    network: Option[String] = None,
    manager: Option[String] = None
)

object JalroLioStationInput {
  /**
   * Derived with the Jsonx macro for this 22-field case class. The firstMeasureDate field is
   * encoded with the imported datetimeFormat and datetimeFormatOpt implicits, and the macro also
   * relies on the imported encoder, so removing those imports breaks this derivation.
   */
  implicit val writes: Format[JalroLioStationInput] = Jsonx.formatCaseClass[JalroLioStationInput]
  /**
   * This Reads is derived separately from the same case class. Both vals therefore decode the same
   * JSON, so any change to the derivation above should be mirrored here.
   */
  implicit val reads: Reads[JalroLioStationInput] = Jsonx.formatCaseClass[JalroLioStationInput]
}
