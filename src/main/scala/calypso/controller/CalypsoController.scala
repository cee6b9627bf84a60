/*
 * Consumes integration job messages, unzips an upload directory and imports semicolon-separated
 * files of dated values into material chronicles. A message on the integration routing key is
 * parsed as JobParameters, and each CalypsoParameters entry of the job then supplies a
 * subdirectory, a file-name filter, a list of codes and a rename flag. For each matching file,
 * rows whose first column is a listed code produce one chronicle per material found for that code,
 * skipping dates already stored. Progress, warnings and per-file outcomes go to the job log under
 * the message's jobExecutionId.
 */
package calypso.controller

import java.io.File

import api.Model
import calypso.dao.{MatChronicleDao, VariousMaterielDao}
import calypso.model.CalypsoParameters
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import javax.inject.Inject

import fr.aquasys.daeau.materiel.domain.model.MaterielChronicle
import fr.aquasys.rabbitmq.util.LogUtil
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import play.api.libs.json.{JsError, JsValue}
import util.{ErrorUtil, ZipUtil}

import scala.io.Source
import scala.util.{Failure, Success, Try}

class CalypsoController @Inject()(implicit JobLogUtil: JobLogUtil, variousMaterielDao: VariousMaterielDao, matChronicleDao: MatChronicleDao, LogUtil: LogUtil) extends Model {

  private val dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")

  /**
   * Both paths are resolved canonically, so ".." segments cannot lead outside baseDir. An empty
   * baseDir disables the check, and the path is returned unchanged when it passes.
   */
  private def checkDirectory(baseDir: String, path: String): String = {
    if (baseDir.nonEmpty) {
      val base = new File(baseDir).getCanonicalFile.toPath
      if (!new File(path).getCanonicalFile.toPath.startsWith(base)) {
        throw new IllegalArgumentException("Invalid directory : " + path)
      }
    }
    path
  }

  override def getRoutingKey(): String = IntegrationEngineRouting.CALYPSO_MODEL_TOPIC

  override def handleError(e: Exception, jobExecutionId: Long): Unit = JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")

