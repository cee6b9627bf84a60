// Stand-in for the maker's library fr.aquasys (not available): the calculations the piezometry, hydrometry and
// pluviometry helpers share over a station's chronicle.
package fr.aquasys.utils

import fr.aquasys.daeau.station.model.ChronicMeasure
import org.joda.time.{DateTime, Days}

private[utils] object ChronicCalculation {
  /** Validated measures only (a status other than raw data) when valid is Some(true). */
  def validOnly(measures: Seq[ChronicMeasure], valid: Option[Boolean]): Seq[ChronicMeasure] =
    if (valid.contains(true)) measures.filter(_.status.exists(_ != ReferentialUtil.STATUS_BRUTE)) else measures

  /**
   * The measures of each period of step days (from the first measure's day) made one, dated at the period's first
   * day: the highest value (MAX) or the total (SUM); measures without value are left out. None keeps the measures.
   */
  def aggregate(measures: Seq[ChronicMeasure], aggregation: Option[String], step: Int,
                valueOf: ChronicMeasure => Option[Double]): Seq[ChronicMeasure] = aggregation match {
    case None => measures
    case Some(kind) =>
      val withValue = measures.filter(valueOf(_).isDefined)
      withValue.headOption.map(_.date.withTimeAtStartOfDay).toSeq.flatMap { firstDay =>
        withValue.groupBy(m => Days.daysBetween(firstDay, m.date.withTimeAtStartOfDay).getDays / step).toSeq.sortBy(_._1).map {
          case (period, periodMeasures) =>
            val day = firstDay.plusDays(period * step)
            kind match {
              case "MAX" => periodMeasures.maxBy(valueOf(_).get).copy(date = day)
              case "SUM" => periodMeasures.head.copy(date = day, value = Some(periodMeasures.flatMap(valueOf).sum))
              case other => throw new IllegalArgumentException(s"Unknown aggregation: $other")
            }
        }
      }
  }

  /**
   * The envelope of the chronicle by week of the year: for each week of the window (the current year by default), one
   * point on the week's first day holding the highest (ENVELOPPE_MAX) or lowest (ENVELOPPE_MIN) value the measures
   * had in that week over the years; weeks without measures get no point.
   */
  def envelope(mode: Option[String], dataType: Int, measures: Seq[ChronicMeasure], valueOf: ChronicMeasure => Option[Double],
               start: Option[DateTime], end: Option[DateTime]): Seq[ChronicMeasure] = {
    val pick: Seq[Double] => Double = mode match {
      case Some("ENVELOPPE_MAX") => _.max
      case Some("ENVELOPPE_MIN") => _.min
      case other => throw new IllegalArgumentException(s"Unknown calculation: $other")
    }
    val byWeek = measures.flatMap(m => valueOf(m).map(DateUtil.weekNb(m.date) -> _)).groupMap(_._1)(_._2).map {
      case (week, values) => week -> pick(values)
    }
    val from = start.getOrElse(new DateTime().withDayOfYear(1)).withTimeAtStartOfDay
    val to = end.getOrElse(from.plusYears(1).minusDays(1))
    val days = Iterator.iterate(from)(_.plusDays(1)).takeWhile(!_.isAfter(to)).toSeq
    measures.headOption.toSeq.flatMap { first =>
      days.distinctBy(DateUtil.weekNb).flatMap { day =>
        byWeek.get(DateUtil.weekNb(day)).map(v => ChronicMeasure(first.stationId, dataType, day, Some(v), Some(v)))
      }
    }
  }
}
