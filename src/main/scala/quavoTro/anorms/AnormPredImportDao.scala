/*
 * Writes prediction measures for one station into a table chosen by station type, all inside one
 * database transaction. importMeasures first resolves the table. It then lets the import mode drop
 * measures or delete stored rows, and finally inserts what remains in groups, skipping any group
 * whose simulation date already has rows. Rows are written one at a time, and the returned count
 * is the sum of their update counts. Because every step shares one connection and transaction, an
 * exception in any insert also rolls back the deletes done by the replace modes.
 */
package quavoTro.anorms

import javax.inject.Inject

import anorm.{SqlParser, SqlStringInterpolation}
import constant.ImportMode
import fr.aquasys.daeau.iaeau.model.PredMeasure
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.DateUtil._
import fr.aquasys.utils.StationTypeUtil.{IXTEDOR, PIEZOMETRY, PLUVIOMETRY, StationType}
import quavoTro.itf.PredImportDao
import org.joda.time.{DateTime, Days}
import play.api.db.Database

class AnormPredImportDao@Inject()(implicit database: Database, LogUtil: LogUtil) extends PredImportDao {

  /**
   * Returns the number of inserted rows. An empty sequence inserts nothing, but the table is still
   * resolved, so an unhandled station type throws even then.
   */
  override def importMeasures(idStation: Int, source: String, stationType: String, importMode: String, measures: Seq[PredMeasure]): Int = {
    database.withTransaction { implicit c =>
      val table = getSpecific(stationType)
      val filtered: Seq[PredMeasure] = if(measures.nonEmpty) {
        importMode match {
          case ImportMode.NOTHING =>
            Seq()
          case ImportMode.ADD_LAST_DATA => {
            // Only the first measure's typeId scopes this query, so every measure in the call is
            // compared with that type's latest stored simulation date, after setMaxDay adjusts it.
            val values = SQL"select max(datesimulation) from #${table} where codestation=${idStation} and sourcemesure = ${source} and typeid = ${measures.head.typeId}"
              .as(SqlParser.scalar[DateTime].singleOpt).map(setMaxDay)
            // Only strictly later simulation dates pass. With no stored row for this station,
            // source and type, every measure is kept.
            if (values.isDefined) {
              measures.filter(_.simulationDate.getMillis > values.get.getMillis)
            } else measures
          }
          case ImportMode.REPLACE_HISTO =>
            // Removes the whole stored history for this station, source and the first measure's
            // type before all measures are inserted again.
            SQL"delete from #${table} where codestation=${idStation} and sourcemesure = ${source} and typeid = ${measures.head.typeId}"
              .executeUpdate()
            measures
          case ImportMode.ADD_NEW_DATA =>
            measures
          case ImportMode.REPLACE_DATA =>
            // The window runs from the start of the earliest simulation day to setMaxDay of the
            // latest one, so existing rows on any day the batch touches are removed. Both bounds
            // are spliced into the SQL as text rather than bound as parameters.
            val start = getPostgreDate(measures.minBy(_.simulationDate.withTimeAtStartOfDay().getMillis).simulationDate.withTimeAtStartOfDay())
            val end = getPostgreDate(setMaxDay(measures.maxBy(measure => setMaxDay(measure.simulationDate).getMillis).simulationDate))
            SQL"delete from #${table} where codestation=${idStation} and sourcemesure = ${source} and datesimulation >= #$start and datesimulation <= #$end and typeid = ${measures.head.typeId}"
              .executeUpdate()
            measures
          // Any other mode value keeps every measure, the same as ADD_NEW_DATA.
          case _ => measures
        }
      } else measures

      // Without a horizon mode, measures are grouped by simulation day and the horizon is computed in days
      if(filtered.nonEmpty && filtered.head.horizonMode == "") {
        // The largest horizon in the batch is written to the horizon column of every row inserted
        // in this branch.
        val maxOfMax = filtered.maxBy(_.horizon).horizon
        filtered.groupBy(_.simulationDate.toString("dd/MM/YYYY")).values.map( sameDayMeasures => {
          val start = getPostgreDate(sameDayMeasures.head.simulationDate.withTimeAtStartOfDay())
          val end = getPostgreDate(setMaxDay(sameDayMeasures.head.simulationDate))
          // A day is skipped when any row for this station and source already exists on it,
          // whatever its type.
          val exists = SQL"select true from #${table} where codestation=${idStation} and sourcemesure = ${source} and datesimulation >= #$start and datesimulation <= #$end limit 1"
            .as(SqlParser.scalar[Boolean].singleOpt).contains(true)
          if(!exists) sameDayMeasures.map(measure => {

            // Counts whole days between the simulation date and the measure date, e.g. simulated
            // on day D and measured on D+3 gives 3. This value goes into horizonmesure.
            val horizon = Days.daysBetween(measure.simulationDate.toLocalDate, measure.date.toLocalDate).getDays
            SQL"""INSERT INTO #$table (codestation,typeid, datesimulation, datemesure, valeurmesure, sourcemesure, idmodele, incertitudemin, incertitudemax, jobexecutionid, datecreation, datemaj, loginmaj, gap, nomserie, horizon, modehorizon, horizonmesure)
                                 values (
                                    ${idStation},
                                    ${measure.typeId},
                                    ${measure.simulationDate.toDate},
                                    ${measure.date.toDate},
                                    ${measure.value},
                                    ${measure.source},
                                    ${measure.idModel},
                                    ${measure.doubtMin},
                                    ${measure.doubtMax},
                                    ${measure.jobExecutionId},
                                    ${new DateTime().toDate},
                                    ${new DateTime().toDate},
                                    ${measure.updateLogin},
                                    ${measure.gap},
                                    ${measure.serieName},
                                    ${maxOfMax},
                                    'days',
                                    $horizon
                                 )
                               """
              .executeUpdate()
          }).sum
          else 0
        }).sum
      } else {
        // Grouping down to the second puts measures together only when their simulation timestamps
        // match exactly, which is also the value the existence check compares.
        filtered.groupBy(_.simulationDate.toString("dd/MM/YYYY HH:mm:ss")).values.toList.map( groupedMeasures => {
          // The check uses the group head's type and source, so one stored row with that timestamp
          // blocks the whole group.
          val exists = SQL"select count(*) from #${table} where codestation = ${idStation} and typeid = ${groupedMeasures.head.typeId} and sourcemesure = ${groupedMeasures.head.source} and datesimulation = ${groupedMeasures.head.simulationDate.toDate}"
            .as(SqlParser.scalar[Int].single) > 0
          if(!exists) groupedMeasures.map(measure => {
            SQL"""INSERT INTO #$table (codestation,typeid, datesimulation, datemesure, valeurmesure, sourcemesure, idmodele, incertitudemin, incertitudemax, jobexecutionid, datecreation, datemaj, loginmaj, gap, nomserie, horizon, modehorizon, horizonmesure)
                         values (
                            ${idStation},
                            ${measure.typeId},
                            ${measure.simulationDate.toDate},
                            ${measure.date.toDate},
                            ${measure.value},
                            ${measure.source},
                            ${measure.idModel},
                            ${measure.doubtMin},
                            ${measure.doubtMax},
                            ${measure.jobExecutionId},
                            ${new DateTime().toDate},
                            ${new DateTime().toDate},
                            ${measure.updateLogin},
                            ${measure.gap},
                            ${measure.serieName},
                            ${measure.sourceHorizon},
                            ${measure.horizonMode},
                            ${measure.horizon}
                         )
                       """
              .executeUpdate()
          }).sum
          else 0
        }).sum
      }
    }
  }

  /**
   * Maps a station type to its prediction table. Any other type throws, which aborts the
   * transaction before any delete or insert runs.
   */
  private def getSpecific(stationType: String): String = StationType(stationType) match {
    case PIEZOMETRY => "chroniques_pred"
    case PLUVIOMETRY => "chroniques_pred_pluvio"
    case IXTEDOR => "chroniques_pred_hydro"
    case _ => throw new Exception(s"Unhandled stationType : $stationType")
  }
}
