/*
 * Registers method codes in the referential. Each distinct code is looked up through the DAO: if
 * found, it is updated with the current time, state "1" and, in the logged variants, the job id;
 * if not, it is created with a bracketed default name. Each entry point runs its whole batch on
 * one database connection and catches failures per code, so one bad code does not stop the rest.
 * The first two variants tally inserts, updates and errors in a fold and write nonzero insert and
 * error totals to the job log.
 */
package util.qualito

import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.referentials.methode.itf.MethodDao
import fr.aquasys.daeau.referentials.methode.model.MethodInput
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import org.joda.time.DateTime
import play.api.db.Database
import util.ErrorUtil

import scala.util.{Failure, Success, Try}

object MethodUtil {

  /**
   * Integer codes are turned into strings, and the name for new rows is the code in brackets, e.g.
   * 12 gives "[12]".
   */
  def handleMethods(listmethodsId: Seq[Int])(implicit LogUtil: LogUtil, JobLogUtil: JobLogUtil, methodDao: MethodDao, db: Database, jobExecId: Long): Unit = {
    db.withConnection { implicit c =>
      // counters: (inserted, updated, in error)
      val results = listmethodsId.distinct.foldLeft((0, 0, 0))((acc, p) => {

        val code: String = p.toString.replace(".0", "")
        val namemethod: String = "[" + code + "]"
        // One timestamp per code fills both date fields on a new row but only the update date on
        // an existing one.
        val now = Some(DateTime.now())

        methodDao.get(code) match {
          case Some(method) =>
            // An existing row keeps its stored name; only the update date, state and job id
            // change.
            Try(methodDao.updateWithConnection(method.copy(updated = now, state = Some("1"), jobId = Some(jobExecId)))) match {
              case Failure(exception) =>
                // The failure is reported and counted in the third slot, and the fold carries on
                // to the next code.
                ErrorUtil.error("Error updating method " + code, Some(exception), code, LogUtil)
                (acc._1, acc._2, acc._3 + 1)
              case Success(_) =>
                (acc._1, acc._2 + 1, acc._3)
            }
          case None =>
            val method = MethodInput(code, Some(namemethod), None, now, now, state = Some("1"), jobId = Some(jobExecId))

            Try(methodDao.createWC(method)) match {
              case Failure(exception) =>
                ErrorUtil.error("Error inserting method " + code, Some(exception), code, LogUtil)
                (acc._1, acc._2, acc._3 + 1)
              case Success(_) =>
                (acc._1 + 1, acc._2, acc._3)
            }
        }
      })

      // Each line is written only when its count is above zero, and the update tally is never
      // logged.
      if (results._1 > 0) JobLogUtil.log(jobExecId, JobState.INFO, results._1 + " method inserted  ", "")
      if (results._3 > 0) JobLogUtil.log(jobExecId, JobState.ERROR, results._3 + " method in error (insert or update)  ", "")
    }
  }

  def handleMethodsTupple(listmethodsId: Seq[(String, Option[String])])(implicit LogUtil: LogUtil, JobLogUtil: JobLogUtil, methodDao: MethodDao, db: Database, jobExecId: Long): Unit = {
    // Duplicates are dropped on whole pairs, so one code with two names is processed twice; the
    // second pass finds the row just created and updates it.
    db.withConnection { implicit c =>
      // counters: (inserted, updated, in error)
      val results = listmethodsId.distinct.foldLeft((0, 0, 0))((acc, p) => {

        // The ".0" removal turns "12.0" into "12".
        val code: String = p._1.replace(".0", "")
        // A supplied name is used when creating; otherwise the code in brackets.
        val namemethod: String = p._2.getOrElse("[" + code + "]")
        val now = Some(DateTime.now())

        methodDao.get(code) match {
          case Some(method) =>
            Try(methodDao.updateWithConnection(method.copy(updated = now, state = Some("1"), jobId = Some(jobExecId)))) match {
              case Failure(exception) =>
                ErrorUtil.error("Error updating method " + code, Some(exception), code, LogUtil)
                (acc._1, acc._2, acc._3 + 1)
              case Success(_) =>
                (acc._1, acc._2 + 1, acc._3)
            }
          case None =>
            val method = MethodInput(code, Some(namemethod), None, now, now, state = Some("1"), jobId = Some(jobExecId))

            Try(methodDao.createWC(method)) match {
              case Failure(exception) =>
                ErrorUtil.error("Error inserting method " + code, Some(exception), code, LogUtil)
                (acc._1, acc._2, acc._3 + 1)
              case Success(_) =>
                (acc._1 + 1, acc._2, acc._3)
            }
        }
      })

      if (results._1 > 0) JobLogUtil.log(jobExecId, JobState.INFO, results._1 + " method inserted  ", "")
      if (results._3 > 0) JobLogUtil.log(jobExecId, JobState.ERROR, results._3 + " method in error (insert or update)  ", "")
    }
  }

  /**
   * Neither the job id nor any log entry is written, and the outcome of each Try is discarded.
   */
  def handleMethodNoLog( listmethodsId: Seq[Int])(implicit methodDao: MethodDao, db: Database): Unit = {
    db.withConnection { implicit c =>
      listmethodsId.distinct.foreach(p => {

        // Unlike the other variants, the code string gets no ".0" removal.
        val code: String = p.toString
        val namemethod: String = "[" + code + "]"
        val now = Some(DateTime.now())

        methodDao.get(code) match {
          case Some(method) =>
            Try(methodDao.updateWithConnection(method.copy(updated = now, state = Some("1"))))
          case None =>
            val method = MethodInput(code, Some(namemethod), None, now, now, state = Some("1"))
            Try(methodDao.createWC(method))
        }
      })
    }
  }
}
