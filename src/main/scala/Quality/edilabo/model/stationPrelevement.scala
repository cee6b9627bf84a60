/*
 * Models a water-quality sampling station as a JSON-mapped case class, with a companion that reads
 * one station, reads a sequence of them and writes a station back out.
 */
package  Quality.edilabo.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.{Format, Reads}

/**
 * Only the two station fields and CdCommune have no default; every other field falls back to None
 * when omitted in code.
 */
case class stationPrelevement(CdStationPrelevement:String ,
                              LbStationPrelevement:String ,
                              AdresseStationPrelevement: Option[String]=None,
                              CoordXStationPrelevement: Option[Double]=None,
                              CoordYStationPrelevement: Option[Double]=None,
                              AltitudeStationPrelevement: Option[Double]=None,
                              ProjectAltiStationPrelevement:Option[String]=None,
                              CdCommune:String,
                              LbCommune:Option[String]=None,
                              localPrelevement: Option[LocalPrelevement]=None
                             )

object stationPrelevement {
  implicit val read: Reads[stationPrelevement] = Jsonx.formatCaseClass[stationPrelevement]
  // built from read, which is already initialised at this point
  implicit val reads: Reads[Seq[stationPrelevement]] = Reads.seq(read)
  /**
   * Unlike read, this value can also write a station to JSON.
   */
  implicit val format: Format[stationPrelevement] = Jsonx.formatCaseClass[stationPrelevement]
}
