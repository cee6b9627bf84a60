/*
 * Helpers that help import jobs choose what to do and which files to read. hasDataType and
 * hasDataTypes inspect the job's data-type list to set integration flags. getFilesToProcess and
 * getNameFilesToProcess list a directory, match entries against a wildcard filter and can drop
 * names already logged as processed. In manual-import mode, both return a single empty entry and
 * skip the directory listing. Logging goes through the implicit JobLogUtil.
 */
package util

import java.io.File

import constant.{ImportMode, IntegrationType}
import fr.aquasys.daeau.job.itf.JobFileDao
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.utils.JobLogUtil

object JobParametersUtil {

  /**
   * Compares names case-insensitively, so "Foo" matches "foo". A missing list (None) yields false
   * for every type.
   */
  def hasDataType(parameters: JobParameters, dataType: String): Boolean = {
    parameters.dataTypes match {
      case None => false
      case Some(dataTypes) => dataTypes.exists(d => d.toLowerCase().equals(dataType.toLowerCase))
    }
  }

  /**
   * Logs only when an execution id exists; with None the call does nothing.
   */
  def jobLog(jobExecutionId: Option[Long], state: String, text: String, code: String, name:String)(implicit JobLogUtil: JobLogUtil) = {
    if(jobExecutionId.isDefined){
      JobLogUtil.log(jobExecutionId.get, state, text, code, name)
    }
  }

  /**
   * Returns three flags: station integration, data integration and full integration. Because a
   * missing type list makes every hasDataType false, None gives (false, true, false): the middle
   * flag is also set whenever ImportMode.NOTHING is absent.
   */
  def hasDataTypes(parameters: JobParameters): (Boolean, Boolean, Boolean) = {
    (
      hasDataType(parameters, IntegrationType.STATION_INTEGRATION),
      hasDataType(parameters, IntegrationType.DATA_INTEGRATION) ||
        !hasDataType(parameters, ImportMode.NOTHING),
      hasDataType(parameters, IntegrationType.DATA_FULL_INTEGRATION) ||
        hasDataType(parameters, ImportMode.REPLACE_HISTO)
    )
  }

  /**
   * With no filter given, the extension argument is used as the filter. Any filter without '*'
   * must equal the file name exactly.
   */
  def getFilesToProcess(dir: String, jobParameters: JobParameters, filter : Option[String], dontProcessFilesInLogs: Option[Boolean], extension: String)
                       (implicit JobLogUtil : JobLogUtil, JobFileDao: JobFileDao): Seq[File] = {
    val filteredFiles: Seq[File] = if(!jobParameters.isManualImport.getOrElse(false)) {
      val filterUsed = filter.getOrElse(extension)
      // a filter with several '*' is only allowed in the form *value*
      val filteredFiles = if (filterUsed.count(x => x == '*') >= 2 && (!filterUsed.startsWith("*") || !filterUsed.endsWith("*"))){
        JobLogUtil.log(jobParameters.jobExecutionId, JobState.ERROR, "Bad filter -> " + filterUsed, "")
        JobLogUtil.log(jobParameters.jobExecutionId, JobState.ERROR, "Bad filter. If multiple * used, it must start and end with it (ex: *filter*)", "")
        throw new Exception("Bad filter")
      } else if(filterUsed.startsWith("*") && filterUsed.endsWith("*") && filterUsed.length > 1){
        // Strips the outer stars and uppercases the rest, so "*data*" keeps files whose uppercased
        // name contains "DATA". A missing directory gives no files here.
        val searchValue = filterUsed.drop(1).dropRight(1).toUpperCase()
        val testFiles = Option(new File(dir).listFiles()).getOrElse(Array.empty[File])
        testFiles.filter(file => file.getName.toUpperCase().contains(searchValue))
      } else if(filterUsed.contains("*")){
        // The -1 limit keeps empty pieces, so "abc*.csv" gives starts "abc" and ends ".csv". A
        // lone "*" is not caught by the previous branch because its length is 1. It splits into
        // two empty strings, so every file matches.
        val splitted = filterUsed.split("\\*", -1)
      val starts = if (splitted.nonEmpty) splitted.head else filterUsed
        val ends = if (splitted.length > 1) splitted(1) else ""
        if(!new File(dir).isDirectory){
          JobLogUtil.log(jobParameters.jobExecutionId, JobState.NOTHING_TO_DO, "Le dossier n'existe pas " + dir, "")
          // A missing directory in this branch yields one empty-path File, not an empty list.
          Array(new File(""))
        } else {
          val testFiles = new File(dir).listFiles()
          testFiles.filter(file => if (splitted.length == 1) file.getName == filterUsed else file.getName.startsWith(starts) && file.getName.endsWith(ends))
        }
      } else {
        Option(new File(dir).listFiles()).getOrElse(Array.empty[File]).filter(file => file.getName == filterUsed)
      }
      // Reads processed names from the job logs. Each file found there is logged as already
      // processed and then dropped from the result.
      if(dontProcessFilesInLogs.getOrElse(false)) {
        val processedFiles = JobLogUtil.getProcessedFileNames(jobParameters.jobExecutionId)
        filteredFiles.map(f => if (processedFiles.contains(f.getName)) {
          JobLogUtil.log(jobParameters.jobExecutionId, JobState.NOTHING_TO_DO, "The file has already been processed " + f.getName, "")
        })
        filteredFiles.filter(f => !processedFiles.contains(f.getName))
      } else filteredFiles
    } else Seq(new File(""))
    filteredFiles
  }

