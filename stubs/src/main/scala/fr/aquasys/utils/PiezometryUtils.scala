// Stand-in for the maker's library fr.aquasys (not available): piezometry helpers.
package fr.aquasys.utils

import fr.aquasys.daeau.station.links.altimetrySystem.AltimetrySystem
import fr.aquasys.daeau.station.links.landmark.Landmark
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.daeau.station.model.ChronicMeasure
import org.joda.time.DateTime

object PiezometryUtils {
  /** Whether the altimetry system is the landmark's altimetric reference: same nature, starting the same day. */
  def findLandmarkAltimetrySystem(landmark: Landmark, altimetrySystem: AltimetrySystem): Boolean =
    landmark.altimetricNature.isDefined && landmark.altimetricNature == altimetrySystem.natureCode &&
      landmark.altimetricStartDate.map(_.toLocalDate) == altimetrySystem.startDate.map(_.toLocalDate)

  /** The level of the chart: the NGF level for the piezometric chronicle (type -1), the measured value otherwise. */
  private def level(typeId: Int): ChronicMeasure => Option[Double] = if (typeId == -1) _.NGF else _.value

  /** A piezometer's measures of a type by date, validated ones only if valid, by periods of step days (aggregation MAX)
   * or as they are. */
  def getPiezoMeasures(id: Int, typeId: Int, valid: Option[Boolean] = None, aggregation: Option[String] = None,
                       step: Option[Int] = None, excludedExecutions: Option[Seq[Long]] = None)
                      (implicit piezometerMeasureDao: PiezometerMeasureDao): Seq[ChronicMeasure] =
    ChronicCalculation.aggregate(piezometerMeasureDao.getMeasures(id, typeId, valid.contains(true), excludedExecutions.getOrElse(Nil)),
      aggregation, step.getOrElse(1), level(typeId))

  /** The series calculated from the measures (as getPiezoMeasures gives them, step days apart): the weekly envelopes
   * ENVELOPPE_MAX and ENVELOPPE_MIN over start-end, their level in NGF. */
  def calculatePiezoMeasures(typeId: Int, mode: Option[String], measures: Seq[ChronicMeasure], step: Option[Int] = None,
                             start: Option[DateTime] = None, end: Option[DateTime] = None,
                             valid: Option[Boolean] = None): Seq[ChronicMeasure] =
    ChronicCalculation.envelope(mode, typeId, ChronicCalculation.validOnly(measures, valid), level(typeId), start, end)
}
