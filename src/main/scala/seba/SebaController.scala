/*
 * Runs a file-import job for measurement data: a message is checked as job parameters, then each
 * station-parameter entry selects files in a subdirectory of the upload directory, or uses base64
 * content carried by a manual import. The first line of each input names the station, and every
 * line gives a date, an hour and `channel=value` pairs, which become scaled `GenericData` records.
 * Records go to the piezometry, hydrology or pluviometry import for the station type taken from
 * the filters. Each file's outcome is written to the job log, and the file is marked processed and
 * optionally renamed. Only a manual import that asks for data back gets its records returned, as
 * JSON.
 */
package seba

import java.io.File
import javax.inject.Inject

import api.Model
import fr.aquasys.daeau.ixtedor.itf.HydrologicalStationDao
import fr.aquasys.daeau.job.itf.JobFileDao
import fr.aquasys.daeau.job.model.{GenericData, JobParameters, JobState}
import fr.aquasys.daeau.piezometry.itf.PiezometerDaeau
import fr.aquasys.daeau.pluviometry.itf.PluviometerDao
import fr.aquasys.daeau.station.links.pointprel.PointPrelDao
import fr.aquasys.daeau.station.model.StationCode
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobUtil._
import fr.aquasys.utils.StationTypeUtil._
import fr.aquasys.utils.{DateUtil, JobLogUtil, StringUtil}
import quavoTro.itf.QuavoTroDao
import quavoTro.model.ImportOptions
import org.apache.commons.codec.binary.Base64
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import play.api.libs.json.{JsError, JsValue, Json}

import scala.io.Source
import scala.util.{Failure, Success, Try}

/**
 * The constructor list is implicit, so the log and DAO instances are also in scope for implicit
 * parameters of the helpers used below.
 */
