/*
 * Reads MIS logger files for each station parameter set of an integration job and imports their
 * measures into piezometry, hydrometry or pluviometry, as the filters' station type says.
 * executeMISImport does all the work: it validates the job, resolves and checks the directory,
 * then lists and reads files (plain, gzip, or the base 64 content of a manual import). Each file
 * is split into blocks by station header, and each "date;time;value" line of a known sensor
 * becomes a GenericData. Line errors are logged and skipped; file errors are logged and the file
 * is still marked processed. A manual import with returnsData gives the measures back as JSON
 * instead of importing them.
 */
package mis

import java.io.{File, FileInputStream}
import java.util.zip.GZIPInputStream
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
import util.ZipUtil

import scala.io.Source
import scala.util.{Failure, Success, Try}

/**
 * MIS logger files: blocks each headed by a line <STATION>code</STATION><SENSOR>code</SENSOR><DATEFORMAT>YYYYMMDD</DATEFORMAT>
 * and followed by "date;time;value" lines. The sensors are the channels of the parameters' data types.
 */
class MISController @Inject()(implicit LogUtil: LogUtil,
                              quavoTroDao: QuavoTroDao, JobLogUtil: JobLogUtil, JobFileDao: JobFileDao,
                              HydrologicalStationDao: HydrologicalStationDao, PluviometerDao: PluviometerDao,
                              PointPrelDao: PointPrelDao,
                              piezometerDaeau: PiezometerDaeau) extends Model {

  /**
   * Station and sensor are captured trimmed, and the DATEFORMAT group is optional, so "<STATION>
   * AB12 </STATION><SENSOR>3</SENSOR>" gives ("AB12", "3", null); the null format becomes
   * "YYYYMMDD" where the header is matched. The trailing ".*" accepts anything after the tags.
   */
  private val header = """<STATION>\s*(.*?)\s*</STATION>\s*<SENSOR>\s*(.*?)\s*</SENSOR>(?:\s*<DATEFORMAT>\s*(.*?)\s*</DATEFORMAT>)?.*""".r

  /**
   * Only INTEGRATION_MIS starts an import, with no headers and module "WEB"; the returned string
   * is dropped.
   */
  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case INTEGRATION_MIS =>
        executeMISImport(message, Map(), "WEB", "JOB_USER")
      case _: String =>
        LogUtil.info(s"Bad routing key => $routingKey")
    }
  }

  override def getRoutingKey(): String = MIS_MODEL_TOPIC

  /**
   * The exception's message is logged as an ERROR of the execution, with an empty station code.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  /**
   * Returns "" or, for a manual import with returnsData, the data read as JSON instead of importing it.
   */
  def executeMISImport(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // Invalid job JSON is only logged and gives "".
    message.validate[JobParameters].fold(
      errors => {
        LogUtil.error(s"Error validate Json to execute integration :\n${JsError.toJson(errors).toString()}")
        ""
      },
      jobParameters => {
        implicit val jobExecutionId: Long = jobParameters.jobExecutionId
        // This local value shadows the method's user parameter, so imports are always written
        // under the job's user, and the job must carry one.
        val user: String = jobParameters.user.get
        val parameters: Seq[MISParameters] = getParameters[MISParameters](jobParameters, jobExecutionId, JobLogUtil)
        val filters: MISFilter = getFilters(jobParameters, jobExecutionId, JobLogUtil, new MISFilter())
        // UPLOAD_DIRECTORY unset gives an empty base, which isInsideBaseDir accepts for any path.
        val baseDir = StringUtil.getPath(sys.env.getOrElse("UPLOAD_DIRECTORY", ""))
        val directory = StringUtil.getPath(s"$baseDir${jobParameters.path.getOrElse("")}")
        // "-999; 9999" gives Seq("-999", "9999"). These are compared with each line's raw value
        // text, before any comma is turned into a dot.
        val excludedValues = filters.excludedValue.map(_.split(";").map(_.trim).toSeq).getOrElse(Nil)
        // The filters must name a station type, and only these three types are matched below.
        val stationType = StationType(filters.stationType.get)
        val stationsCodes: Seq[StationCode] = stationType match {
          // Old and new BSS codes are added with the same id, so a header may name a piezometer by
          // any of its codes.
          case PIEZOMETRY => (piezometerDaeau.getAllCodes() ++ piezometerDaeau.getAllOldOrNewBssCodes()).map(c => StationCode(c.id.toInt, c.code, None))
          case IXTEDOR => HydrologicalStationDao.getCodes()
          case PLUVIOMETRY => PluviometerDao.getCodes()
        }
        val returnedData = parameters.flatMap(stationParameters => {
          // This is read again for each parameter set, so files marked by an earlier set are seen.
          val processedFiles = JobLogUtil.getProcessedFileNames(jobExecutionId)
          val filter = stationParameters.filter.getOrElse("*.mis")
          val stationCode = stationParameters.stationCode.getOrElse("")
          // Joining the two paths can double a slash, which is collapsed here.
          val dirPath = s"$directory${StringUtil.getPath(stationParameters.directory.getOrElse(""))}".replace("//", "/")
          // Both paths are made absolute and normalized first, so a directory using ".." can't
          // leave the upload directory; the throw is outside the per-file Try and ends the whole
          // job.
          if (!isInsideBaseDir(baseDir, dirPath)) {
            JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Directory outside of upload directory : $dirPath", stationCode, "")
            throw new Exception(s"Directory outside of upload directory : $dirPath")
          }
          if (!new File(dirPath).exists()) {
            JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Directory not found : $dirPath", stationCode, "")
            throw new Exception(s"Directory not found : $dirPath")
          }
          // Archives are unzipped before listing, so the extracted files are matched by the
          // filter.
          if (filters.zipFile.contains("zip")) ZipUtil.unzipFiles(dirPath)
          val files = new File(dirPath).listFiles.filter(f => fileMatchFilter(filter, f.getName))
          // With dontProcessFilesInLogs, names already logged as processed by this job are
          // skipped.
          val filesToProcess = if (filters.dontProcessFilesInLogs.contains(true)) {
            files.filter(f => !processedFiles.contains(f.getName))
          } else files

          // A manual import goes on without files, since its content comes with the job
          // parameters.
          if (filesToProcess.length <= 0 && !jobParameters.isManualImport.contains(true)) {
            JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, s"No files to process with filter $filter", stationCode)
            Seq()
          } else {
            // The placeholder file makes the loop run once for a manual import; its name is "" in
            // logs.
            val toProcess: Seq[File] = if (jobParameters.isManualImport.contains(true)) Seq(new File("")) else filesToProcess.toSeq
            toProcess.flatMap(f => {
              Try {
                val lines = if (jobParameters.isManualImport.getOrElse(false))
                  Source.fromBytes(Base64.decodeBase64(jobParameters.fileContent.get)).getLines().toSeq
                else if (filters.zipFile.contains("gzip")) {
                  val in = new FileInputStream(f)
                  // toList reads every line before the stream is closed; getLines is lazy, so
                  // closing first would lose the lines.
                  try Source.fromInputStream(new GZIPInputStream(in)).getLines().toList finally in.close()
                } else {
                  val source = Source.fromFile(f.getAbsolutePath)
                  try source.getLines().toList finally source.close()
                }

                // Each header starts a block: (station tag, sensor, date format) followed by its lines.
                var current: Option[(String, String, String)] = None
                // current changes as lines are visited in order, so each data line takes the
                // latest header before it. Lines before any header are dropped, and idx is
                // 0-based.
                val blocks = lines.zipWithIndex.flatMap { case (line, idx) =>
                  line.trim match {
                    case header(station, sensor, dateFormat) =>
                      current = Some((station.toUpperCase, sensor, Option(dateFormat).getOrElse("YYYYMMDD")))
                      None
                    case "" => None
                    case dataLine => current.map(block => (block, dataLine, idx))
                  }
                }.groupBy(_._1._1).toSeq

                // Grouping by station tag merges every block of the same station in the file,
                // whatever its sensor.
                blocks.flatMap { case (stationTag, blockLines) =>
                  // A stationCode in the parameters overrides every header, so all blocks of the
                  // file go to that one station. Header tags are uppercased; the parameter code is
                  // not.
                  val usedCode = if (stationCode.nonEmpty) stationCode else stationTag
                  stationsCodes.find(_.code == usedCode) match {
                    case None =>
                      JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Can't find station in database with code : $stationTag, file : ${f.getName}", stationTag, f.getName)
                      Seq()
                    case Some(station) =>
                      // The sampling point is matched trimmed and case-insensitively; no match
                      // leaves codepoint empty.
                      val codepoint =
                        if (stationParameters.pointPrelevement.exists(_.trim.nonEmpty))
                          PointPrelDao.getPoints(stationType, station.id)
                            .find(_.code.trim.toLowerCase == stationParameters.pointPrelevement.get.trim.toLowerCase)
                            .map(_.point)
                        else None
                      val data: Seq[GenericData] = blockLines.flatMap { case ((_, sensor, fileDateFormat), line, idx) =>
                        // The first data type whose comma-separated channels hold the sensor is
                        // used; a sensor in no data type has its lines dropped without a log.
                        stationParameters.data.find(_.channels.split(",").map(_.trim).contains(sensor)).flatMap { dataType =>
                          Try {
                            // Fewer than three fields fail this match inside the Try and are
                            // logged as an INFO line error.
                            val date :: time :: value :: _ = line.split(";").map(_.trim).toList
                            // The filters' date format, when set, overrides the header's for every
                            // block.
                            val dtf = DateTimeFormat.forPattern(DateUtil.correctDateFormat(filters.dateFormat.getOrElse(fileDateFormat)))
                            // Two colons mean seconds: "08:30:15" uses HH:mm:ss, "08:30" uses
                            // HH:mm.
                            val htf = DateTimeFormat.forPattern(if (time.count(_ == ':') == 2) "HH:mm:ss" else "HH:mm")
                            val parsedDate = DateUtil.getFullDate(Some(dtf.parseDateTime(date)), Some(htf.parseDateTime(time))).get
                            // Excluded values are dropped silently. "12,5" with factor 2 and
                            // offset 1 gives 12.5 × 2 + 1 = 26.0.
                            if (excludedValues.contains(value)) None
                            else Some(GenericData(parsedDate, parsedDate,
                              Some(value.replace(",", ".").toDouble * stationParameters.factor.getOrElse(1d) + stationParameters.offset.getOrElse(0d)),
                              dataType.dataType, filters.status, filters.qualification, filters.obtainingMode, filters.producer,
                              filters.validator, filters.manager, filters.nature, codepoint = codepoint))
                          } match {
                            case Success(measure) => measure
                            case Failure(err) =>
                              JobLogUtil.log(jobExecutionId, JobState.INFO, s"Error while reading line ${idx + 1}, ${err.getMessage}", station.code, f.getName)
                              None
                          }
                        }
                      }
                      // Data is kept only for a manual import asking for it; otherwise it is
                      // imported and the block gives nothing back.
                      if (jobParameters.isManualImport.contains(true) && jobParameters.returnsData.contains(true)) data
                      else {
                        if (data.isEmpty) {
                          JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No records to import", station.code, f.getName)
                        } else {
                          val options = Some(ImportOptions(importMode = filters.importMode, measureCote = filters.measureCote, fileName = Some(f.getName)))
                          val results = stationType match {
                            // The station id is passed as text with the code, the user and this
                            // file's name in the options.
                            case PIEZOMETRY => quavoTroDao.importPiezometry(station.id.toString, station.code, user, jobExecutionId, data, options)
                            case IXTEDOR => quavoTroDao.importIxtedor(station.id.toString, station.code, user, jobExecutionId, data, options)
                            case PLUVIOMETRY => quavoTroDao.importPluviometry(station.id.toString, station.code, user, jobExecutionId, data, options)
                          }
                          JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"$results records imported with file : ${f.getName}", station.code, f.getName)
                        }
                        Seq()
                      }
                  }
                }
              } match {
                // Only files read from the directory are renamed or marked. A failed rename is
                // logged, but the file is still marked processed.
                case Success(res) =>
                  if (!jobParameters.isManualImport.contains(true)) {
                    if (filters.renameProcessedFiles.contains(true) &&
                      !f.renameTo(new File(s"${f.getAbsolutePath}.${new DateTime().toString("yyyyMMddHHmmss")}.DONE")))
                      JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Unable to rename file : ${f.getName}", stationCode, f.getName)
                    JobLogUtil.setFileProcessed(f, jobExecutionId)
                  }
                  res
                // An interruption is rethrown so the job stops instead of logging it as a file
                // error.
                case Failure(interrupted: InterruptedException) => throw interrupted
                // A failing file is still marked processed, so dontProcessFilesInLogs won't retry
                // it.
                case Failure(err) =>
                  LogUtil.printError(err)
                  JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error while reading file :${f.getName}, error : ${err.getMessage}", stationCode, f.getName)
                  JobLogUtil.setFileProcessed(f, jobExecutionId)
                  Seq()
              }
            })
          }
        })
        // Without a manual import, nothing is collected, so returnsData alone gives "[]".
        if (jobParameters.returnsData.contains(true)) Json.toJson(returnedData).toString()
        else ""
      }
    )
  }

  /**
   * Path.startsWith compares whole name elements, so "/upload2/x" is not inside "/upload".
   */
  private def isInsideBaseDir(baseDir: String, dirPath: String): Boolean =
    baseDir.isEmpty || new File(dirPath).toPath.toAbsolutePath.normalize.startsWith(new File(baseDir).toPath.toAbsolutePath.normalize)
}
