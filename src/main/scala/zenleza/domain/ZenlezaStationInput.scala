/*
 * Parses station JSON objects into code, name, coordinates and altitude with a read-only macro
 * Reads; the non-implicit Seq reader handles arrays of them.
 */
package zenleza.domain

import play.api.libs.json.{Json, Reads}

case class ZenlezaStationInput (
  code: String,
  name: String,
  xCoordinate: Double,
  yCoordinate: Double,
  altitude: Double
)

object ZenlezaStationInput {
  implicit val zenlezaStationReads: Reads[ZenlezaStationInput] = Json.reads[ZenlezaStationInput]
  val zenlezaStationSeqRead: Reads[Seq[ZenlezaStationInput]] = Reads.seq[ZenlezaStationInput]
}
