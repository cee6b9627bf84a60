/*
 * Bundles one Piezometer with its city and the referential records and station links gathered
 * around it into a single immutable value with no behaviour of its own; equality, copy and pattern
 * matching come from its being a case class.
 */
package ades.domain.piezometry

import fr.aquasys.daeau.piezometry.model.{Piezometer, PiezometryEvent}
import fr.aquasys.daeau.referentials.city.model.City
import fr.aquasys.daeau.referentials.network.model.Network
import fr.aquasys.daeau.referentials.watermass.model.Watermass
import fr.aquasys.daeau.station.links.altimetrySystem.AltimetrySystem
import fr.aquasys.daeau.station.links.despoliationMode.DespoliationMode
import fr.aquasys.daeau.station.links.functions.StationFunction
import fr.aquasys.daeau.station.links.hydroEntity.StationHydroEntity
import fr.aquasys.daeau.station.links.landmark.Landmark
import fr.aquasys.daeau.station.links.locations.StationLocation
import fr.aquasys.daeau.station.links.measureMethod.MeasureMethod
import fr.aquasys.daeau.station.links.tempRef.StationTempRef
import fr.aquasys.daeau.station.links.usages.Usage
import fr.aquasys.daeau.station.links.watermass.StationWatermass

 // Only bssCode, isPointEauMode, piezometer and city are required; each collection defaults to an
 // empty Seq and location and depth to None, so empty means no data rather than failure. Since
 // city follows the defaulted networks, positional construction must also pass networks, or use
 // named arguments.
 case class AdesPiezometer(
    bssCode: String,
    isPointEauMode: Boolean,
    piezometer: Piezometer,
    networks: Seq[Network] = Seq(),
    city: City,
    watermasses: Seq[Watermass] = Seq(),
    location: Option[StationLocation] = None,
    events: Seq[PiezometryEvent] = Seq(),
    networkLinks: Seq[AdesNetworkLink] = Seq(),
    landmarks: Seq[Landmark] = Seq(),
    altimetrySystems: Seq[AltimetrySystem] = Seq(),
    measureModes: Seq[MeasureMethod] = Seq(),
    despoliationLinks: Seq[DespoliationMode] = Seq(),
    watermassLinks: Seq[StationWatermass] = Seq(),
    waterUsageLinks: Seq[Usage] = Seq(),
    depth: Option[Double] = None,
    functions: Seq[StationFunction] = Seq(),
    refTomporelle:  Seq[StationTempRef] = Seq(),
    hydroEntities : Seq[(String, String, StationHydroEntity)] = Seq()
 )
