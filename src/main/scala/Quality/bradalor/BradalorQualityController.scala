/*
 * Imports water-quality XML files for a job. The job's JSON parameters name an upload directory,
 * which is unzipped first. Each parameter set then picks files by a name pattern, can validate
 * them against an XSD, and reads every Qualite node in them. For each node, the station code is
 * looked up among the known qualitometer codes, or a minimal qualitometer is inserted through
 * buildQualitometer, and the accepted samples go to the ADES measure import. The code list is
 * loaded once per job and grows in memory as stations are created, and errors are logged per node
 * and per file so processing carries on.
 */
package Quality.bradalor

import java.io.File

import Quality.GenericFilter
import Quality.ades.controller.AdesQualityDataImport
import Quality.ades.dao.OperationDao
import ades.dao.rpc.StationDao
import constant.{ImportMode, IntegrationType, JobState}
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.daeau.quality.domain.QualitometerWithLinks
import fr.aquasys.daeau.quality.itf.QualitometerDao
import fr.aquasys.daeau.quality.model.QualitometerCode
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import quavoTro.itf.QuavoTroDao
import javax.inject.Inject
import javax.xml.parsers.SAXParserFactory
import org.joda.time.DateTime
import org.joda.time.format.{DateTimeFormat, DateTimeFormatter}
import play.api.libs.json.{JsError, JsValue}
import play.api.libs.ws.WSClient
import bradalor.model.BradalorParameters
import util.{JobParametersUtil, ZipUtil, xsd}

import scala.collection.mutable.ListBuffer
import scala.util.{Failure, Try}
import scala.xml.XML

/**
 * Holds no per-job state apart from the two formatters; everything tied to one job lives in local
 * values of executeImportFichierQuality.
 */
