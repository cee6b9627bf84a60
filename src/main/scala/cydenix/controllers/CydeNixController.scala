/*
 * Runs CSV-family data integrations that arrive as queue messages. It validates the job
 * parameters, finds the input files under an upload directory, and sends each per-station
 * parameter set to the XLSX, XLS or CSV controller according to the file name. It then merges the
 * returned data and file paths, marks those files as processed and can rename them. Station codes
 * are loaded once, and only when some parameter set asks for code auto-detection; the same list is
 * passed to every dispatch call. Any ".." path segment in the job path or in a station
 * sub-directory is rejected.
 */
package cydenix.controllers

import java.io.File
import javax.inject.Inject

import api.Model
import cydenix.model.CSVFilter
import cydenix.model.csv.CSVParameters
import fr.aquasys.daeau.ixtedor.itf.HydrologicalStationDao
import fr.aquasys.daeau.job.itf.JobFileDao
import fr.aquasys.daeau.job.model.{GenericData, JobParameters, JobState}
import fr.aquasys.daeau.piezometry.itf.PiezometerDaeau
import fr.aquasys.daeau.pluviometry.itf.PluviometerDao
import fr.aquasys.daeau.station.model.StationCode
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting.INTEGRATION_CSV_ALL
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil, StationTypeUtil}
import fr.aquasys.utils.StationTypeUtil.StationType
import org.joda.time.DateTime
import play.api.libs.json.{JsError, JsValue, Json}
import util.{JobParametersUtil, ZipUtil}

import scala.collection.mutable

