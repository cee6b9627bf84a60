package lornevan

/**
 * The stated 1-16 stationId range is not checked here.
 */
case class LornevanParameters(
  directory:        Option[String], // USB directory to read files from
  filter:           Option[String], // USB: file name prefix
  stationCode:      Option[String], // Fixed sensor name or name suffix if stationType=File
  stationId:        Int           , // USB: MIDI channel. RS485: sensor address. 1 - 16
  stationType:      String        , // [USB/RS485/File]
  factor:           Option[Double], // Multiplication factor for sensor values
  offset:           Option[Double]  // Offset for sensor values
)

object LornevanParameters {
  import play.api.libs.json._
  import ai.x.play.json.Jsonx
  import ai.x.play.json.Encoders.encoder
  /**
   * Found implicitly as the companion's format; JSON lacking stationId or stationType fails to
   * read, while the Option fields may be absent.
   */
  implicit val format: Format[LornevanParameters] = Jsonx.formatCaseClass[LornevanParameters]
}
