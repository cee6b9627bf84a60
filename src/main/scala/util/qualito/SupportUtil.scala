/*
 * Makes sure every given support code exists in the support referential, updating rows that
 * already exist and creating missing ones. All three methods share the same per-code steps on a
 * single connection: look the code up through the DAO, then update the found row's update date and
 * type code "1", or insert a new row named "[code]". The first two count inserts, updates and
 * failures and write the insert and failure counts to the job log. The last one keeps no counts
 * and ignores failures.
 */
package util.qualito

import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.referentials.support.domain.SupportInput
import fr.aquasys.daeau.referentials.support.itf.SupportDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import org.joda.time.DateTime
import play.api.db.Database

import scala.util.{Failure, Success, Try}

object SupportUtil {
  def handleSupports(listMethodesId: Seq[Int])
                    (implicit LogUtil: LogUtil,
                      JobLogUtil: JobLogUtil,
                     supportDao : SupportDao,
                     db: Database, jobExecId: Long) : Unit = db.withConnection { implicit c =>
    // The accumulator is (inserted, updated, failed). Because each DAO call is wrapped in Try, one
    // failing code adds to the failure count and the remaining codes are still processed.
    val results = listMethodesId.distinct.foldLeft((0, 0, 0)) { (acc, p) =>
      // For example, 42 becomes code "42" and default name "[42]".
      val code = p.toString.replace(".0","")
      val nameSupport = s"[$code]"
      val now = Some(DateTime.now)

      // An existing support keeps its other fields and is stamped with this job execution as its
      // last updater.
      supportDao.get(code) match {
        case Some(support) => Try(
          supportDao.updateWithConnection(support.copy(dateMaj = now, sandreCdTypeSupport = Some("1"), codeExecMaj = Some(jobExecId))
          )(c)
          ) match {
          case Failure(exception) =>
            util.ErrorUtil.error("Error updating Support " + code, Some(exception), code, LogUtil)
            (acc._1, acc._2, acc._3 + 1)
          case Success(value) => (acc._1, acc._2 + 1, acc._3)
        }
        case None =>
          // A new support gets the same timestamp for both of its dates and records this job
          // execution.
          val support = new SupportInput(code, Some(nameSupport), None, now, now, None, None, None, Some("1"), Some(jobExecId))
          Try(supportDao.createWC(support)) match {
            case Failure(exception) =>
              util.ErrorUtil.error("Error inserting Support " + code, Some(exception), code, LogUtil)
              (acc._1, acc._2, acc._3 + 1)
            case Success(value) => (acc._1 + 1, acc._2, acc._3)
          }
      }
    }

    // Each message is written only when its count is above zero, so a run with no inserts and no
    // failures adds nothing to the job log.
    if (results._1 > 0)
      JobLogUtil.log(jobExecId, JobState.INFO, s"${results._1} Support inserted  ", "")
    if (results._3 > 0)
      JobLogUtil.log(jobExecId, JobState.ERROR, s"${results._3} Support in error (insert or update)  ", "")
  }

  def handleSupportsTupple(listMethodesId: Seq[(String, Option[String])])
                    (implicit LogUtil: LogUtil,
                     JobLogUtil: JobLogUtil,
                     supportDao : SupportDao,
                     db: Database, jobExecId: Long) : Unit = db.withConnection { implicit c =>
    // distinct compares whole pairs, so the same code listed with two different names is handled
    // twice.
    val results = listMethodesId.distinct.foldLeft((0, 0, 0)) { (acc, p) =>
      // For example, ("12.0", None) gives code "12" and name "[12]", while ("12", Some("Eau"))
      // keeps the name "Eau".
      val code = p._1.replace(".0","")
      val nameSupport = p._2.getOrElse(s"[$code]")
      val now = Some(DateTime.now)

      supportDao.get(code) match {
        case Some(support) => Try(
          supportDao.updateWithConnection(support.copy(dateMaj = now, sandreCdTypeSupport = Some("1"), codeExecMaj = Some(jobExecId))
          )(c)
        ) match {
          case Failure(exception) =>
            util.ErrorUtil.error("Error updating Support " + code, Some(exception), code, LogUtil)
            (acc._1, acc._2, acc._3 + 1)
          case Success(value) => (acc._1, acc._2 + 1, acc._3)
        }
        case None =>
          val support = new SupportInput(code, Some(nameSupport), None, now, now, None, None, None, Some("1"), Some(jobExecId))
          Try(supportDao.createWC(support)) match {
            case Failure(exception) =>
              util.ErrorUtil.error("Error inserting Support " + code, Some(exception), code, LogUtil)
              (acc._1, acc._2, acc._3 + 1)
            case Success(value) => (acc._1 + 1, acc._2, acc._3)
          }
      }
    }

    if (results._1 > 0)
      JobLogUtil.log(jobExecId, JobState.INFO, s"${results._1} Support inserted  ", "")
    if (results._3 > 0)
      JobLogUtil.log(jobExecId, JobState.ERROR, s"${results._3} Support in error (insert or update)  ", "")
  }

  /**
   * Unlike the other two methods, this one keeps the integer's text as it is, leaves the executing
   * job unset, and discards each Try, so failures are neither counted nor reported.
   */
  def handleSupportsNoLog(listMethodesId: Seq[Int])
                    (implicit supportDao : SupportDao,
                     db: Database) : Unit = db.withConnection { implicit c =>
    listMethodesId.distinct.foreach { p =>
      val code = p.toString
      val nameSupport = s"[$code]"
      val now = Some(DateTime.now)

      supportDao.get(code) match {
        case Some(support) => Try(
          supportDao.updateWithConnection(support.copy(dateMaj = now, sandreCdTypeSupport = Some("1"))
          )(c)
        )
        case None =>
          val support = new SupportInput(code, Some(nameSupport), None, now, now, None, None, None, Some("1"))
          Try(supportDao.createWC(support))
      }
    }
  }
}
