/*
 * Splits a station's measures into accepted and rejected lists using one of three tests: weekly
 * envelopes, a percentage band around the mid-range of the raw chronicle, or fixed thresholds. For
 * the envelope test, the station's validated history is loaded through the piezometry, hydrometry
 * or pluviometry helpers. That history must span at least two years, and the computed min and max
 * envelopes are reduced to maps keyed by week number. The percent test instead reads the
 * chronicle's min and max directly with SQL inside a transaction. Each control takes the station
 * id and data type from the first measure, so callers must pass a non-empty list for a single
 * station and type.
 */
package obdeTia

import java.sql.Connection
import javax.inject.{Inject, Singleton}

import anorm.{SqlParser, SqlStringInterpolation}
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.ixtedor.chronic.HydroChronicDao
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.daeau.pluviometry.itf.PluvioChronicDao
import fr.aquasys.daeau.station.model.StationCode
import fr.aquasys.utils.StationTypeUtil._
import fr.aquasys.utils.{DateUtil, IxtedorUtils, JobLogUtil, PiezometryUtils, PluviometryUtils, StringUtil}
import org.joda.time.DateTime
import play.api.db.Database

/**
 * The constructor parameters are declared implicit, so these DAOs, the job logger and the database
 * are in implicit scope for every helper call made below.
 */
