// Stand-in for the maker's library fr.aquasys (not available): hydrometric chronicle helpers.
package fr.aquasys.utils

import fr.aquasys.daeau.ixtedor.chronic.HydroChronicDao
import fr.aquasys.daeau.station.model.ChronicMeasure
import org.joda.time.DateTime

object IxtedorUtils {
  /** A station's measures of a type by date, validated ones only if valid, by day (aggregation MAX) or as they are. */
  def getHydroMeasures(id: Int, typeId: Int, valid: Option[Boolean] = None, aggregation: Option[String] = None,
                       excludedExecutions: Option[Seq[Long]] = None)(implicit hydroChronicDao: HydroChronicDao): Seq[ChronicMeasure] =
    ChronicCalculation.aggregate(hydroChronicDao.getMeasures(id, typeId, valid.contains(true), excludedExecutions.getOrElse(Nil)),
      aggregation, 1, _.value)

  /** The series calculated from the measures: the weekly envelopes ENVELOPPE_MAX and ENVELOPPE_MIN over start-end. */
  def calculateHydroMeasures(mode: Option[String], typeId: Int, measures: Seq[ChronicMeasure], start: Option[DateTime] = None,
                             end: Option[DateTime] = None, valid: Option[Boolean] = None): Seq[ChronicMeasure] =
    ChronicCalculation.envelope(mode, typeId, ChronicCalculation.validOnly(measures, valid), _.value, start, end)
}
