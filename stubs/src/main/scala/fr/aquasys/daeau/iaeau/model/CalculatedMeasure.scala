// Stand-in for the maker's library fr.aquasys (not available): a measure computed or forecast for a station
// (mesures_calculees), kept apart from the observed chronicles.
package fr.aquasys.daeau.iaeau.model

import org.joda.time.DateTime

case class CalculatedMeasure(idStation: Int, typeId: Int, date: DateTime, value: Option[Double])
