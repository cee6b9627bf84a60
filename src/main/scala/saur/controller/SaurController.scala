/*
 * Consumes job messages from a RabbitMQ topic and, for volume messages, reads .xls workbooks from
 * an upload directory. For each configured station sheet it pulls one dated numeric measure and
 * imports it through QuavoTroDao according to the data category. execute routes the message to
 * integrationVolume, which parses JobParameters and resolves the directory and filters. It then
 * loops over every file and every station parameter, reopening the workbook for each pair.
 * Progress and errors are logged against the job execution id, and the run closes with an END_DATA
 * entry.
 */
package saur.controller

import java.io.FileInputStream

import javax.inject.{Inject, Singleton}
import api.Model
import play.api.libs.json.JsValue
import play.api.libs.ws.WSClient
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import fr.aquasys.daeau.job.itf.JobFileDao
import fr.aquasys.daeau.job.model.{GenericData, JobState}
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.JsError
import quavoTro.model.ImportOptions
import saur.model.{SaurFilter, SaurVolumeParameters}
import quavoTro.itf.QuavoTroDao
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.utils.{JobUtil, JobLogUtil}

import util.{DateUtil, JobParametersUtil}

import scala.util.{Failure, Try}

@Singleton
class SaurController @Inject() (implicit ws: WSClient, LogUtil: LogUtil, quavoTroDao: QuavoTroDao, JobLogUtil: JobLogUtil, JobFileDao: JobFileDao)
  extends Model {

  override def getRoutingKey(): String =
    IntegrationEngineRouting.INTEGRATION_SAUR_TOPIC

  override def handleError(e: Exception, jobExecutionId: Long): Unit =
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")

  /**
   * Any routing key other than the volume key is only logged at info level; nothing is imported.
   */
  override def execute(routingKey: String, message: JsValue): Unit = routingKey match {
    case IntegrationEngineRouting.INTEGRATION_SAUR_VOLUME => integrationVolume(message)
    case x: String => LogUtil.info("Bad routing key => " + routingKey)
  }

  def integrationVolume(message: JsValue) {
    // On invalid JSON there is no job execution id yet, so the error goes only to the plain log.
    message.validate[JobParameters].fold(
      error => LogUtil.error("Fail to parse json :\n" + JsError.toJson(error).toString()),
      jobParameters => {
        val jobExecutionId = jobParameters.jobExecutionId
        val baseDir = sys.env.getOrElse("UPLOAD_DIRECTORY", "")
        val parameters = JobUtil.getParameters[SaurVolumeParameters](jobParameters, jobExecutionId)
        val filters = JobUtil.getFilters(jobParameters, jobExecutionId, JobLogUtil, new SaurFilter())
        val subDir = filters.path.getOrElse("")
        // Parts are joined with no separator, so the env value and paths must carry their own
        // slashes; any missing part becomes empty.
        val directory = baseDir + subDir + jobParameters.path.getOrElse("")
        // Configured positions are 1-based, so 1 is subtracted; the default of 2 gives index 1,
        // the second row or column.
        val lineYear = filters.dteLine.getOrElse(2) - 1
        val columnYear = filters.dteColumn.getOrElse(2) - 1
        val filesToProcess = JobParametersUtil.getFilesToProcess(directory, jobParameters, filters.filter,
          filters.dontProcessFilesInLogs, "*.xls")

        LogUtil.debug("nombre de fichiers à traiter après le filtre des logs : " + filesToProcess.length)
        for (f <- filesToProcess) {
          LogUtil.debug("traitement du fichier " + f.getName)
          JobLogUtil.log(jobExecutionId, JobState.INFO, "Reading file  : " + f.getName, "", f.getName)

          for (stationParameters <- parameters) {
            // Any exception inside, such as a null row or cell, a non-date cell or a missing user,
            // is caught below and reported as a possibly corrupted file.
            Try {
              val inputStream = new FileInputStream(f)
              val oldwoorkbook = new HSSFWorkbook(inputStream)
              val sheetIterator = oldwoorkbook.iterator
              while (sheetIterator.hasNext) {

                val sheet = sheetIterator.next()
                val data = List[GenericData]()
                // Sheet names are compared trimmed and case-insensitively, and every matching
                // sheet is processed.
                if (sheet.getSheetName.trim.equalsIgnoreCase(stationParameters.sheet)) {
                  val stationCode = stationParameters.stationCode
                  val stationId = stationParameters.stationId
                  val ligneYear = sheet.getRow(lineYear) //l'index commencerai à 0 donc 1 en moins ...
                  // One date cell per sheet dates the measure, and it is used as both start and
                  // end of the GenericData.
                  val dte = DateUtil.localDateFormater
                    .parseDateTime(ligneYear.getCell(columnYear).getLocalDateTimeCellValue.toString)

                  val i = stationParameters.dataLine - 1 //considérons que ça commence à 0
                  // getLastRowNum is the 0-based index of the last row: dataLine 10 gives i = 9,
                  // which is rejected if the last index is below 9.
                  if(sheet.getLastRowNum < i) {
                    JobLogUtil.log(jobExecutionId, JobState.ERROR,
                      "Number of line : " + sheet.getLastRowNum + " sheet " + sheet.getSheetName , stationCode, f.getName)
                  }
                  else {
                    val line = sheet.getRow(i)
                    val dataval = line.getCell(stationParameters.columnId - 1).getNumericCellValue() //column index begin at 0

                    // dataval is a Double, so its text is like "1234.5"; the removals only matter
                    // for unusual renderings.
                    val valueFormated: String = dataval.toString.replaceAll(" ", "").replaceAll(",", ".").replaceAll("m³", "").replaceAll("\"", "")
                    val tab: Array[Byte] = valueFormated.getBytes
                    // Only bytes above zero are kept, which drops every non-ASCII UTF-8 byte
                    // because those are negative as signed bytes; "12.5" passes through unchanged.
                    val newtab = for (car <- tab)
                      yield if (car > 0) Some(car) else None
                    val goodvalue: String = new String(newtab.flatten)
                    val res = GenericData(dte, dte, Some(goodvalue.toDouble), -2)

                    JobLogUtil.log(jobExecutionId, JobState.INFO, "1  measure found : " + goodvalue +
                      " for date " + dte + " . Begin integration to database...", stationCode, f.getName)

                    val executionId: Long = jobParameters.jobExecutionId
                    // user.get throws when no user is set; the Try turns that into the file-error
                    // log.
                    val user: String = jobParameters.user.get

                    val options = Some(ImportOptions(measureCote = filters.measureCote, importMode = filters.importMode))
                    // An unknown or missing category logs an error and yields 0, so the
                    // NOTHING_TO_DO entry below is also written.
                    val result = filters.dataCategory match {
                      case Some("pluviometry") => quavoTroDao.importPluviometryGeneric(stationId.toString, stationCode, user,
                        executionId, List(res), options)

                      case Some("piezometry") => quavoTroDao.importPiezometryGeneric(stationId.toString, stationCode, user,
                        executionId, List(res), options)

                      case Some("ixtedor") => quavoTroDao.importIxtedorGeneric(stationId.toString, stationCode, user,
                        executionId, List(res), options)

                      case _ =>
                        JobLogUtil.log(executionId, JobState.ERROR, "Can't determinate data category", stationCode); 0
                    }

                    if (result > 0) {
                      JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"$result measures imported with success.", stationCode, f.getName)
                    } else {
                      JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No new data to import.", stationCode, f.getName)
                    }
                  }
                }
              }

            } match {
              // Failures are logged per file and station pair, and processing continues with the
              // next pair.
              case Failure(error) => {
                LogUtil.printError(error)
                JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't read file data, possible corrupted file : " + f.getName,
                  "", f.getName)
              }
              case _ =>
            }
          }
        }
        // Written once after every file has been handled, even when no file matched.
        JobLogUtil.log(jobExecutionId, JobState.END_DATA, "   ", "")
      })
  }
}
