/*
 * Describes a station with its code, name, coordinates and altitude, and decodes it from JSON,
 * alone or as a sequence.
 */
package synop.domain

import play.api.libs.json.{Json, Reads}

case class SynopStationInput(
                        code: String,
                        name: String,
                        xCoordinate: Double,
                        yCoordinate: Double,
                        altitude: Double
                      )

object SynopStationInput {
  implicit val synopStationReads: Reads[SynopStationInput] = Json.reads[SynopStationInput]
  /**
   * Any element missing a required field makes the whole sequence fail to read.
   */
  val synopStationSeqRead: Reads[Seq[SynopStationInput]] = Reads.seq[SynopStationInput](synopStationReads)
}
