// Stand-in for the maker's library fr.aquasys (not available): pluviometric chronicle helpers.
package fr.aquasys.utils

import fr.aquasys.daeau.pluviometry.itf.PluvioChronicDao
import fr.aquasys.daeau.station.model.ChronicMeasure

object PluviometryUtils {
  /** A pluviometer's measures of a type by date, validated ones only if valid, by day (aggregation SUM) or as they are. */
  def getPluvioMeasures(id: Int, typeId: Int, valid: Option[Boolean] = None, aggregation: Option[String] = None,
                        excludedExecutions: Option[Seq[Long]] = None)(implicit pluvioChronicDao: PluvioChronicDao): Seq[ChronicMeasure] =
    ChronicCalculation.aggregate(pluvioChronicDao.getMeasures(id, typeId, valid.contains(true), excludedExecutions.getOrElse(Nil)),
      aggregation, 1, _.value)

  /** The series calculated from the measures: the weekly envelopes ENVELOPPE_MAX and ENVELOPPE_MIN of the current year. */
  def calculatePluvioMeasures(mode: Option[String], measures: Seq[ChronicMeasure], valid: Option[Boolean] = None): Seq[ChronicMeasure] =
    ChronicCalculation.envelope(mode, measures.headOption.map(_.dataType).getOrElse(0), ChronicCalculation.validOnly(measures, valid),
      _.value, None, None)
}