class CydeNixController @Inject()(implicit LogUtil: LogUtil, HydrologicalStationDao: HydrologicalStationDao,
                                     piezometerDaeau: PiezometerDaeau, PluviometerDao: PluviometerDao, XLSXController: XLSXController,
                                     XLSController: XLSController, CSVController: CSVController, JobFileDao: JobFileDao, JobLogUtil: JobLogUtil) extends Model{

  /**
    * Execute a request
    *
    * @param routingKey : Identify the message (insert station, update...)
    * @param message to analyse
    */
  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      // The headers map is always empty here, and the module and user are fixed values.
      case INTEGRATION_CSV_ALL => executeIntegration(message, Map(), "WEB", user = "JOB_USER")
      // Any other routing key is ignored without logging.
      case _: String =>
    }
  }

  /**
    * The routing key to know wich command you have to use
    */
  override def getRoutingKey(): String = INTEGRATION_CSV_ALL

  /**
    * Log in file job the error message in parameters
    *
    * @param e               : Error
    * @param jobExecutionId : Execution id of the job
    */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    // The station code argument is empty because the error is not tied to one station.
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  /**
   * Splits on both slash kinds, so "a/../b" and "a\..\b" are true, while "a..b" is false because
   * ".." must be a whole segment.
   */
  private def hasParentSegment(path: String): Boolean =
    path.split("[/\\\\]").contains("..")

  def executeIntegration(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // A JSON validation failure and a rejected path both end in the invalid branch, which returns
    // "".
    message.validate[JobParameters]
      .filter(JsError("Invalid job directory"))(p => !hasParentSegment(p.path.getOrElse("")))
      .fold(
      valid = { jobParameters =>
        val jobExecutionId = jobParameters.jobExecutionId
        // The base and job path are joined without a separator, so "/up" plus "job1" gives
        // "/up/job1" only if one of them carries the slash.
        val baseDir: String = sys.env.getOrElse("UPLOAD_DIRECTORY", "")
        val directory = baseDir + jobParameters.path.getOrElse("")
        JobLogUtil.checkExecutionAbort(jobExecutionId)

        val filters: CSVFilter = JobUtil.getFilters(jobParameters, jobExecutionId, JobLogUtil, CSVFilter())
        println("directory : " + directory)
        // Options are treated as false unless they are explicitly Some(true); this rule is used
        // for every flag below.
        if (filters.unzipFiles.contains(true)) {
          ZipUtil.unzipFiles(directory)(JobLogUtil, jobExecutionId)
        }
        val parameters: Seq[CSVParameters] = JobUtil.getParameters[CSVParameters](jobParameters, jobExecutionId, JobLogUtil)

        val stationCodes: Seq[StationCode] = if(parameters.exists(p => p.autoDetectCode.contains(true))){
          // When no data category is given, piezometry codes are loaded.
          StationType(filters.dataCategory.getOrElse(StationTypeUtil.PIEZOMETRY)) match {
            // Current codes and old or new BSS codes are merged, and each id is narrowed to Int.
            case StationTypeUtil.PIEZOMETRY =>
              (piezometerDaeau.getAllCodes() ++ piezometerDaeau.getAllOldOrNewBssCodes())
                .map(code => StationCode(code.id.toInt, code.code, None))
            case StationTypeUtil.IXTEDOR =>
              HydrologicalStationDao.getCodes()
            case StationTypeUtil.PLUVIOMETRY =>
              PluviometerDao.getCodes()
          }
        } else Seq()

        // Each parameter set yields a pair of data and processed file paths; the fold concatenates
        // the data and merges the paths into one set, so a path reported twice is handled once.
        val (returnValue, processedFiles) = parameters.map { stationParameters =>
          stationParameters.dateColumn match {
            // A parameter set without a date column is logged as an error and contributes nothing.
            case None => {
              JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error in parameters : date column is not set.", "")
              (Seq(), new mutable.HashSet[String]())
            }
            case _ if hasParentSegment(stationParameters.directory.getOrElse("")) => {
              JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error in parameters : invalid directory.", stationParameters.stationCode.getOrElse(""))
              (Seq(), new mutable.HashSet[String]())
            }
            case _ => {
              val stationCode: String = stationParameters.stationCode.getOrElse("")
              // get files to process
              val subDir = stationParameters.directory.getOrElse("")
              val filesToProcess = JobParametersUtil.getFilesToProcess(
                directory + subDir, jobParameters, stationParameters.filter,
                filters.dontProcessFilesInLogs, "*.csv")(JobLogUtil, JobFileDao)
              JobLogUtil.log(jobExecutionId, JobState.INFO, "Nombre de fichiers à traiter apres le filtre des logs : " + filesToProcess.length, stationCode)
              if (filesToProcess.nonEmpty || jobParameters.isManualImport.contains(true)) {
                // Only the first file's upper-cased name picks the reader. "DATA.XLSX" finds
                // "XLSX" at index 5, so XLSX is chosen. "DATA.XLS" gives -1 for "XLSX" but 5 for
                // "XLS". XLSX must be tested first, since every XLSX name also contains "XLS".
                filesToProcess.head.getName.toUpperCase().indexOf("XLSX") match {
                  case s if s > 0 =>
                    XLSXController.traitementXLSX(stationParameters, filters, filesToProcess, jobParameters, stationCodes)
                  case _ =>
                    filesToProcess.head.getName.toUpperCase().indexOf("XLS") match {
                      case s if s > 0 =>
                        XLSController.traitementXLS(stationParameters, filters, filesToProcess, jobParameters, stationCodes)
                      case _ =>
                        CSVController.traitementCSV(stationParameters, filters, filesToProcess, jobParameters, stationCodes)
                    }
                }
              } else {
                // This status is logged per station, so other stations still run.
                JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No files to process (due to filter or files found on job logs)", stationCode)
                (Seq(), new mutable.HashSet[String]())
              }
            }
          }
        }.foldLeft((Seq[GenericData](), new mutable.HashSet[String]())) ((x,y) => (x._1 ++ y._1, x._2 ++ y._2))

        // Extracted files are cleaned up with the rename flag before the processed paths are
        // marked.
        if (filters.unzipFiles.contains(true)) {
          ZipUtil.deleteFileAfterThreatment(directory, filters.renameProcessedFiles.contains(true))(JobLogUtil, jobExecutionId)
        }

        // Each merged path is recorded on the job so later runs can skip it through the log
        // filter.
        processedFiles.foreach(filePath => {
          val f: File = new File(filePath)
          JobLogUtil.setFileProcessed(f, jobExecutionId)
        })

        if (filters.renameProcessedFiles.contains(true)) {
          val now = new DateTime()
          processedFiles.foreach(filePath => {
            val f: File = new File(filePath)
            // A failed rename only adds a warning and the loop continues with the next file.
            if (!f.renameTo(new File(f.getAbsolutePath + "." + now.toString("YYYMMddHHmmss") + ".DONE"))) {
              LogUtil.error("Error to rename file " + f.getName)
              JobLogUtil.log(jobExecutionId, JobState.WARNING, "Error to rename file " + f.getName, " ")
            }
          })
        }
        // The merged data is serialised only when the caller asks for it; otherwise "" is
        // returned.
        if(jobParameters.returnsData.contains(true)) Json.toJson(returnValue).toString() else ""
      },

      invalid = { error =>
        LogUtil.error("Error validate Json to execute CSV integration :\n" + JsError.toJson(error).toString())
        ""
      }
    )
  }
}