class BradalorQualityController @Inject()(implicit ws: WSClient, adesQualitometerIntegration: AdesQualityDataImport,
  qualitometerDao: QualitometerDao, stationDao: StationDao, operationDao: OperationDao,
  LogUtil: LogUtil, JobLogUtil: JobLogUtil, quavoTroDao: QuavoTroDao) {

  private val dateFormatter: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss")
  /**
   * Day-only pattern used to parse the optional DateDebutReference and DateFinReference texts.
   */
  private val dateFormatterLigth: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd")

  /** Execute file import for quality
    *
    * @param message job parameters as JSON
    */
  def executeImportFichierQuality(message: JsValue) = {
    // Invalid JSON is only written to the application log, because without parsed parameters there
    // is no jobExecutionId to write a job log against.
    message.validate[JobParameters].fold(
      error => {
        LogUtil.error("Error validate Json to execute integration :\n" + JsError.toJson(error).toString())
      },
      jobParameters => {
        val jobExecutionId = jobParameters.jobExecutionId
        val user = jobParameters.user.get
        val errorList = ListBuffer.empty[Int]
        // Only the first GenericFilter parameter set is used, and its excluded producers apply to
        // every file of the job.
        val filters: GenericFilter = JobUtil.getParameters[GenericFilter](jobParameters, jobExecutionId, JobLogUtil).head
        val excludedProducers: Option[Seq[Int]] = filters.excludedProducers
        val baseDir = sys.env.getOrElse("UPLOAD_DIRECTORY", "")
        // Paths are joined as plain strings, so any separators must already be in the environment
        // value, the job path or the parameter subdirectory; an unset UPLOAD_DIRECTORY leaves a
        // relative path.
        val directory: String = baseDir + jobParameters.path.getOrElse("")
        var qualitosCodes = qualitometerDao.getAllOldOrNewBssCodes ++ qualitometerDao.getAllCodes

        // unzip
        if (ZipUtil.unzipFiles(directory)(JobLogUtil, jobExecutionId)) {
          val stationIntegration = jobParameters.dataTypes.getOrElse(Seq.empty).find(dt => dt.equals(IntegrationType.STATION_INTEGRATION))
          val parameters = JobUtil.getParameters[BradalorParameters](jobParameters, jobExecutionId, JobLogUtil)
          val dataReplaceIntegration: Boolean = JobParametersUtil.hasDataType(jobParameters, ImportMode.REPLACE_HISTO)
          // The first data type containing "DATA" becomes the import mode passed to every insert,
          // falling back to ADD_NEW_DATA.
          val importMode: String = jobParameters.dataTypes.getOrElse(Seq.empty).find(dt => dt.contains("DATA"))
            .getOrElse(ImportMode.ADD_NEW_DATA)
          // Each parameter set is handled on its own, with its own subdirectory, filter,
          // validation and rename flags and campaign id.
          for (param <- parameters) {
            val subDir = param.directory.getOrElse("")
            val validation = param.validation.getOrElse(false)
            val rename = param.rename.getOrElse(false)
            val filter = param.filter.getOrElse("QESOUT*.xml")
            // listFiles returns null when the path is not a readable directory, which is treated
            // as having no files.
            val testFiles = Option(new File(directory + subDir).listFiles()).getOrElse(Array.empty[File])
            LogUtil.debug("nombre de fichier bradalor à traiter avant le filtre : " + testFiles.length + s" dans le dossier $directory$subDir")
            // The -1 limit keeps trailing empty parts: "QESOUT*.xml" gives ["QESOUT", ".xml"], and
            // "QESOUT*" gives ["QESOUT", ""], so any suffix matches. Only the first two parts are
            // used, so text after a second '*' is ignored.
            val splitted: Seq[String] = filter.split("\\*", -1)
            val starts = if (splitted.nonEmpty) splitted.head else filter
            val ends = if (splitted.length > 1) splitted(1) else ""
            // without '*' the filter is an exact file name, otherwise a prefix*suffix pattern
            val filesToProcess = testFiles.filter(f => if (splitted.length == 1) f.getName.equals(filter) else f.getName.startsWith(starts) && f.getName.endsWith(ends))
            LogUtil.debug("nombre de fichier bradalor à traiter après le filtre : " + filesToProcess.length + s" dans le dossier $directory$subDir")
            JobLogUtil.log(jobExecutionId, JobState.INFO, "nombre de fichier bradalor à traiter après le filtre : " + filesToProcess.length + s" dans le dossier $directory$subDir", "")
            if (filesToProcess.length > 0) {
              filesToProcess.foreach(f => {
                Try({
                  LogUtil.debug("traitement du fichier " + f)
                  val parserFactory = SAXParserFactory.newInstance()
                  // no external entities or DTDs are loaded from the files
                  parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                  parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                  parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                  val xmlResult = XML.withSAXParser(parserFactory.newSAXParser()).loadFile(f)
                  // When validation is off, the file is treated as a success with no messages.
                  // Otherwise a status other than 200 sends it to the error branch, where it is
                  // neither imported nor renamed.
                  val (resultNb, resultString) = if (validation) xsd.validate(xmlResult, "bradalor.xsd", Some(jobParameters.jobExecutionId)) else (200, "")
                  if (resultNb == 200) {
                    if (resultString.length > 0) {
                      // Each newline-separated validation message is logged against the file at
                      // INFO level.
                      resultString.split("\n").map(res => {
                        JobLogUtil.log(jobExecutionId, JobState.INFO, "warning in file " + res, " ", f.getName)
                      })
                    }
                    val noeudatraiter = xmlResult \\ "Qualite"

                    val dteDebRef = if ((xmlResult \\ "DateDebutReference").text.isEmpty) None else Some(dateFormatterLigth.parseDateTime((xmlResult \\ "DateDebutReference").text))
                    val dteFinRef = if ((xmlResult \\ "DateFinReference").text.isEmpty) None else Some(dateFormatterLigth.parseDateTime((xmlResult \\ "DateFinReference").text))
                    // An exception in a Qualite node skips that node only. It is logged, and the
                    // file is still renamed below.
                    noeudatraiter.foreach(channelNode => try {
                        val schemeID = channelNode \\ "PointEau" \\ "CdNationalPointEau"
                        // Takes the first CdNationalPointEau under the node's PointEau and keeps
                        // only the text before the first '/', so "ABC/1" yields "ABC".
                        val station = schemeID.head.text
                        val bss = station.split('/').head
                        gestionStation(bss, jobExecutionId, stationIntegration, "quality", qualitosCodes) match {
                          case None =>
                            JobLogUtil.log(jobExecutionId, JobState.WARNING, "Station not found", bss, f.getName)
                          case Some(id) =>
                            if (!qualitosCodes.exists(_.code.equalsIgnoreCase(bss))) qualitosCodes :+= QualitometerCode(id.toDouble, bss)
                            JobLogUtil.log(jobExecutionId, JobState.INFO, "Parsing file ...", bss, f.getName)
                            // Only Prelevement nodes whose Action attribute is exactly "A" or "M"
                            // are imported; any other value, or no attribute, is dropped.
                            val samples = channelNode \\ "Prelevement" filter (node => ((node \ "@Action").text.equals("A") || (node \ "@Action").text.equals("M")))
                            adesQualitometerIntegration.insertMeasures(samples, bss, id, jobExecutionId, dataReplaceIntegration, excludedProducers, Some(importMode), param.campaignId, Some(f.getName))
                        }
                    } catch {
                      case ie: InterruptedException => throw ie
                      case ex: Exception =>
                        LogUtil.printError(ex)
                        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error in a Qualite node : " + ex.getMessage, " ", f.getName)
                    })
                    if (rename) {
                      val now = new DateTime()
                      // A failed rename only produces a warning. The file then keeps its name and
                      // still matches the filter on a later run.
                      if (!f.renameTo(new File(f.getAbsolutePath + "." + now.toString("YYYMMddHHmmss") + ".DONE"))) {
                        LogUtil.error("Error to rename file " + f)
                        JobLogUtil.log(jobExecutionId, JobState.WARNING, "Error to rename file " + f, " ", f.getName)
                      }
                    }
                  } else {
                    LogUtil.error(resultString + f)
                    JobLogUtil.log(jobExecutionId, JobState.ERROR, resultString + f, " ", f.getName)
                  }
                }) match {
                  case Failure(t) => {

                    LogUtil.printError(t)
                    JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't read file data, possible corrupted file : " + f.getName, "", f.getName)
                    None
                  }
                  case _ => None
                }
              })
            } else None
          }

        }
      })
  }

  /**
   * Returns the id of the qualitometer whose code equals bss, ignoring case, or creates one. The
   * stationIntegration argument does not change the result for a known code. For a new code, a
   * positive first element of the insert result means its second element is the new id; otherwise
   * None is returned, and the caller logs "Station not found".
   */
  def gestionStation(bss: String, jobExecutionId: Long, stationIntegration: Option[String], typ: String, qualitosCodes: Seq[QualitometerCode]): Option[Long] = {
    // Codes are compared case-insensitively and the first match wins. The code list is read once
    // per job, at the start; the caller adds each station created during this run.
    qualitosCodes.find(c => c.code.toLowerCase == bss.toLowerCase) map (_.id) match {
      case Some(id) =>
        stationIntegration match {
          case Some(si) if IntegrationType.STATION_INTEGRATION == si => Some(id.toLong)
          case _ => Some(id.toLong)
        }
      case None =>
        val qualitometer = buildQualitometer(None, bss, jobExecutionId)
        val res = qualitometerDao.insert(qualitometer)
        if (res.get._1 > 0) {
          JobLogUtil.log(jobExecutionId, JobState.INFO, "Station created", bss)
          Some(res.get._2.toLong)
        } else {
          None
        }
    }
  }

  /**
   * Builds a qualitometer where only the code, one field set to "0" and the job execution id,
   * narrowed to Int, are filled in, with every other field None; the caller passes None for id so
   * that the insert supplies it.
   */
  def buildQualitometer(id: Option[Double], code: String, jobExecutionId: Long): QualitometerWithLinks = {
    QualitometerWithLinks(id, Some(code), None, None, None, None,
      None, None, None, None, None,
      None, None, None, None, None,
      None, None, None, None, None,
      None, None, None, Some("0"), None,
      None, None, None, None, None,
      None, None, None, None, None,
      None, None, None, None, None,
      None, None, None, None, None,
      None, None, None, None, Some(jobExecutionId.toInt),
      None, None, None, None, None,
      None, None, None, None, None,
      None, None, None, None, None,
      None, None, None, None, None,
      None, None)
  }
}