  /**
   * Same selection rules as getFilesToProcess, but it works on plain names from File.list. The
   * bad-filter log messages also append dir.
   */
  def getNameFilesToProcess(dir: String, jobParameters: JobParameters, filter : Option[String], dontProcessFilesInLogs: Option[Boolean], extension: String)
                       (implicit JobLogUtil : JobLogUtil): Seq[String] = {
    val filteredFiles: Seq[String] = if(!jobParameters.isManualImport.getOrElse(false)) {
      val filterUsed = filter.getOrElse(extension)
      // a filter with several '*' is only allowed in the form *value*
      val filteredFiles = if (filterUsed.count(x => x == '*') >= 2 && (!filterUsed.startsWith("*") || !filterUsed.endsWith("*"))){
        JobLogUtil.log(jobParameters.jobExecutionId, JobState.ERROR, "Bad filter -> " + filterUsed + dir, "")
        JobLogUtil.log(jobParameters.jobExecutionId, JobState.ERROR, "Bad filter. If multiple * used, it must start and end with it (ex: *filter*)" + dir, "")
        throw new Exception("Bad filter")
      } else if(filterUsed.startsWith("*") && filterUsed.endsWith("*") && filterUsed.length > 1){
        val searchValue = filterUsed.drop(1).dropRight(1).toUpperCase()
        val testFiles = Option(new File(dir).list()).getOrElse(Array.empty[String])
        testFiles.filter(file => file.toUpperCase().contains(searchValue))
      } else if(filterUsed.contains("*")){
        val splitted = filterUsed.split("\\*", -1)
        val starts = if (splitted.nonEmpty) splitted.head else filterUsed
        val ends = if (splitted.length > 1) splitted(1) else ""
        if(!new File(dir).isDirectory){
          JobLogUtil.log(jobParameters.jobExecutionId, JobState.NOTHING_TO_DO, "Le dossier n'existe pas " + dir, "")
          // A missing directory here yields a single empty name, mirroring the File version.
          Array("")
        } else {
          val testFiles = new File(dir).list()
          testFiles.filter(file => if (splitted.length == 1) file == filterUsed else file.startsWith(starts) && file.endsWith(ends))
        }
      } else {
        Option(new File(dir).list()).getOrElse(Array.empty[String]).filter(file => file == filterUsed)
      }
      if(dontProcessFilesInLogs.getOrElse(false)) {
        val processedFiles = JobLogUtil.getProcessedFileNames(jobParameters.jobExecutionId)
        filteredFiles.map(f => if (processedFiles.contains(f)) {
          JobLogUtil.log(jobParameters.jobExecutionId, JobState.NOTHING_TO_DO, "The file has already been processed " + f, "")
        })
        filteredFiles.filter(f => !processedFiles.contains(f))
      } else filteredFiles
    } else Seq("")
    filteredFiles
  }
}
