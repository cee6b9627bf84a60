/*
 * Imports a semicolon-separated RPG file from the upload DATA directory when a message arrives on
 * the import routing key. execute hands that key to importRPG, which validates the job parameters
 * and maps each data line to a DataRPG. The succession type of each line is resolved through the
 * Sandre list; the rows are then bulk inserted or updated and the file is deleted. Progress,
 * warnings and results go to the job log under the job's execution id, where handleError also
 * records failures.
 */
package agri.rpg.controller

import javax.inject.{Inject, Singleton}

import api.Model
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.daeau.referentials.cultures.itf.RPGDao
import fr.aquasys.daeau.referentials.cultures.model.DataRPG
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.{FileUtil, JobLogUtil}
import org.joda.time.DateTime
import play.api.libs.json.JsValue

import scala.io.Source

@Singleton
class RPGController @Inject()(
  implicit JobLogUtil: JobLogUtil, rpgDao: RPGDao, sandreCodeDao: SandreCodeDao, LogUtil: LogUtil) extends Model {

  override def getRoutingKey(): String = IntegrationEngineRouting.INTEGRATION_MANUALLY_RPG_IMPORT_CSV

  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_MANUALLY_RPG_IMPORT_CSV => importRPG(message)
      // Any other key is only logged; nothing is imported.
      case unknownKey: String => LogUtil.info("Bad routing key => " + unknownKey)
    }
  }

  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  private def importRPG(message: JsValue): Unit = {
      message.validate[JobParameters].fold(
        error => {
          ErrorUtil.getJsonError(logUtil, "Can't validate jobparameter object from json input : " + error)
        },
        jobParameters => {
          val fileName = "importDataRPG.csv"
          val dataDirectory = FileUtil.toPath(sys.env.getOrElse("UPLOAD_DIRECTORY", "") + "DATA/")
          val formattedPath = dataDirectory + fileName

          // The file is opened before the try, so a missing file throws here, before the start
          // entry is logged.
          val actualFile = Source.fromFile(formattedPath)
          JobLogUtil.log(jobParameters.jobExecutionId, JobState.START_CALL_WS, "Début du traitement d'import RPG", "")

          val typesSuccession = sandreCodeDao.getSandreList("AGRI_RPG.TYPE_SUCCESSION")

          var linesWithError = 0
          // The first line of the CSV is the header
          val linesRPG = try actualFile.getLines().drop(1).toList.flatMap(line => {
            // Checked once per line, so an abort stops the read between lines.
            JobLogUtil.checkExecutionAbort(jobParameters.jobExecutionId)

            // The limit keeps trailing empty fields: "1;2;;" yields four fields, not two.
            val csvLine: Array[String] = Array(line.replaceAll("\"", "")).flatMap(_.split(";", 10000))
            // Column 5 holds the type name; the stored value is its Sandre code.
            val typeFind = typesSuccession.find(c => c.name == csvLine(5))

            if (typeFind.isDefined) {
              // A bad number or a line with fewer than seven fields throws instead of being
              // counted, ending the import before any insert.
              Some(DataRPG(
                csvLine(0).toLong,
                csvLine(2).toInt,
                csvLine(3),
                csvLine(4),
                typeFind.get.code,
                csvLine(6).replace(',', '.').toDouble,
                jobParameters.user,
                Some(new DateTime()),
                Some(csvLine(1).toLong)
              ))
            }else {
              linesWithError += 1
              None
            }
          }) finally actualFile.close()

          if(linesWithError != 0) JobLogUtil.log(jobParameters.jobExecutionId, JobState.WARNING, "Error while reading line : " + linesWithError + " lines with error","")

          val res = rpgDao.insertOrUpdateMultiple(linesRPG)
          JobLogUtil.log(jobParameters.jobExecutionId, JobState.SUCCESS, res + " lines inserted or updated","")

          // The bare name runs inside dataDirectory, after the insert returns.
          val rmCMD = "rm " + fileName
          FileUtil.runCMDInScript(dataDirectory, List(rmCMD), LogUtil)
        }
    )
  }

}