  /**
   * Messages on any other routing key are only logged and then dropped.
   */
  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_CALYPSO => execute(message)
      case e: String => LogUtil.info("Bad routing key => " + e)
    }
  }

  def execute(message: JsValue): Unit = message.validate[JobParameters].fold(
    errors => {
      LogUtil.error("Fail to parse json :\n" + JsError.toJson(errors).toString)
    },
    parameters => {
      try {
        implicit val jobExecutionId: Long = parameters.jobExecutionId
        val user = parameters.user.getOrElse("")
        val baseDir = sys.env.getOrElse("UPLOAD_DIRECTORY", "")
        // The relative path is concatenated without a separator, for example "/data" + "/job1"
        // gives "/data/job1".
        val directory = checkDirectory(baseDir, baseDir + parameters.path.getOrElse(""))
        // Nothing is imported when unzipFiles returns false, and no job log entry is written for
        // that case here.
        if(ZipUtil.unzipFiles(directory)) {
          val params = JobUtil.getParameters[CalypsoParameters](parameters, jobExecutionId)

          params.foreach(p => {
            val subDir = p.directory.getOrElse("")
            val rename = p.rename.getOrElse(false)
            val filter = p.filter.getOrElse("*.csv")
            val codes = p.codes.getOrElse(Nil)
            // For a missing or non-directory path, listFiles returns null. The length call then
            // throws, and the outer catch logs the job as ERROR.
            val testFiles = new File(checkDirectory(baseDir, directory + subDir)).listFiles()
            JobLogUtil.log(jobExecutionId, JobState.INFO, "nombre de fichier calypso à traiter avant le filtre : " + testFiles.length
              + " dans le dossier " + directory + subDir, "")
            // Filter is either an exact file name or a "prefix*suffix" pattern
            val splitted: Seq[String] = filter.split("\\*", -1)
            // The filter "data*.csv" splits into "data" and ".csv", so "data_01.csv" matches by
            // prefix and suffix. "*.csv" gives an empty prefix because of the -1 limit. A filter
            // without "*" yields one element and requires an exact name.
            val start = if (splitted.nonEmpty) splitted.head else filter
            val end = if (splitted.length > 1) splitted(1) else ""
            val filesToProcess = testFiles.filter(f =>
              if(splitted.length == 1)
                f.getName == filter
              else
                f.getName.startsWith(start) && f.getName.endsWith(end)
            )
            JobLogUtil.log(jobExecutionId, JobState.INFO, "nombre de fichier calypso à traiter après le filtre : " + filesToProcess.length
              + " dans le dossier " + directory + subDir, "")

            if (filesToProcess.length > 0) {
              for (f <- filesToProcess) {
                Try {
                  JobLogUtil.log(jobExecutionId, JobState.INFO, "traitement du fichier " + f.getName, "")

                  val bufferedSource = Source.fromFile(f)
                  // The header row is dropped and the fold counts inserted chronicles. Column 0 is
                  // the code, column 1 a date in dateFormat, and column 2 an optional value that
                  // becomes None if it is not numeric. A missing column 1 or an unparsable date on
                  // a listed code throws and abandons the whole file.
                  val result = try bufferedSource.getLines().drop(1).foldLeft(0) { (acc, s) =>
                    val split = s.split(";").map(_.trim)
                    if (codes.contains(split(0))) {
                      val ids = variousMaterielDao.getAllByCode(split(0))
                      if (ids.isEmpty) {
                        JobLogUtil.log(jobExecutionId, JobState.WARNING, "No mats for code " + split(0), split(0))
                        acc
                      } else {
                        val date = dateFormat.parseDateTime(split(1))
                        val m = Try(split(2).toDouble).toOption
                        val r = ids.map { id =>
                          val mc = MaterielChronicle("divers", id, 2, Some(date), m, None, None)
                          // Existence is checked per material and date, so re-importing the same
                          // rows inserts nothing. A failing check or insert counts 0 without
                          // stopping other materials. For example, three materials with one
                          // already holding the date give r = 2.
                          Try(matChronicleDao.exist(id, date)).map(b => if (!b) {
                            matChronicleDao.insert(mc)
                            1
                          } else 0) match {
                            case Failure(exception) => ErrorUtil.error(exception.getMessage, Some(exception), split(0), logUtil)
                              0
                            case Success(b) => b
                          }
                        }.sum
                        JobLogUtil.log(jobExecutionId, JobState.INFO, "Insert chronique of " + date.toString + " for " + r + " material(s)", split(0))
                        r + acc
                      }
                    } else {
                      acc
                    }
                  } finally bufferedSource.close()

                  // The file is marked processed only after all its rows were read. A failure
                  // earlier leaves it unmarked and unrenamed.
                  JobLogUtil.setFileProcessed(f, jobExecutionId)
                  if (rename) {
                    val now = new DateTime()
                    // The appended timestamp and ".DONE" change the extension, so a suffix filter
                    // such as "*.csv" skips the file on later runs.
                    if(!f.renameTo(new File(f.getAbsolutePath + "." + now.toString("YYYMMddHHmmss") + ".DONE"))){
                      LogUtil.error("Error to rename file " + f.getName)
                      JobLogUtil.log(jobExecutionId, JobState.WARNING, "Error to rename file " + f, " ")
                    }
                  }

                  JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "End : " + f.getName + " " + result + " insertions", "")
                } match {
                  // A failure in one file is logged, and the loop continues with the next file.
                  case Failure(error) => LogUtil.printError(error)
                    JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't read file data, possible corrupted file : " + f.getName, "")
                    None
                  case Success(_) => None
                }
              }
            } else {
              JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "Nothing to do", "")
              None
            }
          })
        }
      } catch {
        // Interruption is rethrown rather than swallowed. Any other exception marks the job as
        // ERROR.
        case e: InterruptedException =>
          throw e
        case e: Exception =>
          e.printStackTrace()
          LogUtil.printError(e)
          JobLogUtil.log(parameters.jobExecutionId, JobState.ERROR, e.getMessage, "")
      }
    }
  )
}
