/*
 * Registers fraction codes in the fraction referential, running all lookups and writes on one
 * database connection. Each method drops duplicate inputs and looks each code up through the DAO.
 * An existing fraction gets a new update date, version marker and, in the logging variants, the
 * job execution id; a missing one is created with a generated or supplied name. The two logging
 * variants fold outcomes into (inserted, updated, in error) counts and report each failure. The
 * NoLog variant discards every result.
 */
package util.qualito

import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.referentials.fraction.itf.FractionDao
import fr.aquasys.daeau.referentials.fraction.model._
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import org.joda.time.DateTime
import play.api.db.Database
import util.ErrorUtil

import scala.util.{Failure, Success, Try}

object FractionUtil {
  /**
   * Create or update fraction from code list.
   *
   * @param listFractionsId            List of fraction code
   * @param LogUtil            LogUtil
   * @param JobLogUtil         JobLogUtil
   * @param fractionDao        fractionDao
   * @param db                 database
   */
  def handleFractions(listFractionsId: Seq[Int])
                     (implicit LogUtil: LogUtil, JobLogUtil: JobLogUtil,
                      fractionDao: FractionDao, db: Database, jobExecId: Long): Unit = {
    db.withConnection { implicit c =>
      // (inserted, updated, in error)
      val results = listFractionsId.distinct.foldLeft(0, 0, 0) {
        // acc is the running (inserted, updated, in error) triple and p one distinct integer code,
        // so a failure on one code never stops the others.
        case (acc, p) =>
          // The code is the integer's decimal text, and the generated name wraps it in brackets,
          // e.g. 12 gives "12" and "[12]".
          val code = p.toString.replace(".0", "")
          val nameFraction = s"[$code]"
          val now = Some(DateTime.now())
          fractionDao.get(code) match {
            // An existing fraction keeps its stored name; only updateDate, endVersion and
            // lastJobExecution are replaced.
            case Some(fraction) =>
              Try(fractionDao.updateWithConnection(fraction
                .copy(updateDate = now, endVersion = Some("1"), lastJobExecution = Some(jobExecId)))) match {
                case Failure(exception) =>
                  // The exception goes to ErrorUtil with the code, and only the error slot of the
                  // triple grows.
                  ErrorUtil.error(s"Error updating fraction $code", Some(exception), code, LogUtil)
                  (acc._1    , acc._2    , acc._3 + 1)
                case Success(_) => (acc._1, acc._2 + 1, acc._3)
              }
            case None =>
              // A new fraction gets the same timestamp as both its creation and update date.
              val fraction = FractionInput(code, Some(nameFraction), None, now, now,
                endVersion = Some("1"), lastJobExecution = Some(jobExecId))
              Try(fractionDao.createWC(fraction)) match {
                case Failure(exception) =>
                  ErrorUtil.error(s"Error inserting fraction $code", Some(exception), code, LogUtil)
                  (acc._1, acc._2    , acc._3 + 1)
                case Success(_) => (acc._1 + 1, acc._2         , acc._3    )
              }
          }
      }
      // Only the inserted and error counts reach the job log; the updated count is tallied but
      // never written.
      if (results._1 > 0)
        JobLogUtil.log(jobExecId, JobState.INFO, s"${results._1} fraction inserted  ", "")
      if (results._3 > 0)
        JobLogUtil.log(jobExecId, JobState.ERROR, s"${results._3} fraction in error (insert or update)  ", "")
    }
  }

  /**
   * Create or update fraction from code list with the fraction name.
   *
   * @param listMethodesId            List of fraction code with their name
   * @param LogUtil            LogUtil
   * @param JobLogUtil         JobLogUtil
   * @param fractionDao        fractionDao
   * @param db                 database
   */
  def handleFractionsTupple(listMethodesId: Seq[(String, Option[String])])
                           (implicit LogUtil: LogUtil, JobLogUtil: JobLogUtil,
                            fractionDao: FractionDao, db: Database, jobExecId: Long): Unit = {
    db.withConnection { implicit c =>
      // (inserted, updated, in error)
      val results = listMethodesId.distinct.foldLeft(0, 0, 0) {
        // distinct compares whole (code, name) pairs, so one code paired with two different names
        // is handled twice.
        case (acc, p) =>
          // Removes ".0" from the code text, e.g. "12.0" becomes "12", so codes that arrive as
          // decimal strings match the integer form.
          val code = p._1.replace(".0", "")
          // A supplied name is used as given, otherwise "[code]" is generated. Either way it only
          // matters on creation, since updates keep the stored name.
          val nameFraction = p._2 match {
            case Some(name) => name
            case None => s"[$code]"
          }
          val now = Some(DateTime.now())
          fractionDao.get(code) match {
            case Some(fraction) =>
              Try(fractionDao.updateWithConnection(fraction
                .copy(updateDate = now, endVersion = Some("1"), lastJobExecution = Some(jobExecId)))) match {
                case Failure(exception) =>
                  ErrorUtil.error(s"Error updating fraction $code", Some(exception), code, LogUtil)
                  (acc._1    , acc._2    , acc._3 + 1)
                case Success(_) => (acc._1, acc._2 + 1, acc._3)
              }
            case None =>
              val fraction = FractionInput(code, Some(nameFraction), None, now, now,
                endVersion = Some("1"), lastJobExecution = Some(jobExecId))
              Try(fractionDao.createWC(fraction)) match {
                case Failure(exception) =>
                  ErrorUtil.error(s"Error inserting fraction $code", Some(exception), code, LogUtil)
                  (acc._1, acc._2    , acc._3 + 1)
                case Success(_) => (acc._1 + 1, acc._2         , acc._3    )
              }
          }
      }
      if (results._1 > 0)
        JobLogUtil.log(jobExecId, JobState.INFO, s"${results._1} fraction inserted  ", "")
      if (results._3 > 0)
        JobLogUtil.log(jobExecId, JobState.ERROR, s"${results._3} fraction in error (insert or update)  ", "")
    }
  }

  /**
   * Create or update fraction from code list.
   *
   * @param listMethodesId            List of fraction code
   * @param fractionDao        fractionDao
   * @param db                 database
   */
  def handleFractionNoLog(listMethodesId: Seq[Int])
                         (implicit fractionDao: FractionDao, db: Database): Unit = {
    db.withConnection { implicit c =>
      // No job execution id is available here, so neither updates nor creations set
      // lastJobExecution.
      listMethodesId.distinct.foreach { p =>
        val code = p.toString
        val nameFraction = s"[$code]"
        val now = Some(DateTime.now())

        fractionDao.get(code) match {
          case Some(fraction) =>
            // The Try result is dropped, so a failed update is neither logged nor counted and
            // processing continues with the next code.
            Try(fractionDao.updateWithConnection(fraction.copy(updateDate = now, endVersion = Some("1"))))
          case None =>
            val fraction = FractionInput(code, Some(nameFraction), None, now, now,
              endVersion = Some("1"))
            // A failed creation is likewise swallowed by the discarded Try.
            Try(fractionDao.createWC(fraction))
        }
      }
    }
  }
}
