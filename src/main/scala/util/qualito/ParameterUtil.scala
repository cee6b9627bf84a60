/*
 * Marks known parameters and creates unknown ones from (code, optional name) pairs through
 * ParameterDao, with each call using one database connection. handleParameters matches each code
 * directly or through its SISE-Eaux code. It updates a matched parameter with a deletion time,
 * physical flag "1" and the job execution id, or inserts a new one. It counts the outcomes in a
 * fold and writes the insert and error totals to the job log. handleParametersNoLog only does the
 * direct match-or-insert and keeps no counts.
 */
package util.qualito

import fr.aquasys.daeau.job.model.JobState
import play.api.db.Database
import fr.aquasys.daeau.referentials.parameter.domain.ParameterInput
import fr.aquasys.daeau.referentials.parameter.itf.ParameterDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import org.joda.time.DateTime
import util.ErrorUtil

import scala.util.{Failure, Success, Try}

object ParameterUtil {

  def handleParameters(parameters: Seq[(String, Option[String])])(implicit LogUtil: LogUtil, JobLogUtil: JobLogUtil, parameterDao: ParameterDao, db: Database, jobExecutionId: Long) = db.withConnection { c =>
    // accumulator: (inserted, updated, errors)
    val results = parameters.distinct.filter(p => p._1.nonEmpty).foldLeft((0, 0, 0)) {case (acc, (codeRaw, nameOption)) =>
      // Removes every ".0" in the code, so a spreadsheet-style "1302.0" becomes "1302".
      val code = codeRaw.replace(".0", "")
      // When the name is missing, the code in brackets stands in for it, e.g. "[1302]".
      val name = nameOption.getOrElse(s"[$code]")
      val now = Some(DateTime.now())
      parameterDao.getWC(code, c) match {
        case Some(parameter) => Try(parameterDao.updateWC(parameter.copy(deletion = now, isPhysical = Some("1"), qualiteParamId = Some(jobExecutionId)), c)) match {
          // A successful update counts in the second slot; failures are logged through ErrorUtil
          // and counted in the third.
          case Success(_) => acc.copy(_2=acc._2+1)
          case Failure(exception) =>ErrorUtil.error(s"Error updating parameter $code", Some(exception), code, LogUtil); acc.copy(_3=acc._3+1)
        }
        // not found by code: look it up by its SISE-Eaux code
        case None => parameterDao.getCodeParametreBycodeSiseau(code) match {
          case Some(myCode) =>
            val parameter = parameterDao.getWC(myCode, c).get
            Try(parameterDao.updateWC(parameter.copy(deletion = now, isPhysical = Some("1"), qualiteParamId = Some(jobExecutionId)), c)) match {
              case Success(_) => acc.copy(_2=acc._2+1)
              case Failure(exception) =>ErrorUtil.error(s"Error updating parameter $code", Some(exception), code, LogUtil); acc.copy(_3=acc._3+1)
            }
          // unknown parameter: insert it
          case None =>  Try(code.toInt) match {
            // A non-numeric code cannot serve as a parameter code, so it gets the next numeric
            // code. The raw code is kept in one of the input's optional fields instead.
            case Failure(_) =>
              val now = Some(DateTime.now())
              //StringCode
              val codeMax = parameterDao.getMaxCodeParametre + 1
              val parameter = new ParameterInput(codeMax.toInt.toString, name, None, now, now, None, None, None, None, None, None, None, None, None,
                None, None, None, None, None, Some("1"), None, None, None, None, None, None, None, None, None, Some(code), None, None, Some(jobExecutionId), None)
              // create gets no connection argument, unlike updateWC and createWC here.
              Try(parameterDao.create(parameter)) match {
                case Success(_) => acc.copy(_1=acc._1+1)
                case Failure(exception) =>ErrorUtil.error(s"Error inserting parameter $code", Some(exception), code, LogUtil); acc.copy(_3=acc._3+1)
              }
              //IntCode
            case Success(_) =>
              // A numeric code becomes the new parameter's own code unchanged.
              val parameter = new ParameterInput(code, name, None, now, now, None, None, None, None, None, None, None, None, None,
                None, None, None, None, None, Some("1"), None, None, None, None, None, None, None, None, None, None, None, None, Some(jobExecutionId), None)
              Try(parameterDao.create(parameter)) match {
                case Success(_) => acc.copy(_1=acc._1+1)
                case Failure(exception) =>ErrorUtil.error(s"Error inserting parameter $code", Some(exception), code, LogUtil); acc.copy(_3=acc._3+1)
              }
          }
        }
      }

    }
    // Update counts are never logged; only non-zero insert and error totals reach the job log.
    if (results._1 > 0) JobLogUtil.log(jobExecutionId, JobState.INFO, s"${results._1} parameters inserted : ", "")
    if (results._3 > 0) JobLogUtil.log(jobExecutionId, JobState.ERROR, s"${results._3} parameters in error (insert or update) : ", "")
  }

  /**
   * Unlike handleParameters, this skips the SISE-Eaux lookup and sets no job id.
   */
  def handleParametersNoLog(parameters: Seq[(String, Option[String])])(implicit parameterDao: ParameterDao, db: Database) = db.withConnection { c =>
    parameters.distinct.filter(p => p._1.nonEmpty).foreach {case (codeRaw, nameOption) =>
      val code = codeRaw.replace(".0", "")
      val name = nameOption.getOrElse(s"[$code]")
      val now = Some(DateTime.now())
      // failures are ignored
      parameterDao.getWC(code, c) match {
        // Both Try results are discarded, so an update or insert failure neither stops the loop
        // nor gets reported.
        case Some(parameter) => Try(parameterDao.updateWC(parameter.copy(deletion = now, isPhysical = Some("1")), c))
        case None => val parameter = new ParameterInput(code, name, None, now, now, None, None, None, None, None, None, None, None, None,  None, None, None, None, None, Some("1"), None, None, None, None, None, None, None, None, None, None, None, None, None, None)
          Try(parameterDao.createWC(parameter, c))
      }

    }
  }

}
