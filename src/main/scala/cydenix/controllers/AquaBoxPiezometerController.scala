/*
 * Imports piezometer measures from CSV files for a job message. The message is validated as job
 * parameters: its filters give the CSV layout and its parameters give one entry per station. For
 * each station a directory under the upload directory is resolved and files are picked by a prefix
 * and suffix pattern. Their parsed lines are inserted through the DAO, then each file is renamed
 * with a timestamp and a ".DONE" suffix. Problems are logged to both the application log and the
 * job log, keyed by execution id, and the run carries on rather than throwing.
 */
package cydenix.controllers

import java.io.File

import constant.JobState
import cydenix.dao.scada.ScadaDao
import cydenix.model.CSVFilter
import cydenix.model.scada.{ScadaMeasure, ScadaParameters}
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import javax.inject.{Inject, Singleton}

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import play.api.libs.json.{JsError, JsValue, Json}

import scala.util.{Failure, Success, Try}

@Singleton
class AquaBoxPiezometerController @Inject() (implicit scadaDao: ScadaDao,
                                             scadaController: ScadaController,
                                             LogUtil: LogUtil,
                                             JobLogUtil: JobLogUtil) extends Producer {

  /**
   * A message that does not validate as JobParameters is only logged. Otherwise each station entry
   * is handled on its own, so a bad directory or missing columns for one station is logged and the
   * loop moves to the next.
   */
  def execute(message: JsValue): Unit =
    message.validate[JobParameters].fold(
      error =>
        LogUtil.error("Error validate Json to execute AquaBox integration :\n" + JsError.toJson(error).toString()),
      jobParameters => {
        val jobExecutionId = jobParameters.jobExecutionId
        // Plain string concatenation joins these, so no path separator is added. With
        // UPLOAD_DIRECTORY unset, the job path is used as given.
        val directory = sys.env.getOrElse("UPLOAD_DIRECTORY", "") + jobParameters.path.getOrElse("")
        val filter = getFilter(jobParameters.filters, jobExecutionId)
        val parameters = getParameters(jobParameters.parameters, jobExecutionId)
        // String.split treats the separator as a regular expression. Without one, lines are split
        // on ';'.
        val separator = filter.customSeparator.getOrElse(";")
        val hasHeader = filter.hasHeader.getOrElse(true)
        val dateFilter = filter.dateFormat.getOrElse("YYYY/MM/dd HH:mm:ss")
        // This single formatter parses both the date cell and the hour cell of each line.
        val dtf = DateTimeFormat.forPattern(dateFilter)
        parameters.foreach(param => {
          val stationCode =  param.stationCode
          LogUtil.info("Get data about station : " + stationCode)
          JobLogUtil.log(jobExecutionId, JobState.INFO, "Get data about station " + stationCode, stationCode)
          val paramDir = param.directory.getOrElse("")
          val dir = directory + paramDir
          val dateCol = param.dateColumn.getOrElse(0)
          // Column indices are zero-based positions in the split line. Without an hour column the
          // date column is read twice, so one cell holding a full timestamp serves both.
          val hourCol = param.hourColumn.getOrElse(dateCol)
          // The directory is refused when its canonical path lies outside the upload directory,
          // for example a paramDir of "../x". Nothing is read for that station.
          if(!isInUploadDirectory(dir)){
            LogUtil.error("Directory " + dir + " is outside of the upload directory during job execution : " + jobExecutionId)
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Directory " + paramDir + " is outside of the upload directory", stationCode)
          } else if(param.data.size == 0){
            LogUtil.error("No filters passed to Aquabox Integration job")
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "No columns defined to match data", stationCode)
          } else {
            // Only the first data entry is read. Its id and column are passed on as a pair for
            // each line.
            val dataCol = param.data.head
            val factor = param.factor.getOrElse(1.0)
            val offset = param.offset.getOrElse(0.0)
            val fileFilter = param.filter.getOrElse("*.CSV")
            // A filter is cut at '*' into a prefix and a suffix. For example "*.CSV" gives prefix
            // "" and suffix ".CSV", and "DATA" gives prefix "DATA" with no suffix. Anything after
            // a second '*' is ignored. A bare "*" gives an empty prefix and suffix, so it matches
            // every file.
            val splitted = fileFilter.split("\\*", -1)
            val starts = if (splitted.nonEmpty) splitted.head else fileFilter
            val ends = if (splitted.length > 1) splitted(1) else ""
            // listFiles gives null when the path is missing or not a directory. That becomes an
            // empty array and ends in the "no files" warning below.
            val files = new File(dir).listFiles
            val allFiles = if(files != null) files else Array[File]()
            val filteredFiles = allFiles.filter { f =>
              f.getName.startsWith(starts) && f.getName.endsWith(ends)
            }

            filteredFiles.length match{
              case 0 =>
                LogUtil.error("No files found for filter " + fileFilter + " in path " + dir + " during job execution : " + jobExecutionId)
                JobLogUtil.log(jobExecutionId, JobState.WARNING, "Can't find files with filter: " + fileFilter + ", in " +
                  paramDir + " directory", stationCode)
              case _ =>
                filteredFiles.foreach{file =>
                  val bufferedSource = scala.io.Source.fromFile(file.getAbsolutePath)
                  LogUtil.info("Begin integration of file : " + file.getName)
                  JobLogUtil.log(jobExecutionId, JobState.START_DATA, "Begin integration of file: " + file.getName, stationCode)
                  // With a header, two lines are skipped, not one. Measures are prepended, so data
                  // ends up in reverse file order. The source is closed in the finally even if
                  // reading throws.
                  val data = try bufferedSource.getLines().drop(if(hasHeader) 2 else 0).foldLeft[Seq[ScadaMeasure]](Nil)((a, l) => {
                    var cols = l.split(separator).map(_.trim)
                    // A missing column (index out of range) and a failed parse both become None
                    // here. That sends the line to the date warning branch, which drops only this
                    // line.
                    val date = Try{dtf.parseDateTime(cols(dateCol))}.toOption
                    val hour = Try{dtf.parseDateTime(cols(hourCol))}.toOption
                    (date, hour) match {
                      case (Some(date), Some(hour)) =>
                        val dataColumn = play.libs.F.Tuple[Int, Int](dataCol.id, dataCol.column)
                        Try {
                          ScadaMeasure.toAquaboxMeasure(date, hour, cols, dataColumn, factor, offset)
                        } match {
                          case Success(res) => res +: a
                          // Any exception while building the measure drops just this line, with a
                          // warning, and keeps the measures gathered so far.
                          case _ =>
                            LogUtil.error("Aquabox integration: fail to read csv line: " + l +
                              " for job execution : " + jobExecutionId)
                            JobLogUtil.log(jobExecutionId, JobState.WARNING, "Fail to read csv line: " + l, stationCode)
                            a
                        }
                      case _ =>
                        LogUtil.error("Aquabox integration: fail to read parse date: " + cols.lift(dateCol).getOrElse("") +
                          " in " + dateFilter + " for job execution : " + jobExecutionId)
                        JobLogUtil.log(jobExecutionId, JobState.WARNING, "Date " + cols.lift(dateCol).getOrElse("") + " cannot be parsed in "
                          + dateFilter, stationCode)
                        a
                    }
                  }) finally bufferedSource.close()
                  // Whatever insert returns is logged as the number of lines inserted.
                  val result = scadaDao.insert(stationCode, data)
                  LogUtil.info("Insert " + result + " lines of data on station " + stationCode)
                  JobLogUtil.log(jobExecutionId, JobState.INFO, "Insert " + result + " lines of data", stationCode)

                  // Rename file
                  val now = new DateTime().getMillis
                  // The file is renamed even when no line parsed. For example "data.CSV" becomes
                  // "data.CSV.<millis>.DONE", which no longer ends with ".CSV" and so is skipped
                  // on later runs with that filter. A bare "*" filter would still match it.
                  val processedFile = file.getAbsolutePath + "." + now.toString + ".DONE"
                  (Try{
                    // renameTo reports failure by returning false. A thrown exception is also
                    // turned into false after logging, so both end in the same "impossible to
                    // rename" message.
                    file.renameTo(new File(processedFile))
                  } match{
                    case Success(value) => value
                    case Failure(err) =>
                      LogUtil.info("Error renaming the file " + file + " on " + processedFile + " in " + dir +
                              " : " + err.getMessage)
                      false
                  }) match{
                    case true =>
                      LogUtil.info("File " + file + " renamed on " + processedFile)
                      JobLogUtil.log(jobExecutionId, JobState.INFO, "File " + file + " renamed on " + processedFile, stationCode)
                    case false =>
                      LogUtil.info("Impossible to rename the file " + file + " on " + processedFile)
                      JobLogUtil.log(jobExecutionId, JobState.INFO, "Impossible to rename the file " + file + " on " + processedFile, stationCode)
                  }
                }
            }
          }
        })
        LogUtil.info("End of Aquabox integration for execution : " + jobExecutionId)
      })

  /**
   * An unset or empty UPLOAD_DIRECTORY disables the check. An error while resolving either
   * canonical path counts as outside.
   */
  private def isInUploadDirectory(dir: String): Boolean = {
    val base = sys.env.getOrElse("UPLOAD_DIRECTORY", "")
    base.isEmpty || Try {
      new File(dir).getCanonicalFile.toPath.startsWith(new File(base).getCanonicalFile.toPath)
    }.getOrElse(false)
  }

  /**
   * Only the first filter string is parsed. Bad JSON, an invalid filter or an empty list gives a
   * default CSVFilter, since head is evaluated inside the Try, so the defaults in execute then
   * apply.
   */
  def getFilter(filters: Option[Seq[String]], jobExecutionId: Long): CSVFilter = filters match {
      case Some(filter) =>
        Try(Json.parse(filter.head)).map(_.validate[CSVFilter].fold(
          error => {
            LogUtil.error("Error validate Json to execute Aquabox Integration : filters, for job execution : " + jobExecutionId + ", \n" + error)
            CSVFilter()
          },
          filter => filter
        )).getOrElse(CSVFilter())
      case None =>
        LogUtil.error("No filters passed to Aquabox Integration job for execution " + jobExecutionId)
        CSVFilter()
    }

  /**
   * Each string is parsed on its own. Entries that fail validation are skipped with a log, while
   * unparseable JSON is skipped silently. Prepending reverses the order: entries for stations A
   * then B give Seq(B, A), so B is processed first.
   */
  def getParameters(parameters: Option[Seq[String]], jobExecutionId: Long): Seq[ScadaParameters] =
    parameters match{
      case Some(params) =>
        params.foldLeft[Seq[ScadaParameters]](Seq[ScadaParameters]())((a, p) => {
          Try(Json.parse(p)).map(_.validate[ScadaParameters].fold(
            error =>  {
              LogUtil.error("Error validate Json to execute Aquabox Integration : parameters, for job execution " + jobExecutionId +", \n" + error)
              a
            },
            param => param +: a
          )).getOrElse(a)
        })
      case None =>
        LogUtil.error("No parameters passed to Aquabox Integration job for execution " + jobExecutionId)
        Seq[ScadaParameters]()
    }
}
