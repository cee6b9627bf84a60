/*
 * Runs the SCADA piezometer file integration when a matching message arrives. The job's JSON is
 * read into JobParameters, then into one CSV filter and a list of per-station parameters. For each
 * station, matching files in the upload directory are parsed line by line into ScadaMeasure values
 * and inserted through ScadaDao. Each processed file is renamed with a timestamp and ".DONE"
 * suffix. Progress and problems go to the job log through JobLogUtil.
 */
package cydenix.controllers

import javax.inject.Inject

import api.Model
import constant.JobState
import cydenix.model.scada.{ScadaMeasure, ScadaParameters}
import cydenix.model.{CSVDataColumn, CSVFilter}
import cydenix.dao.scada.ScadaDao
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.utils.JobLogUtil
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import play.api.libs.json.{JsError, JsValue, Json}
import fr.aquasys.rabbitmq.util.LogUtil

import scala.io.Source
import scala.util.{Failure, Success, Try}
import java.io.File

import fr.aquasys.daeau.job.model.JobParameters

/**
 * The constructor parameters named LogUtil and JobLogUtil shadow the imported types, so every
 * LogUtil and JobLogUtil call in the body uses these injected instances.
 */
class ScadaController @Inject()(LogUtil: LogUtil,
                                    scadaDao: ScadaDao, JobLogUtil: JobLogUtil) extends Model {

  /**
   * Only INTEGRATION_SCADA_PIEZO starts any work; every other key is only logged at info level.
   */
  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_SCADA_PIEZO => executeScadaIntegration(message)
      case key: String => LogUtil.info(s"Bad routing key => $key")

    }

  }

  override def getRoutingKey(): String = IntegrationEngineRouting.INTEGRATION_SCADA_TOPIC

  /**
   * The empty string fills the argument that the station-specific calls below use for the station
   * code.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit =
    JobLogUtil.log(jobExecutionId,
      JobState.ERROR,
      e.getMessage,
      ""
    )

  /**
   * If validation fails, the error is printed and logged and nothing else runs. Otherwise each
   * station is integrated in the order getParameters returns.
   */
  def executeScadaIntegration(message: JsValue): Unit =
    message.validate[JobParameters].fold(
      error => {
        print(error)
        LogUtil.error(
        s"Error validate Json to execute SCADA integration :\n${JsError.toJson(error).toString()}")
      },
      jobParameters => {

        val jobExecutionId = jobParameters.jobExecutionId
        // SCADA integration configuration
        // Root directory for files
        val baseDir = sys.env.getOrElse("UPLOAD_DIRECTORY", "")
        // Plain concatenation adds no separator, so "/data" plus "scada/" gives "/datascada/". The
        // path is required: .get throws NoSuchElementException when it is absent.
        val directory = baseDir + jobParameters.path.get

        // retrieve csv filters
        val filters: CSVFilter = getFilters(jobParameters)

        val parameters = getParameters(jobParameters)

        // Date time format for reading in files
        val dtf = DateTimeFormat.forPattern(filters.dateFormat.getOrElse("MM/dd/YYYY"))
        // Uses the date pattern followed by a colon and a time, so the default becomes
        // "MM/dd/YYYY:HH:mm:ss".
        val htf = DateTimeFormat.forPattern(filters.dateFormat.getOrElse("MM/dd/YYYY") + ":HH:mm:ss")

        // Integration of each station
        parameters.foreach { stationParameters =>

          // Integration info for this parameters
          val stationCode = stationParameters.stationCode
          // The subdirectory is appended directly to the directory. In the column map below, a
          // missing entry falls back to these columns: date 0, hour 1, flow 2, depth 3,
          // temperature 4, conductivity 5, ph 6, sample 7.
          val subDir = stationParameters.directory.getOrElse("")

          // SCADA file info
          val dataTypesDict: Map[String, Int] = Map(
            "date" -> stationParameters.dateColumn.getOrElse(0),
            "hour" -> stationParameters.hourColumn.getOrElse(1),
            "depth" -> stationParameters.data.find(d => d.id == 0).getOrElse(new CSVDataColumn(0, 3)).column,
            "temperature" -> stationParameters.data.find(d => d.id == 5).getOrElse(new CSVDataColumn(5, 4)).column,
            "conductivity" -> stationParameters.data.find(d => d.id == 6).getOrElse(new CSVDataColumn(6, 5)).column,
            "ph" -> stationParameters.data.find(d => d.id == 7).getOrElse(new CSVDataColumn(7, 6)).column,
            "flow" -> stationParameters.data.find(d => d.id == 4).getOrElse(new CSVDataColumn(4, 2)).column,
            "sample" -> stationParameters.data.find(d => d.id == 2).getOrElse(new CSVDataColumn(2, 7)).column
          )

          // Filter to get all files to be integrated for station
          val filter = stationParameters.filter.getOrElse("*.csv")
          // The -1 limit keeps empty pieces, so "*.csv" splits into "" and ".csv". Only the text
          // around the first star is used: "a*b*c" gives prefix "a" and suffix "b". A filter with
          // no star becomes a prefix with an empty suffix.
          val splitted: Seq[String] = filter.split("\\*", -1)
          val starts = if (splitted.length >= 1) splitted.head else filter
          val ends = if (splitted.length > 1) splitted(1) else ""

          // listFiles returns null when the directory does not exist
          val testFiles: Array[File] =
            // When this check fails, no files are listed, so the "can't find files" warning below
            // is logged as well.
            if (isInsideBase(baseDir, directory + subDir)) {
              Option(new java.io.File(directory + subDir).listFiles).getOrElse(Array.empty[File])
            } else {
              LogUtil.error("SCADA integration: directory outside of upload directory: " + directory + subDir)
              Array.empty[File]
            }

          // Renamed ".DONE" files no longer end with a suffix such as ".csv", so later runs skip
          // them.
          val files = testFiles
            .filter(f => f.getName.startsWith(starts) && f.getName.endsWith(ends))

          if (files.length > 0) {

            files.foreach{f =>

              // Extract data from file
              val bufferedSource = Source.fromFile(f.getAbsolutePath)
              JobLogUtil.log(jobExecutionId, JobState.START_DATA, "Begin integration of file: " + f.getName, stationCode)

              // The finally block closes the source even when reading throws partway through.
              val data: Seq[ScadaMeasure] = try {
                bufferedSource
                .getLines()
                .drop(if(filters.hasHeader.getOrElse(true)) 1 else 0)
                .foldLeft(Nil: Seq[ScadaMeasure])((acc, line) => {
                  // Commas become dots before splitting, so "12,5" reads as "12.5". A comma
                  // separator therefore never matches. The separator is a regular expression
                  // passed to String.split.
                  val cols: Array[String] = line.replaceAll(",", ".").split(filters.customSeparator.getOrElse(";")).map(_.trim)
                  // A line that fails to parse is logged and skipped, and the rest of the file
                  // still goes in.
                  Try(ScadaMeasure.toScadaMeasure(cols, dataTypesDict, dtf, htf)) match {
                    // Prepending builds the list in reverse, which is why it is reversed before
                    // the insert.
                    case Success(res) => res +: acc
                    case Failure(e) =>
                      LogUtil.error(s"SCADA integration: can't parse line in file ${f.getName}: $line (${e.getMessage})")
                      acc
                  }
                })
              } finally {
                // Close input file
                bufferedSource.close()
              }

              // Insert data in database
              val result = scadaDao.insert(stationCode, data.reverse)

              // Change file extension so as not to re-integrate it
              val now = new DateTime()
              // The timestamp makes each renamed name distinct. The Boolean that renameTo returns
              // is not checked.
              f.renameTo(new File(f.getAbsolutePath + "." + now.toString("YYYMMddHHmmss") + ".DONE"))
              JobLogUtil.log(jobExecutionId,
                JobState.END_DATA, result + " records, End integration of file: " + f.getName, stationCode)
            }
          } else {
            // No matching files is reported twice: as an error log and as a WARNING entry in the
            // job log.
            LogUtil.error("SCADA integration: can't find files with filter: " + filter)
            JobLogUtil.log(jobExecutionId,
              JobState.WARNING, "Can't find files with filter: " + filter, stationCode)
          }
        }
      })

  /**
   * An empty base turns the check off. Canonical paths resolve ".." and symbolic links.
   * Path.startsWith compares whole name elements, so "/data2" is not inside "/data".
   */
  private def isInsideBase(baseDir: String, path: String): Boolean =
    baseDir.isEmpty || {
      val base = new File(baseDir).getCanonicalFile.toPath
      new File(path).getCanonicalFile.toPath.startsWith(base)
    }

  /**
   * Only the first filter string is read. A missing or invalid filter falls back to CSVFilter()
   * defaults. Json.parse throws on text that is not JSON.
   */
  def getFilters(jobParameters: JobParameters): CSVFilter = {
    if (jobParameters.filters.isEmpty || jobParameters.filters.get.length == 0) {
      LogUtil.error(s"Error validate Json to execute SCADA integration : filters")
      CSVFilter()
    } else {
      Json.parse(jobParameters.filters.get.head)
        .validate[CSVFilter].fold(
        error => {
          LogUtil.error(
            s"Error validate Json to execute SCADA integration : filters")
          CSVFilter()
        },
        value => value
      )
    }
  }

  def getParameters(jobParameters: JobParameters): scala.collection.immutable.Seq[ScadaParameters] = {
    if (jobParameters.parameters.isEmpty || jobParameters.parameters.get.length == 0) {
      LogUtil.error(s"Error validate Json to execute SCADA integration : parameters")
      Nil
    } else {
      // Entries that fail validation are logged and dropped. Prepending returns the stations in
      // reverse input order.
      jobParameters.parameters.get.foldLeft(Nil: Seq[ScadaParameters])((acc, p) => {
        Json.parse(p)
          .validate[ScadaParameters].fold(
          error => {
            LogUtil.error(
              s"Error validate Json to execute SCADA integration : $error")
            acc
          },
          value => value +: acc
        )})
    }
  }
}
