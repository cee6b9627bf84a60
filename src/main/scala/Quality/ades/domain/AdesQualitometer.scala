/*
 * Holds one qualitometer together with its networks, city and watermasses, plus optional lists of
 * points, events and station links, as a single immutable value.
 */
package Quality.ades.domain

import ades.domain.piezometry.AdesNetworkLink
import fr.aquasys.daeau.quality.model.{Qualitometer, QualitometerEvent, QualitometerPoint}
import fr.aquasys.daeau.referentials.city.model.City
import fr.aquasys.daeau.referentials.network.model.Network
import fr.aquasys.daeau.referentials.watermass.model.Watermass
import fr.aquasys.daeau.station.links.altimetrySystem.AltimetrySystem
import fr.aquasys.daeau.station.links.functions.StationFunction
import fr.aquasys.daeau.station.links.hydroEntity.StationHydroEntity
import fr.aquasys.daeau.station.links.landmark.Landmark
import fr.aquasys.daeau.station.links.usages.Usage
import fr.aquasys.daeau.station.links.watermass.StationWatermass

/**
 * Only the first six fields must be supplied; every list after them defaults to Nil, so callers
 * can build the value first and fill in links later with copy. As a case class, equality compares
 * all fields, including every list.
 */
case class AdesQualitometer(
  bssCode: String,
  isPointEauMode: Boolean,
  qualitometer: Qualitometer,
  networks: Seq[Network],
  city: City,
  watermasses: Seq[Watermass],
  qualitometerPoints: Seq[QualitometerPoint] = Nil,
  events: Seq[QualitometerEvent] = Nil,
  networkLinks: Seq[AdesNetworkLink] = Nil,
  landmarks: Seq[Landmark] = Nil,
  altimetrySystems: Seq[AltimetrySystem] = Nil,
  watermassLinks: Seq[StationWatermass] = Nil,
  waterUsageLinks: Seq[Usage] = Nil,
  functions: Seq[StationFunction] = Nil,
  hydroEntities: Seq[(String, String, StationHydroEntity)] = Nil
                            ) {
}
