/*
 * Writes installation analysis measures into the INST_ANALYSES table over a connection supplied by
 * the caller. importMeasures checks for a job abort, groups the measures by data type, and sends
 * each group through importMeasuresByType. That method may purge rows, applies the import mode
 * filter, then inserts row by row through insertOnDataTable. Every method uses the implicit
 * Connection, so the caller owns the transaction. Inserts use savepoints, which JDBC refuses in
 * auto-commit mode.
 */
package quavoTro.anorms

import java.sql.{Connection, Savepoint}
import javax.inject.{Inject, Singleton}

import anorm.SqlParser._
import anorm._
import constant.ImportMode
import fr.aquasys.daeau.job.model.InstallationData
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import quavoTro.model.ImportOptions
import org.joda.time.DateTime
import play.api.db.Database

import scala.util.{Failure, Success, Try}

@Singleton
class AnormInstallationAnalyseDao @Inject()(implicit database: Database,
                                            LogUtil: LogUtil,
                                            JobLogUtil: JobLogUtil){

  def importMeasures(stationId: Int,
                     user: String,
                     jobExecutionId: Long,
                     measures: Seq[InstallationData],
                     options: Option[ImportOptions] = None)(implicit c: Connection): Int = {
    // The abort check runs once, before any group is written, not between groups.
    JobLogUtil.checkExecutionAbort(jobExecutionId)
    val grouped = measures.groupBy(m => m.dataType)
    // Returns the total inserted across all types: for example, 3 temperature and 2 pH measures
    // with one duplicate give 4.
    grouped.keys.toSeq.map( dataType => importMeasuresByType(stationId, user, jobExecutionId, grouped(dataType), options) ).sum
  }

  def importMeasuresByType(stationId: Int,
                           user: String,
                           jobExecutionId: Long,
                           measures: Seq[InstallationData],
                           options: Option[ImportOptions] = None)(implicit c: Connection): Int = {

    if(options.isDefined
      && options.get.purgeTable.isDefined && options.get.purgeTable.get && measures.nonEmpty) {
      // Taking the data type from the head is sound here because importMeasures passes groups that
      // hold a single type.
      purgeTables(stationId, measures.head.dataType.toString)
    }

    // With no import mode, every measure goes on to insertion unfiltered.
    val filteredMeasures = if (options.isDefined && options.get.importMode.isDefined)
      getFilteredMeasures(measures, stationId, options.get.importMode.get)
    else
      measures

    // Only measures whose insert reports at least one row are counted, so skipped rows and
    // duplicates add nothing.
    val inserted = filteredMeasures.flatMap { measure =>
        val inserted = insertOnDataTable(stationId, user, jobExecutionId, measure)
        if(inserted >= 1) Some(measure) else None
    }
    inserted.size
  }

  def purgeTables(stationId: Int, dataType: String)(implicit c: Connection): Int = {
    SQL"""DELETE FROM INST_ANALYSES WHERE codeinstallation=$stationId AND codeparametre=$dataType"""
      .executeUpdate()
  }

  def deleteMeasures(stationId: Int, dataType: Int, start: DateTime, end: DateTime)(implicit c: Connection): Int = {
    SQL"""DELETE FROM INST_ANALYSES WHERE codeinstallation=$stationId AND codeparametre=${dataType.toString} and dateanalyse >= ${start.toDate} and dateanalyse <= ${end.toDate}"""
      .executeUpdate()
  }

  def insertOnDataTable(stationId: Int,
                        user: String,
                        jobExecutionId: Long,
                        measure: InstallationData)(implicit c: Connection): Int = {
    // Savepoint so that a duplicate-key failure can be rolled back alone
    val save: Savepoint = c.setSavepoint()
    // A row already stored for the same station, date and parameter makes this measure a no-op
    // that returns 0.
    val nbmesure : Int = SQL""" Select count(*)  from INST_ANALYSES where
                    codeinstallation=$stationId
                    and dateanalyse=${measure.date.toDate}
                     and codeparametre=${measure.dataType.toString}
                    """.as(scalar[Int].single)
    if (nbmesure ==0){
    val t =Try ( SQL"""INSERT INTO INST_ANALYSES (codeinstallation,dateanalyse,resultat,codeparametre,codeunite,job_execution_id)
                                VALUES (
                                 $stationId,
                                 ${measure.date.toDate},
                                 ${measure.value},
                                 ${measure.dataType},
                                 ${measure.unit},
                                 $jobExecutionId
                                )""".executeUpdate())
      t match {
        case Failure(err) =>
          // A duplicate is recognised by its French or English error text. Any other failure is
          // rethrown, leaving the savepoint unreleased.
          if (!err.getMessage.contains("clé dupliquée rompt la contrainte unique")
            && !err.getMessage.contains("duplicate key value violates unique constraint")) {
            throw err
          }else {
            // Rolling back to the savepoint undoes only the failed insert, so the rest of the
            // transaction's work is kept.
            c.rollback(save)
            0
          }
        case Success(res) =>
          c.releaseSavepoint(save)
          res
      }}
    else {
      c.releaseSavepoint(save)
      0
    }
  }


  /**
   * Yields the latest stored analysis date for the parameter at this station.
   */
  def getLastDate(stationId: Int, dataType: Int)(implicit c: Connection): Option[DateTime] = SQL"""SELECT max(dateanalyse) FROM INST_ANALYSES WHERE codeparametre = ${dataType.toString} and codeinstallation=$stationId""".as(scalar[DateTime].singleOpt)

  def getFilteredMeasures(measures: Seq[InstallationData], stationId: Int, importMode: String)(implicit c: Connection): Seq[InstallationData] = {
    if (measures.nonEmpty) {
      importMode match {
        case ImportMode.NOTHING => Seq.empty
        // Keeps only measures strictly after the last stored date: with a last date of 10 January,
        // measures dated 9, 10 and 11 January leave only the 11th. With no stored date, all
        // measures are kept.
        case ImportMode.ADD_LAST_DATA => getLastDate(stationId, measures.head.dataType)
          .map(lastDate => measures
            .filter(measure => measure.date.getMillis > lastDate.getMillis)
          ).getOrElse(measures)
        case ImportMode.REPLACE_HISTO =>
          // All stored history for the parameter is deleted, then every incoming measure is
          // inserted.
          purgeTables(stationId, measures.head.dataType.toString)
          measures
        case ImportMode.ADD_NEW_DATA => measures
        case ImportMode.REPLACE_DATA =>
          // The span to replace runs from the earliest to the latest incoming date, inclusive:
          // measures from 1 to 5 March delete stored rows in that range before reinsertion.
          val startMeasure = measures.minBy(m => m.date.getMillis)
          val endMeasure = measures.maxBy(m => m.date.getMillis)
          deleteMeasures(stationId, measures.head.dataType, startMeasure.date, endMeasure.date)
          measures
        // Unrecognised modes let every measure through.
        case _ => measures
      }
    } else {
      measures
    }
  }
}
