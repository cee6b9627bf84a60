/*
 * Holds a labelled numeric threshold, converts it to a StationThreshold for a given integer, and
 * supplies its JSON format.
 */
package ixtedor.domain.banqueHydro

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.station.threshold.StationThreshold
import play.api.libs.json.Format

case class BHThreshold(label: String, v: Double) {
  def toStationThreshold(dt: Int): StationThreshold = {
    // The integer is stored as its decimal text, so 7 becomes "7", and the unit is always "1".
    new StationThreshold(label = Some(label), v = Some(v), dt = Some(dt.toString), unit = Some("1"))
  }
}

object BHThreshold {
  implicit val format: Format[BHThreshold] = Jsonx.formatCaseClass[BHThreshold]
}
