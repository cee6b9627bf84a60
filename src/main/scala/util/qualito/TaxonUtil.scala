/*
 * Inserts or refreshes taxon rows from (code, name, latin name) tuples through the implicit
 * TaxonDao, all within one database connection. Each distinct tuple with a non-empty code has ".0"
 * removed from its code. A known code only has its modified time and version refreshed, while an
 * unknown one gets a new Taxon. handleTaxons counts the outcomes and writes job log lines;
 * handleParametersNoLog does the same writes but drops every result.
 */
package util.qualito

import org.joda.time.DateTime
import play.api.db.Database
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.referentials.taxon.itf.TaxonDao
import fr.aquasys.daeau.referentials.taxon.model.Taxon
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import util.ErrorUtil._

import scala.util.{Failure, Success, Try}

object TaxonUtil {

  /**
   * distinct compares whole tuples, so one code with two different names is processed twice, and
   * the second pass takes the update branch.
   */
  def handleTaxons(ListTaxons : Seq[(String, Option[String], Option[String])])
                  (implicit LogUtil: LogUtil, JobLogUtil: JobLogUtil, taxonDao : TaxonDao, db: Database, jobExecutionId: Long): Unit = {
    db.withConnection(implicit c => {

      // accumulator: (inserted, updated, in error)
      val results = ListTaxons.distinct.filter(t => t._1.nonEmpty).foldLeft((0,0,0))((t, p) => {

        // Every ".0" in the code is removed, not only a trailing one: "12.0" becomes "12" and
        // "10.05" becomes "105".
        val vCode = p._1.replace(".0", "")
        val vName = p._2
        val vLatinName = p._3
        val now = Some(DateTime.now)

        taxonDao.get(vCode) match {
          // The incoming name and latin name are not applied here; only modified and version
          // change.
          case Some(taxon) =>
            Try(taxonDao.update(
              taxon.copy(
                modified = now,
                version = Some("1")
              ))
            ) match {
              // A failure is logged and counted in the third slot, and the fold goes on with the
              // next tuple.
              case Failure(exception) =>
                error("Error updating parameter " + vCode, Some(exception), vCode, LogUtil)
                (t._1, t._2, t._3 + 1)
              case Success(_) =>
                (t._1, t._2 + 1, t._3)
            }
          case None =>
            // The arguments are passed by position: code, latin name, now twice, name eighth and
            // version "1" eleventh.
            val taxon = Taxon(vCode, vLatinName, None, now, now, None, None, vName, None, None,
              Some("1"), None, None, None, None, None, None, None, None,
              None, None, None, None, None, None, None, None, None, None,
              None, None, None, None, None, None, None, None, None, None)
            Try(taxonDao.insert(taxon)) match {
              case Failure(exception) =>
                error("Error inserting parameter " + vCode, Some(exception), vCode, LogUtil)
                (t._1, t._2, t._3 + 1)
              case Success(_) =>
                (t._1 + 1, t._2, t._3)
            }
        }
      })

      // Only non-zero insert and error counts are logged, so (3,5,0) writes just "3 Taxon
      // inserted".
      if (results._1 > 0)
        JobLogUtil.log(jobExecutionId, JobState.INFO,  results._1 + " Taxon inserted : ", "")
      if (results._3 > 0)
        JobLogUtil.log(jobExecutionId, JobState.ERROR,  results._3 + " Taxon in error (insert or update) : ", "")

    })

  }

  def handleParametersNoLog(ListTaxons : Seq[(String, Option[String], Option[String])])
                  (implicit taxonDao : TaxonDao, db: Database): Unit = {
    db.withConnection(implicit c => {

      ListTaxons.distinct.filter(t => t._1.nonEmpty).foreach(p => {

        val vCode = p._1.replace(".0", "")
        val vName = p._2
        val vLatinName = p._3
        val now = Some(DateTime.now)

        taxonDao.get(vCode) match {
          case Some(taxon) =>
            Try(taxonDao.update(
              taxon.copy(
                modified = now,
                version = Some("1")
              ))
            )
          case None =>
            val taxon = Taxon(vCode, vLatinName, None, now, now, None, None, vName, None, None,
              Some("1"), None, None, None, None, None, None, None, None,
              None, None, None, None, None, None, None, None, None, None,
              None, None, None, None, None, None, None, None, None, None)
            // The Try result is dropped, so a failed insert or update is silent and the loop
            // continues.
            Try(taxonDao.insert(taxon))
        }
      })
    })

  }
}
