// Stand-in for the maker's library fr.aquasys (not available): reading a job's filters and parameters.
package fr.aquasys.utils

import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import play.api.libs.json._

import scala.util.Try

object JobUtil {
  /**
   * The job's first filter read as T over the default's values; the default when the job has no filter
   * or when it can't be read.
   */
  def getFilters[T](parameters: JobParameters, jobExecutionId: Long, JobLogUtil: JobLogUtil, default: T,
                    needFormatFilters: Boolean = false, logFilters: Boolean = false, transcode: Boolean = false,
                    automaticMode: Boolean = false, logInDataBase: Boolean = true, isLight: Boolean = false,
                    withDateFilter: Boolean = false)(implicit format: Format[T]): T =
    parameters.filters.flatMap(_.headOption).filter(_.trim.nonEmpty) match {
      case None => default
      case Some(filter) =>
        if (logFilters && logInDataBase) JobLogUtil.log(jobExecutionId, JobState.INFO, "Filters: " + filter, "")
        Try(Json.parse(filter)).toOption.map {
          case json: JsObject => Json.toJson(default) match {
            case defaults: JsObject => defaults.deepMerge(json)
            case _ => json
          }
          case json => json
        }.map(_.validate[T]) match {
          case Some(JsSuccess(value, _)) => value
          case result =>
            if (logInDataBase) JobLogUtil.log(jobExecutionId, JobState.WARNING,
              "Unreadable filters, the default ones are used: " + filter + result.collect { case e: JsError => " " + JsError.toJson(e) }.getOrElse(""), "")
            default
        }
    }

  /** Each parameter of the job read as T; unreadable ones are logged and left out. */
  def getParameters[T](parameters: JobParameters, jobExecutionId: Long = 0L, JobLogUtil: JobLogUtil = null)
                      (implicit reads: Reads[T]): Seq[T] =
    parameters.parameters.getOrElse(Seq.empty).flatMap { parameter =>
      Try(Json.parse(parameter).validate[T]).toOption match {
        case Some(JsSuccess(value, _)) => Some(value)
        case _ =>
          if (JobLogUtil != null) JobLogUtil.log(jobExecutionId, JobState.WARNING, "Unreadable parameter: " + parameter, "")
          None
      }
    }

  /** Whether fileName matches filter, where "*" stands for any text. */
  def fileMatchFilter(filter: String, fileName: String): Boolean =
    fileName.matches(filter.split("\\*", -1).map(java.util.regex.Pattern.quote).mkString(".*"))
}
