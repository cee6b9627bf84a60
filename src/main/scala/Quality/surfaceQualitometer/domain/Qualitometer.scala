/*
 * Models a surface-water quality station as one flat record of mostly optional attributes and
 * gives it a JSON format. A companion factory builds a record from a
 * SurfaceQualitometerStationInput. It copies the input's identifying, date, coordinate and town
 * fields, fills a few fixed codes, and leaves every other attribute unset.
 */
package Quality.surfaceQualitometer.domain

import Quality.surfaceQualitometer.domain.input.SurfaceQualitometerStationInput
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * Only id and code are required; every other field defaults to None, so callers set just the
 * attributes they know by name. The types mix Double, Int and String codes, so a change to a
 * field's type also changes the JSON value type that the derived format reads and writes.
 */
case class Qualitometer(
                              id: Double,
                              code:String,
                              name:Option[String]=None,
                              nature:Option[Double]=None,
                              creation: Option[DateTime]=None,
                              close: Option[DateTime]=None,
                              x:Option[Double]=None,
                              y:Option[Double]=None,
                              projection:Option[Double]=None,
                              altitude:Option[Double]=None,
                              comment:Option[String]=None,
                              townCode:Option[String] = None,
                              designation:Option[String] = None,
                              startDepth:Option[Double] = None,
                              endDepth:Option[Double] = None,
                              recommendDepth:Option[Double] = None,
                              finality:Option[String] =None,
                              qualitometerType:Option[Double] = None,
                              waterSourceType:Option[String] = None,
                              address:Option[String] = None,
                              fieldMode:Option[Double] = None,
                              stateCode:Option[Double] = None,
                              location:Option[String] = None,
                              contactCode:Option[Double] = None,
                              stationType:Option[String] = None,
                              her1:Option[Double] = None,
                              her2:Option[Double] = None,
                              hydroCode:Option[String] = None,
                              strahlerRank:Option[Double] = None,
                              strahlerValue:Option[Int] = None,
                              frType:Option[Double] = None,
                              canal:Option[String] = None,
                              niveautypologiquetheo:Option[Double] = None,
                              pk:Option[Double] = None,
                              watershedSurfaceArea:Option[Double] = None,
                              watershed:Option[Double] = None,
                              watershed2:Option[Double] = None,
                              watershed3:Option[Double] = None,
                              watershed4:Option[Double] = None,
                              slope:Option[Double] = None,
                              qualityCode:Option[Double] = None,
                              representativenessCode:Option[Double] = None,
                              confidential:Option[String] = None,
                              countryCode:Option[String] = None,
                              qualitointerCode:Option[String] = None,
                              river:Option[String] = None,
                              updateLogin:Option[String] = None,
                              updateDate:Option[DateTime] = None,
                              calciumClass:Option[Int] = None,
                              fishCode:Option[Int] = None,
                              previsionalVisitNumber:Option[Int] = None,
                              declarationTownCode:Option[String] = None,
                              jobExecutionId:Option[Int]=None
                            )

/**
 * The implicit below is named writes but is a full Format, so the same instance serves both JSON
 * parsing and JSON output of Qualitometer.
 */
object Qualitometer{
  // more than 22 fields: the format comes from play-json-extensions, null values are left out when writing
  implicit val writes: Format[Qualitometer] = Jsonx.formatCaseClass[Qualitometer]
  /**
   * The id comes from stationId widened to Double, so Some(42) gives 42.0 and None gives 0.0. The
   * input's stationCode, stationName, creationDate, stopDate, x/y coordinates, cityCode and
   * updateStationDate map one-to-one onto code, name, creation, close, x, y, townCode and
   * updateDate. jobExecutionId is passed through unchanged, and both optional parameters default
   * to None.
   */
  def toQualitometer(surfaceQualitometerStationInput : SurfaceQualitometerStationInput,jobExecutionId:Option[Int]=None,stationId:Option[Int]=None):Qualitometer={
    // Named arguments keep this call independent of the case class's long field order. Projection
    // 31, qualitometerType 1 and stationType "1" are fixed for every record built here, whatever
    // the input holds. Any field not named stays None, so those attributes are left out when the
    // record is written as JSON.
    Qualitometer(
      id=stationId.map(_.toDouble).getOrElse(0d),
      code=surfaceQualitometerStationInput.stationCode,
      name=surfaceQualitometerStationInput.stationName,
      creation=surfaceQualitometerStationInput.creationDate,
      close=surfaceQualitometerStationInput.stopDate,
      x=surfaceQualitometerStationInput.xCoordinate,
      y=surfaceQualitometerStationInput.yCoordinate,
      projection = Option(31d),
      townCode = surfaceQualitometerStationInput.cityCode,
      qualitometerType= Some(1d),
      stationType=Option("1"),
      updateDate=surfaceQualitometerStationInput.updateStationDate,
      jobExecutionId=jobExecutionId
    )

  }
}