@Singleton
class ObdeTiaMethodUtil @Inject()(implicit JobLogUtil: JobLogUtil,
                                      PiezometerMeasureDao: PiezometerMeasureDao,
                                      SieauParametersDao: SieauParametersDao,
                                      HydroChronicDao: HydroChronicDao,
                                      PluvioChronicDao: PluvioChronicDao,
                                      database: Database) {

  /**
    * Get enveloppes for a station's data
    * @param id                      station's id
    * @param typeId                  data's nature
    * @param dataType                data's type
    * @param station                 station's code
    * @param dtName                  data's type's name
    * @param excludedJobExecutions   jobExecutionIds to exclude
    * @return                        week number to value, for lower and higher enveloppe
    */
  def getEnveloppes(
               id: Int, typeId: Int, dataType: String, station: StationCode, dtName: String,
               excludedJobExecutions: Seq[Long])(
               implicit jobExecutionId: Long): (Map[Int, Double], Map[Int, Double]) = {

    // The envelope window is the current calendar year, starting on its first day.
    val startEnv = Some(new DateTime().withDayOfYear(1))
    // Moving forward one year, going to day one and stepping back one day gives the last day of
    // the current year.
    val endEnv = Some(new DateTime().plusYears(1).withDayOfYear(1).minusDays(1))

    // The dataType string picks the branch, and a station type with no case here fails with a
    // MatchError. All three branches return a pair of envelope lists (min, max) or throw.
    val (envMin, envMax) = StationType(dataType) match {
      case PIEZOMETRY =>
        // Validated daily maxima with the excluded job executions left out; this one series feeds
        // both the upper and the lower envelope.
        val maxMeasures = PiezometryUtils.getPiezoMeasures(id, typeId, valid = Some(true), aggregation = Some("MAX"), step = Some(1), excludedExecutions = Some(excludedJobExecutions))

        if (maxMeasures.nonEmpty) {
          // The span between the first and last measure is counted in whole days by integer
          // division. Anything under 730 days is rejected: a 729-day span logs a warning against
          // the station and aborts, while 730 days passes.
          if ((maxMeasures.last.date.getMillis - maxMeasures.head.date.getMillis) / (3600 * 1000 * 24) < 365 * 2) {
            JobLogUtil.log(jobExecutionId, JobState.WARNING, s"Not enough measures to calculate enveloppe with type $dtName (${(maxMeasures.last.date.getMillis - maxMeasures.head.date.getMillis) / (3600 * 1000 * 24)} days)" +
              s" -> need 2 years", station.code)
            throw new Exception(s"Not enough measures to calculate enveloppe with type : $dtName")
          }

          // Both envelope calls share the same input, step and calendar-year window, and differ
          // only in the ENVELOPPE_MAX or ENVELOPPE_MIN mode. The results are mapped to
          // ObdeTiaMeasure, carrying the NGF value as the measure value.
          val envMax = PiezometryUtils.calculatePiezoMeasures(typeId, Some("ENVELOPPE_MAX"),
            maxMeasures,
            step = Some(1),
            start = startEnv, end = endEnv,
            valid = Some(true)).map(m => ObdeTiaMeasure(id, m.dataType, m.date, m.NGF, m.status, m.qualification))
          val envMin = PiezometryUtils.calculatePiezoMeasures(typeId, Some("ENVELOPPE_MIN"),
            maxMeasures,
            step = Some(1),
            start = startEnv, end = endEnv,
            valid = Some(true)).map(m => ObdeTiaMeasure(id, m.dataType, m.date, m.NGF, m.status, m.qualification))
          (envMin, envMax)
        } else {
          throw new Exception(s"No measures found to calculate enveloppe with type : $dtName")
        }

      case IXTEDOR =>
        // Hydrometric maxima are requested without a step argument, unlike the piezometry branch.
        val maxMeasures = IxtedorUtils.getHydroMeasures(id, typeId, valid = Some(true), aggregation = Some("MAX"), excludedExecutions = Some(excludedJobExecutions))

        if (maxMeasures.nonEmpty) {
          // Same two-year minimum span check as the piezometry branch, with the same warning and
          // exception.
          if ((maxMeasures.last.date.getMillis - maxMeasures.head.date.getMillis) / (3600 * 1000 * 24) < 365 * 2) {
            JobLogUtil.log(jobExecutionId, JobState.WARNING, s"Not enough measures to calculate enveloppe with type $dtName (${(maxMeasures.last.date.getMillis - maxMeasures.head.date.getMillis) / (3600 * 1000 * 24)} days)" +
              s" -> need 2 years", station.code)
            throw new Exception(s"Not enough measures to calculate enveloppe with type : $dtName")
          }

          val envMax = IxtedorUtils.calculateHydroMeasures(Some("ENVELOPPE_MAX"), typeId,
            maxMeasures,
            start = startEnv, end = endEnv,
            valid = Some(true)).map(m => ObdeTiaMeasure(id, m.dataType, m.date, m.value, m.status, m.qualification))
          val envMin = IxtedorUtils.calculateHydroMeasures(Some("ENVELOPPE_MIN"), typeId,
            maxMeasures,
            start = startEnv, end = endEnv,
            valid = Some(true)).map(m => ObdeTiaMeasure(id, m.dataType, m.date, m.value, m.status, m.qualification))
          (envMin, envMax)
        } else {
          throw new Exception(s"No measures found to calculate enveloppe with type : $dtName")
        }
      case PLUVIOMETRY =>
        // Type 1 is fetched as summed values; every other pluviometry type is fetched without
        // aggregation.
        val maxMeasures = PluviometryUtils.getPluvioMeasures(id, typeId, valid = Some(true), aggregation = if (typeId == 1) Some("SUM") else None, excludedExecutions = Some(excludedJobExecutions))

        if (maxMeasures.nonEmpty) {
          if ((maxMeasures.last.date.getMillis - maxMeasures.head.date.getMillis) / (3600 * 1000 * 24) < 365 * 2) {
            JobLogUtil.log(jobExecutionId, JobState.WARNING, s"Not enough measures to calculate enveloppe with type $dtName (${(maxMeasures.last.date.getMillis - maxMeasures.head.date.getMillis) / (3600 * 1000 * 24)} days)" +
              s" -> need 2 years", station.code)
            throw new Exception(s"Not enough measures to calculate enveloppe with type : $dtName")
          }

          // No start or end is passed here, so the pluviometry envelopes are not limited to the
          // calendar-year window used by the other branches.
          val envMax = PluviometryUtils.calculatePluvioMeasures(Some("ENVELOPPE_MAX"), maxMeasures, valid = Some(true))
            .map(m => ObdeTiaMeasure(id, m.dataType, m.date, m.value, m.status, m.qualification))
          val envMin = PluviometryUtils.calculatePluvioMeasures(Some("ENVELOPPE_MIN"), maxMeasures, valid = Some(true))
            .map(m => ObdeTiaMeasure(id, m.dataType, m.date, m.value, m.status, m.qualification))
          (envMin, envMax)
        } else {
          throw new Exception(s"No measures found to calculate enveloppe with type : $dtName")
        }
    }

    (envMin.take(55).groupBy(m => DateUtil.weekNb(m.date)).map{case(key, v) => (key, v.head.value.get)},
      envMax.take(55).groupBy(m => DateUtil.weekNb(m.date)).map{case(key, v) => (key, v.head.value.get)})
  }

  /**
    * Control with enveloppes a list of measures from a station and a dataType
    * @param measures                list of measures (value, date) to control
    * @param station                 station
    * @param dtName                  data's type's name
    * @param excludedJobExecutions   jobExecutionIds to exclude
    * @return                        partition of list :
    *                                   1. measures included in enveloppes
    *                                   2. measures excluded from enveloppes
    */
  def controlWithEnveloppe(measures: Seq[ObdeTiaMeasure], station: StationCode, dtName: String,
                           excludedJobExecutions: Seq[Long])(
                          implicit c: Connection, jobExecutionId: Long, filters: ObdeTiaFilter) : (Seq[ObdeTiaMeasure], Seq[ObdeTiaMeasure]) = {
    // Station id and type come from the first measure, so an empty list throws here. The station
    // type string comes from the filters, not from the measures.
    val (envMinGroup, envMaxGroup) = getEnveloppes(measures.head.stationId, measures.head.dataType, filters.dataType, station, dtName, excludedJobExecutions)

    measures.partition(m => {
      // The measure's week number is the key looked up in both envelope maps.
      val week = DateUtil.weekNb(m.date)
      // Bounds are inclusive. A week missing from either map throws and aborts the whole
      // partition, rather than rejecting just that one measure.
      m.value.get >= envMinGroup.getOrElse(week, throw new Exception(s"Can't find week n°$week in enveloppe")) &&
      m.value.get <= envMaxGroup.getOrElse(week, throw new Exception(s"Can't find week n°$week in enveloppe"))
    })
  }

  /**
    * Get min and max values in entire chronicle of a station's data
    * @param id                      station's id
    * @param typeId                  data's nature
    * @param dataType                data's type
    * @param excludedJobExecutions   jobExecutionIds to exclude
    * @return                        min and max
    */
  def getMinMaxPercent(
                        id: Int, typeId: Int, dataType: String, excludedJobExecutions: Seq[Long])(
                        implicit jobExecutionId: Long, c: Connection): (Option[Double], Option[Double]) = {

    // The exclusion clause is spliced in as literal SQL through the #$ interpolation, and the
    // execution ids are narrowed to Int before being listed.
    val excludeExecPart = s" and jobexecutionid not in (${StringUtil.inList(excludedJobExecutions.map(i => i.toInt))})"
    StationType(dataType) match {
      case PIEZOMETRY =>
        // typeId -1 reads the NGF columns, and any other type reads the measure columns. In both
        // cases coalesce prefers the corrected value and falls back to the raw one.
        val col = if(typeId == -1) "coalesce(valeurngfcorrigee, valeurngf)" else "coalesce(valeurmesurecorrigee, valeurmesure)"
        // Max and min run as two separate queries against the same filter, and each yields an
        // optional scalar.
        val max = SQL"select max(#$col) from chroniques_brutes where codepiezometre=$id and typeid = $typeId #$excludeExecPart".as(SqlParser.scalar[Double].singleOpt)
        val min = SQL"select min(#$col) from chroniques_brutes where codepiezometre=$id and typeid = $typeId #$excludeExecPart".as(SqlParser.scalar[Double].singleOpt)

        (min, max)

      case IXTEDOR =>
        // Hydrometric chronicles are keyed by codestation and always use the measure columns.
        val max = SQL"select max(coalesce(valeurmesurecorrigee, valeurmesure)) from chroniques_hydro where codestation=$id and typeid = $typeId #$excludeExecPart".as(SqlParser.scalar[Double].singleOpt)
        val min = SQL"select min(coalesce(valeurmesurecorrigee, valeurmesure)) from chroniques_hydro where codestation=$id and typeid = $typeId #$excludeExecPart".as(SqlParser.scalar[Double].singleOpt)

        (min, max)

      case PLUVIOMETRY  =>
        // Pluviometric chronicles are keyed by codepluviometre, with the same coalesce and
        // exclusion clause as the other branches.
        val max = SQL"select max(coalesce(valeurmesurecorrigee, valeurmesure)) from chroniques_pluvio where codepluviometre=$id and typeid = $typeId #$excludeExecPart".as(SqlParser.scalar[Double].singleOpt)
        val min = SQL"select min(coalesce(valeurmesurecorrigee, valeurmesure)) from chroniques_pluvio where codepluviometre=$id and typeid = $typeId #$excludeExecPart".as(SqlParser.scalar[Double].singleOpt)
        (min, max)
    }
  }

  /**
    * Control with percent a list of measures from a station and a dataType
    * @param measures                list of measures (value, date) to control
    * @param station                 station
    * @param dtName                  data's type's name
    * @param excludedJobExecutions   jobExecutionIds to exclude
    * @return                        partition of list :
    *                                   1. measures included in percent
    *                                   2. measures excluded from percent
    */
  def controlWithPercent(
                          measures: Seq[ObdeTiaMeasure], station: StationCode, dtName: String,
                          excludedJobExecutions: Seq[Long])(
                          implicit jobExecutionId: Long, filters: ObdeTiaFilter): (Seq[ObdeTiaMeasure], Seq[ObdeTiaMeasure]) = {

    // A transaction is opened just to supply the implicit Connection that the two read queries
    // need.
    val (min, max) = database.withTransaction(implicit c => {
      getMinMaxPercent(measures.head.stationId, measures.head.dataType, filters.dataType, excludedJobExecutions)
    })

    // Only the minimum is checked, and max.get below relies on both values being present together.
    if(min.isEmpty)
      throw new Exception("No measures found to calculate percent")

    measures.partition(m => {
      // Worked case: with min 10, max 30 and percent 50, the gap is 20 and the middle is 20. The
      // half-width is 50/100 × 20 / 2 = 5, so the accepted band is 15 to 25. Percent 100 accepts
      // the full range from min to max.
      val gap = max.get - min.get
      val middle = min.get + gap / 2
      // A missing percent throws while the first measure is being tested, so no partition is
      // produced.
      val gapWithPercent = filters.percent.getOrElse(throw new Exception("Percent is not defined")) / 100.0 * gap / 2
      val maxBound = middle + gapWithPercent
      val minBound = middle - gapWithPercent

      m.value.get >= minBound && m.value.get <= maxBound
    })
  }

  /**
    * Control with threshold a list of measures from a station and a dataType
    * @param measures                list of measures (value, date) to control
    * @param station                 station
    * @return                        partition of list :
    *                                   1. measures included in thresholds
    *                                   2. measures excluded from thresholds
    */
  def controlWithThreshold(
                            measures: Seq[ObdeTiaMeasure],
                            station: StationCode)(
                            implicit jobExecutionId: Long,
                            filters: ObdeTiaFilter): (Seq[ObdeTiaMeasure], Seq[ObdeTiaMeasure]) = {

    // A threshold's dataType string is parsed to Int, and a missing one becomes 0. A non-numeric
    // value throws NumberFormatException. Only thresholds matching the first measure's type are
    // kept.
    val thresholds = filters.thresholds.getOrElse(Seq()).filter(x => x.dataType.getOrElse("0").toInt == measures.head.dataType)
    // With no matching thresholds, a warning is logged but processing continues, and every measure
    // ends up accepted.
    if(thresholds.isEmpty)
      JobLogUtil.log(jobExecutionId, JobState.WARNING,  s"No thresholds found for dataType ${measures.head.dataType}", station.code)

    // Thresholds flagged "1" as overrun act as upper limits; all others, including unflagged ones,
    // act as lower limits.
    val (thMax, thMin) = thresholds.partition(x => x.isOverrunThreshold.contains("1"))

    measures.partition{m =>
      // A measure is rejected only if it is strictly above some upper limit or strictly below some
      // lower limit. With an upper limit of 50, a value of 50 is kept and 50.1 is rejected.
      !thMax.exists(th => m.value.get > th.value.get) && !thMin.exists(th => m.value.get < th.value.get)
    }
  }
}
