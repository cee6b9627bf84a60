/*
 * Reads the DDASS distribution job message and, for each EDILABO parameter set, unzips and lists
 * the matching XML files of its sub-directory, then hands each parsed file to
 * EdilaboController.processFileRAI. Files are handled one by one: a failure is logged for that
 * file and the next one goes on. Whatever the outcome, every file is marked as processed in the
 * job logs. Renaming to .DONE happens only after a success, and only when the parameters ask for
 * it.
 */
package Quality.ddassDistri.controller

import java.io.File
import javax.inject.{Inject, Singleton}
import javax.xml.parsers.SAXParserFactory

import Quality.edilabo.controller.EdilaboController
import Quality.edilabo.model.EdilaboParameters
import api.Model
import constant.{ImportMode, IntegrationType}
import fr.aquasys.daeau.job.itf.JobFileDao
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import model.ImportQualityDefaultValue
import play.api.libs.json.{JsError, JsValue}
import util.{JobParametersUtil, ZipUtil}

import scala.util.{Failure, Success, Try}
import scala.xml.XML

/**
 * Imports the laboratory result files of the water distribution (EDILABO results, labo*.xml by default) into quality
 * data, through the EDILABO results import. The parameters are those of the EDILABO import.
 */
@Singleton
class DdassDistriController @Inject()(implicit edilaboController: EdilaboController, JobFileDao: JobFileDao,
                                      LogUtil: LogUtil, JobLogUtil: JobLogUtil) extends Model {
  import Quality.edilabo.model.EdilaboParameters._

  override def getRoutingKey(): String = IntegrationEngineRouting.INTEGRATION_FICHIER_DDASS_DISTRI

  /**
   * The error is logged with an empty station code.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")

  override def execute(routingKey: String, message: JsValue): Unit = routingKey match {
    case IntegrationEngineRouting.INTEGRATION_FICHIER_DDASS_DISTRI => executeImport(message)
    // Any other routing key is logged and ignored.
    case _: String => LogUtil.info("Bad routing key => " + routingKey)
  }

  /**
   * Invalid JSON is only printed to the application log, because no job execution id is known yet
   * to log against.
   */
  def executeImport(message: JsValue): Unit = message.validate[JobParameters].fold(
    error => LogUtil.error("Error validate Json to execute integration :\n" + JsError.toJson(error).toString()),
    jobParameters => {
      val jobExecutionId = jobParameters.jobExecutionId
      val user = jobParameters.user.getOrElse("")
      // The upload root and the job path are joined without a separator, and both are empty when
      // missing.
      val directory = sys.env.getOrElse("UPLOAD_DIRECTORY", "") + jobParameters.path.getOrElse("")
      val parameters: Seq[EdilaboParameters] = JobUtil.getParameters(jobParameters, jobExecutionId)
      // Whether stations are integrated is passed unchanged to processFileRAI for every file.
      val stationIntegration = JobParametersUtil.hasDataType(jobParameters, IntegrationType.STATION_INTEGRATION)
      // An import mode given in the data types wins; a data or full data integration imports every sample of the files
      val importMode = jobParameters.dataTypes.getOrElse(Nil).find(_.startsWith(ImportMode.DATA)).orElse(
        if (JobParametersUtil.hasDataType(jobParameters, IntegrationType.DATA_FULL_INTEGRATION) ||
          JobParametersUtil.hasDataType(jobParameters, IntegrationType.DATA_INTEGRATION)) Some(ImportMode.ADD_NEW_DATA) else None)

      parameters.foreach(param => {
        val subDir = param.directory.getOrElse("")
        val filter = param.filter.getOrElse("labo*.xml")
        // When unzipping fails, this parameter set is skipped and none of its files are listed.
        if (ZipUtil.unzipFiles(directory + subDir, Some(filter))(JobLogUtil, jobExecutionId)) {
          // dontProcessFilesInLogs is passed on so that files already found in the job logs can be
          // left out, as the warning below reports.
          val files = JobParametersUtil.getFilesToProcess(directory + subDir, jobParameters, Some(filter), param.dontProcessFilesInLogs, "*.xml")
          if (files.isEmpty) {
            JobLogUtil.log(jobExecutionId, JobState.WARNING, "No files to process (due to filter or files found on job logs) " + directory + subDir, "")
          }
          files.foreach(f => {
            JobLogUtil.log(jobExecutionId, JobState.INFO, "Threatment of  file " + f.getName, " ", f.getName)
            Try {
              // external entities and DTDs are never fetched
              val parserFactory = SAXParserFactory.newInstance()
              parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
              parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
              parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
              // A new parser is built for each file, with the three features above turned off.
              val xml = XML.withSAXParser(parserFactory.newSAXParser()).loadFile(f)
              edilaboController.processFileRAI(None, importMode, xml, param.histoPurge.getOrElse(false), stationIntegration,
                Some(jobExecutionId), param.campaignId, None, Some(ImportQualityDefaultValue.parseFromEDILABOParameters(param)),
                param.create.getOrElse(false), f.getName, user)
            } match {
              case Success(_) =>
                // The new name is the absolute path followed by "." plus a YYYYMMddHHmmss
                // timestamp and ".DONE". When renameTo returns false, the file keeps its name and
                // only a warning is logged.
                if (param.rename.getOrElse(false) && !f.renameTo(new File(f.getAbsolutePath + "." + new org.joda.time.DateTime().toString("YYYYMMddHHmmss") + ".DONE"))) {
                  JobLogUtil.log(jobExecutionId, JobState.WARNING, "Error to rename file " + f.getName, " ", f.getName)
                }
              // A failed file is never renamed. Its error goes to both the application log and the
              // job log.
              case Failure(error) =>
                LogUtil.printError(error)
                JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't read file data, possible corrupted file : " + f.getName, "", f.getName)
            }
            JobLogUtil.setFileProcessed(f, jobExecutionId)
          })
        }
      })
    })
}
