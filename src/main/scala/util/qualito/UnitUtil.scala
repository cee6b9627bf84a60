/*
 * Upserts units from pairs of a code and an optional value: each distinct pair with a non-empty
 * code is looked up by code, an existing unit is refreshed and a missing one is created. Each
 * method runs all its work on one database connection and wraps each write in Try, so a failed
 * unit does not stop the rest.
 */
package util.qualito

import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.referentials.unit.itf.UnitDao
import fr.aquasys.daeau.referentials.unit.model.UnitInput
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import org.joda.time.DateTime
import play.api.db.Database
import util.ErrorUtil

import scala.util.{Failure, Success, Try}

object UnitUtil {

  /**
   * Folds the pairs into a count of inserted, updated and failed units, tagging each written unit
   * with jobExecutionId, then writes job log lines from those counts.
   */
  def handleUnits(units : Seq[(String, Option[String])])(implicit LogUtil : LogUtil, JobLogUtil: JobLogUtil,
                  unitDao : UnitDao, db : Database, jobExecutionId : Long) = db.withConnection { implicit c =>

    // accumulator: (inserted, updated, in error)
    val results = units.distinct.filter(!_._1.isEmpty).foldLeft(0,0,0){ (acc, p) =>

      // Removes every ".0" in the code, so "12.0" becomes "12" both for the lookup and for the
      // stored code.
      val code = p._1.replace(".0", "")
      val name = s"[$code]"
      val now = Some(DateTime.now())

      unitDao.getUnitWC(code) match {
        case Some(unit) =>
          Try(unitDao.updateWC(unit.copy(updateDate = now, validity = Some("1"), jobExecutionId = Some(jobExecutionId)))) match {
            case Failure(exception) =>
              ErrorUtil.error(s"Error updating unit $code", Some(exception), code, LogUtil)
              acc.copy(_3 = acc._3 + 1)
            case Success(_) =>
              acc.copy(_2 = acc._2 + 1)
          }
        case None =>
          // A new unit gets "[code]" as its name, the pair's second value, and the same timestamp
          // for both dates.
          val unit = UnitInput(code, Some(name), p._2, None, now, now, None, None, None, Some("1"), None, Some(jobExecutionId))
          Try(unitDao.createWC(unit)) match {
            case Failure(exception) =>
              ErrorUtil.error(s"Error inserting unit $code", Some(exception), code, LogUtil)
              acc.copy(_3 = acc._3 + 1)
            case Success(_) =>
              acc.copy(_1 = acc._1 + 1)
          }
      }
    }
    // Only the inserted and failed counts reach the job log, and only when non-zero; the updated
    // count is not logged.
    if(results._1 > 0)
      JobLogUtil.log(jobExecutionId, JobState.INFO, s"${results._1} units inserted : ", "")
    if(results._3 > 0)
      JobLogUtil.log(jobExecutionId, JobState.ERROR, s"${results._3} units in error (insert or update) : ", "")
  }

  def handleUnitsNoLog(units : Seq[(String, Option[String])])(implicit unitDao: UnitDao, db : Database) : Unit = db.withConnection {implicit c =>
    units.distinct.filter(!_._1.isEmpty).foreach(p => {
      val code = p._1.replace(".0", "")
      val name = s"[$code]"
      val now = Some(DateTime.now())
      unitDao.getUnitWC(code) match {
        // The Try result is discarded here, so a failed update or insert leaves no trace.
        case Some(unit) => Try(unitDao.updateWC(unit.copy(updateDate = now, validity = Some("1"))))
        case None =>
          val unit = UnitInput(code, Some(name), p._2, None, now, now, None, None, None, Some("1"), None, None)
          Try(unitDao.createWC(unit))
      }})
  }
}