class SebaController @Inject()(implicit LogUtil: LogUtil,
                               quavoTroDao: QuavoTroDao, JobLogUtil: JobLogUtil, JobFileDao: JobFileDao,
                               HydrologicalStationDao: HydrologicalStationDao, PluviometerDao: PluviometerDao,
                               PointPrelDao: PointPrelDao,
                               piezometerDaeau: PiezometerDaeau) extends Model {

  /**
   * Only the SEBA integration key starts work; any other key is logged and ignored. The `module`
   * and `user` arguments passed here are not read by the integration, which takes the user from
   * the job parameters.
   */
  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case INTEGRATION_SEBA =>
        executeSEBAIntegration(message, Map(), "WEB", "JOB_USER")
      case _: String =>
        LogUtil.info(s"Bad routing key => $routingKey")
    }
  }

  override def getRoutingKey(): String = {
    SEBA_MODEL_TOPIC
  }

  /**
   * Marks the job execution as failed in the job log, using the exception message as the log text.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  /**
   * Returns an empty string when the message is not valid `JobParameters` or when `returnsData` is
   * not true. Otherwise it returns the JSON array of the collected records.
   */
  def executeSEBAIntegration(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[JobParameters].fold(
      errors => {
        LogUtil.error(s"Error validate Json to execute integration :\n${JsError.toJson(errors).toString()}")
        ""
      },
      jobParameters => {
        val jobExecutionId: Long = jobParameters.jobExecutionId
        // The user in the job parameters is required, since `.get` throws when it is absent. It
        // also hides the `user` argument of this method.
        val user: String = jobParameters.user.get
        val parameters: Seq[SebaParameter] = getParameters[SebaParameter](jobParameters, jobExecutionId, JobLogUtil)
        val filters: SebaFilter = getFilters(jobParameters, jobExecutionId, JobLogUtil, new SebaFilter(), withDateFilter = true)
        // When `UPLOAD_DIRECTORY` is unset the base is empty, so `isInsideBaseDir` accepts any
        // directory.
        val baseDir = StringUtil.getPath(sys.env.getOrElse("UPLOAD_DIRECTORY", ""))
        val directory = StringUtil.getPath(s"$baseDir${jobParameters.path.getOrElse("")}")
        // Dates and hours arrive as separate fields, for example `12.03.2021` and `08:30`, and are
        // combined later per value.
        val dtf = DateTimeFormat.forPattern("dd.MM.YYYY")
        val htf = DateTimeFormat.forPattern("HH:mm")
        // filters.stationType must be set. Only piezometry, ixtedor and pluviometry have code
        // lists here.
        val stationType = StationType(filters.stationType.get)
        val stationsCodes: Seq[StationCode] = stationType match {
          // Piezometers are listed under their current codes and under their old or new BSS codes.
          // The same station id can therefore match a file tag written in any of these forms.
          case PIEZOMETRY => (piezometerDaeau.getAllCodes() ++ piezometerDaeau.getAllOldOrNewBssCodes()).map(c => StationCode(c.id.toInt, c.code, None))
          case IXTEDOR => HydrologicalStationDao.getCodes()
          case PLUVIOMETRY => PluviometerDao.getCodes()
        }
        // Each parameter entry contributes the records it returns, and the entries' results are
        // concatenated.
        val returnedData = parameters.flatMap(stationParameters => {
          // The processed-file names are read again for each parameter entry, so they include
          // whatever the job log holds at that point.
          val processedFiles = JobLogUtil.getProcessedFileNames(jobExecutionId)
          // Channels from all data entries are pooled. For example, entries with channels `C1,C2`
          // and `C3` give `C1, C2, C3`.
          val allChannels = stationParameters.data.flatMap(d => d.channels.split(","))

          val subDir = StringUtil.getPath(stationParameters.directory.getOrElse(""))
          val filter = stationParameters.filter.getOrElse("*.csv")
          val stationCode = stationParameters.stationCode.getOrElse("")

          // The filter is treated as prefix*suffix. `*.csv` gives prefix "" and suffix `.csv`, and
          // `SEBA*.csv` gives `SEBA` and `.csv`. A filter without `*` becomes the prefix with an
          // empty suffix.
          val splitted: Seq[String] = filter.split("\\*")
          val starts = if (splitted.nonEmpty) splitted.head else filter
          val ends = if (splitted.length > 1) splitted(1) else ""

          // Collapses the double slash that appears when the directory ends with `/` and the
          // subdirectory starts with one.
          val dirPath = s"$directory$subDir".replace("//", "/")
          // These checks run outside the per-file `Try`. Their exceptions therefore leave this
          // method and end the whole run, including any remaining parameter entries.
          if (!isInsideBaseDir(baseDir, dirPath)) {
            JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Directory outside of upload directory : $dirPath", stationCode, "")
            throw new Exception(s"Directory outside of upload directory : $dirPath")
          }
          if(!new File(dirPath).exists()){
            JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Directory not found : $dirPath", stationCode, "")
            throw new Exception(s"Directory not found : $dirPath")
          }
          val testFiles = new File(dirPath).listFiles
          val files = testFiles.filter(f => f.getName.startsWith(starts) && f.getName.endsWith(ends))

          // When asked, files already recorded in the job log are dropped before any reading.
          val filesToProcess = if (filters.dontProcessFilesInLogs.contains(true)) {
            files.filter(f => !processedFiles.contains(f.getName))
          } else files

          // A manual import goes on even with no matching files, because its content comes from
          // the parameters.
          if (filesToProcess.length <= 0 && !jobParameters.isManualImport.contains(true)) {
            LogUtil.error(s"No files to process with filter$filter")
            JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, s"No files to process with filter$filter", stationParameters.stationCode.getOrElse(""))
            Seq()
          } else {
            // a manual import carries its content in the job parameters, so a placeholder file stands for it
            val toProcess: Seq[File] = if (jobParameters.isManualImport.contains(true)) Seq(new File("")) else filesToProcess
            toProcess.flatMap(f => {
              Try {

                // The decoded content is read as a lazy sequence, while a disk file is read fully
                // into a list before its source is closed.
                val lines = if(jobParameters.isManualImport.getOrElse(false))
                  Source.fromBytes(Base64.decodeBase64(jobParameters.fileContent.get)).getLines().toSeq
                else {
                  val source = Source.fromFile(f.getAbsolutePath)
                  try source.getLines().toList finally source.close()
                }

                // The station tag is the third field of the first line, for example `P123` in
                // `12.03.2021,08:30,P123,C1=4.2`. A `stationCode` set in the parameters overrides
                // it. The first line is also parsed as data below.
                val firstLine = separateLine(lines.head)
                val stationTag = firstLine(2).toUpperCase
                val usedCode = if (stationCode.nonEmpty) stationCode else stationTag
                val foundStation = stationsCodes.find(_.code == usedCode)

                foundStation match {

                  case Some(station) =>
                    if (filters.dontProcessFilesInLogs.contains(true) && processedFiles.contains(f.getName)) {
                      Seq()
                    } else {

                      // The sampling point is matched by code, ignoring case and surrounding
                      // spaces, among the points of the found station. It is None when no point is
                      // configured or none matches.
                      val codepoint =
                        if(stationParameters.pointPrelevement.exists(_.trim.nonEmpty))
                          PointPrelDao.getPoints(filters.stationType.getOrElse("piezometry"), station.id)
                            .find(_.code.trim.toLowerCase == stationParameters.pointPrelevement.get.trim.toLowerCase)
                            .map(_.point)
                        else None

                      var errorFound = false
                      val data: Seq[GenericData] = lines.zipWithIndex.flatMap {
                        case (line, idx) =>
                          Try {
                            if (line.trim == "") None
                            else {
                              // A line with fewer than three fields fails this pattern. The
                              // failure is logged as ERROR and rethrown, so the outer `Try` logs
                              // it again as a MatchError at INFO and skips the line.
                              val (date, hour, values) = Try {
                                val date :: hour :: _ :: values = separateLine(line).toList
                                (date, hour, values)
                              } match {
                                case Success(v) => v
                                case Failure(e) =>
                                  errorFound = true
                                  JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error while extracting dates, hour and values in line ${idx + 1}, ${e.getMessage}", station.code, f.getName)
                                  LogUtil.printError(e)
                                  throw e
                              }

                              values.flatMap(value => {
                                // Each value must be exactly `channel=value`. A value with no `=`,
                                // or with more than one, raises a MatchError that drops every
                                // value on that line. Values on channels that are not configured
                                // are ignored.
                                val channel :: charValue :: Nil = value.split("=").toList
                                if (allChannels.contains(channel)) {
                                  // A date or hour that does not fit its pattern fails here, and
                                  // the whole line falls into the generic read-error branch.
                                  val parsedDate = DateUtil.getFullDate(Some(dtf.parseDateTime(date)), Some(htf.parseDateTime(hour))).get
                                  Some(
                                    GenericData(
                                      measureTime = parsedDate,
                                      measureDate = parsedDate,
                                      value = Some(charValue.toDouble * stationParameters.factor.getOrElse(1d) + stationParameters.offset.getOrElse(0d)),
                                      valueType = stationParameters.data.find(_.channels.split(",").contains(channel)).get.id,
                                      status = filters.status,
                                      qualification = filters.qualification,
                                      obtainingMode = filters.obtainingMode,
                                      producer = filters.producer,
                                      validator = filters.validator,
                                      manager = filters.manager,
                                      nature = filters.nature,
                                      codepoint = codepoint
                                    ))
                                } else None
                              })
                            }
                          } match {
                            // A non-blank line gives a sequence, possibly empty. A blank line
                            // gives None and reaches the next case.
                            case Success(values: Seq[GenericData]) => Some(values)
                            case Success(_) => None
                            case Failure(err: MatchError) =>
                              errorFound = true
                              JobLogUtil.log(jobExecutionId, JobState.INFO, s"Error while reading channel and values in line ${idx + 1},  ${err.getMessage}", station.code, f.getName)
                              LogUtil.printError(err)
                              None
                            case Failure(err) =>
                              errorFound = true
                              JobLogUtil.log(jobExecutionId, JobState.INFO, s"Error while reading file in line ${idx + 1}, ${err.getMessage}", station.code, f.getName)
                              LogUtil.printError(err)
                              None
                          }
                      }.flatten

                      // A manual import that asks for data returns its records without importing
                      // them and without marking the file processed.
                      if(jobParameters.isManualImport.contains(true) && jobParameters.returnsData.contains(true)){
                        JobLogUtil.log(jobExecutionId, JobState.END_DATA, "end integration of file imported ", station.code, f.getName)
                        data
                      } else {
                        try {
                          if (data.isEmpty) {
                            JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No records to import", station.code, f.getName)
                          } else {
                            JobLogUtil.log(jobExecutionId, JobState.INFO, s"${data.length} records read in file + ${f.getName}. Begin integration into database...", station.code, f.getName)
                            val stationType = StationType(filters.stationType.get)
                            // The same records and import options (mode and measure cote) go to
                            // the import that matches the station type. The result is written into
                            // the success log.
                            val results = stationType match {
                              case PIEZOMETRY => quavoTroDao.importPiezometryGeneric(station.id.toString, station.code, user, jobExecutionId, data, Some(ImportOptions(importMode = filters.importMode, measureCote = filters.measureCote)))
                              case IXTEDOR => quavoTroDao.importIxtedorGeneric(station.id.toString, station.code, user, jobExecutionId, data, Some(ImportOptions(importMode = filters.importMode, measureCote = filters.measureCote)))
                              case PLUVIOMETRY => quavoTroDao.importPluviometryGeneric(station.id.toString, station.code, user, jobExecutionId, data, Some(ImportOptions(importMode = filters.importMode, measureCote = filters.measureCote)))
                            }
                            JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"$results records imported with file : ${f.getName}", station.code, f.getName)
                          }
                        } catch {
                          // Interruption is passed on so the job can stop. Any other import
                          // failure is logged, and the file is still renamed and marked processed
                          // below.
                          case interrupted: InterruptedException => throw interrupted
                          case err: Exception =>
                            LogUtil.printError(err)
                            JobLogUtil.log(jobExecutionId, JobState.ERROR, err.getMessage, station.code, f.getName)
                        }
                        // The new name ends with a timestamp and `.DONE`. For example, `data.csv`
                        // then no longer matches a `*.csv` filter.
                        if (filters.renameProcessedFiles.contains(true)) {
                          val now = new DateTime()

                          val renameSucceded = f.renameTo(new File(s"${f.getAbsolutePath}.${now.toString("YYYMMddHHmmss")}.DONE"))
                          if (!renameSucceded)
                            JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Unable to rename file : ${f.getName}", station.code, f.getName)
                        }
                        // Every file that reaches this point is recorded as processed, whether its
                        // import succeeded or not.
                        JobLogUtil.setFileProcessed(f, jobExecutionId)
                        Seq()
                      }
                    }

                  // Files for unknown stations are marked processed too, so a run that skips
                  // logged files will not retry them.
                  case None =>
                    JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Can't find station in database with code : $stationTag, file : ${f.getName}", stationTag, f.getName)
                    JobLogUtil.setFileProcessed(f, jobExecutionId)
                    Seq()
                }
              } match {
                case Success(res) => res
                // Interruption ends the job, while every other failure is reported for this file
                // only.
                case Failure(interrupted: InterruptedException) => throw interrupted
                case Failure(err) =>
                  // An input with no lines, at most one byte long, is reported as a warning rather
                  // than an error. The manual-import placeholder file has length 0, so an empty
                  // decoded upload that fails with this message is also only a warning.
                  if(err.getMessage.contains("head of empty stream") && f.length() <= 1) {
                    JobLogUtil.log(jobExecutionId, JobState.WARNING, s"File corrupted :${f.getName}", stationParameters.stationCode.getOrElse(""), f.getName)
                    JobLogUtil.setFileProcessed(f, jobExecutionId)
                    Seq()
                  } else {
                    LogUtil.printError(err)
                    JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error while reading file :${f.getName}, error : ${err.getMessage}", stationParameters.stationCode.getOrElse(""), f.getName)
                    JobLogUtil.setFileProcessed(f, jobExecutionId)
                    Seq()
                  }
              }
            })
          }
        })
        // Only the manual-import branch contributes records, so the array is empty for imports
        // from files.
        if(jobParameters.returnsData.contains(true)) Json.toJson(returnedData).toString()
        else ""
      }
    )
  }

  // removes the ';' and "T001:" markers, then splits the line into its comma-separated fields
  def separateLine(line: String): Array[String] = line.replace(";", "").replace("T001:", "").split(",")

  /**
   * Paths are normalized first, so `/upload/../etc` resolves to `/etc` and is rejected. The prefix
   * test compares whole path elements, so `/upload2` is not inside `/upload`.
   */
  private def isInsideBaseDir(baseDir: String, dirPath: String): Boolean =
    baseDir.isEmpty || new File(dirPath).toPath.toAbsolutePath.normalize.startsWith(new File(baseDir).toPath.toAbsolutePath.normalize)
}
