/*
 * Imports the reference matrix from a CSV file in the upload directory when a job message arrives
 * on its routing key. execute dispatches to importMatriceRef, which validates the job parameters
 * and loads the succession types, cultures, driving modes and indicators once. It then maps each
 * data row to a MatriceRefData by name lookups, counts the rows it cannot resolve, bulk-inserts
 * the rest, logs the result to the job and deletes the file. handleError reports failures as the
 * job's ERROR state.
 */
package agri.matriceRef.controller

import scala.collection.mutable.ListBuffer
import scala.io.Source
import scala.util.Try

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.daeau.territory.matrix.itf.MatriceRefDao
import fr.aquasys.daeau.territory.matrix.model.MatriceRefData
import play.api.libs.json.JsValue
import fr.aquasys.daeau.referentials.cultures.itf.CulturesDao
import fr.aquasys.daeau.referentials.drivingMode.itf.ModesConduitesDao
import fr.aquasys.daeau.referentials.indicator.itf.IndicateursDao
import api.Model
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting.{INTEGRATION_MANUALLY_MATRICE_REF_IMPORT_CSV}
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.{FileUtil, JobLogUtil}

@Singleton
class MatriceRefController @Inject()(implicit JobLogUtil : JobLogUtil,
                                     matriceRefDao: MatriceRefDao,
                                     culturesDao: CulturesDao,
                                     modesConduitesDao: ModesConduitesDao,
                                     indicateursDao: IndicateursDao,
                                     sandreCodeDao: SandreCodeDao,
                                     logUtils : LogUtil) extends Model {

  override def getRoutingKey(): String = INTEGRATION_MANUALLY_MATRICE_REF_IMPORT_CSV

  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case INTEGRATION_MANUALLY_MATRICE_REF_IMPORT_CSV => importMatriceRef(message)
      // Any other key is only logged, and nothing is imported.
      case other: String => logUtil.info("Bad routing key => " + other)
    }
  }

  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  private def importMatriceRef(message : JsValue): Unit = {
    // Invalid job JSON is only logged, and no file is read.
    message.validate[JobParameters].fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate jobparameter object from json input : "+ error),
      jobParameters => {
        val fileName = "importDataMatriceRef.csv"
        // The environment value is joined to "DATA/" with no separator added here.
        val dataDirectory = FileUtil.toPath(sys.env.getOrElse("UPLOAD_DIRECTORY", "") + "DATA/")
        val formattedPath = dataDirectory + fileName

        val actualFile = Source.fromFile(formattedPath)

        JobLogUtil.log(jobParameters.jobExecutionId, JobState.START_CALL_WS, "Début du traitement d'import de la Matrice de Référence", "")

        val typesSuccession = sandreCodeDao.getSandreList( "AGRI_RPG.TYPE_SUCCESSION")
        val cultures = culturesDao.getAll
        val driveModes = modesConduitesDao.getAll
        val indicators = indicateursDao.getAll
        var linesWithError = 0
        // The header row is dropped, and the rows are read into a list before the file is closed,
        // even when reading fails.
        val lines = try actualFile.getLines.drop(1).toList finally actualFile.close()
        val logErrors = new ListBuffer[String]()

        val linesRPG = lines.flatMap(line => {
          // An abort of the job is checked before each row.
          JobLogUtil.checkExecutionAbort(jobParameters.jobExecutionId)
          // Quotes are stripped, and the large split limit keeps trailing empty fields. A row with
          // fewer than six fields makes the indexing below throw.
          val csvLine = line.replaceAll("\"", "").split(";", 10000)
          // The columns are: 0 culture name, 1 kept as text, 2 succession type name, 3 driving
          // mode name, 4 indicator name, 5 value.
          val cultureFind = cultures.find(c => c.name.get == csvLine(0))
          val typeFind = typesSuccession.find(c => c.name == csvLine(2))
          val driveModeFind = driveModes.find(c => c.name.get == csvLine(3))
          val indicatorFind = indicators.find(c => c.name.get == csvLine(4))

          // A decimal comma is accepted, so "3,5" gives 3.5. Unparseable text gives None and
          // rejects the row.
          val valueFind = Try(csvLine(5).replace(',', '.').toDouble).toOption
          // A row is kept only if all five lookups succeed. Otherwise it only raises the error
          // count.
          if(cultureFind.isDefined && typeFind.isDefined && driveModeFind.isDefined && indicatorFind.isDefined && valueFind.isDefined) {
            Some(MatriceRefData(cultureFind.get.id, csvLine(1), typeFind.get.code, driveModeFind.get.id, indicatorFind.get.id, valueFind))
          } else {
            linesWithError = linesWithError + 1
            None
          }
        })

        logErrors.distinct.foreach(e => JobLogUtil.log(jobParameters.jobExecutionId, JobState.WARNING, e, ""))
        if (linesWithError != 0)
          // Rejected rows produce one warning carrying their count.
          JobLogUtil.log(jobParameters.jobExecutionId, JobState.WARNING, "Error while reading line : " + linesWithError + " lines with error", "")

        val res = matriceRefDao.insertOrUpdateMultiple(linesRPG)

        // The count returned by the DAO is logged as the job's success message.
        JobLogUtil.log(jobParameters.jobExecutionId, JobState.SUCCESS, res + " lines inserted or updated", "")
        val rmCMD = "rm " + fileName
        // The file is removed by name from within the data directory.
        FileUtil.runCMDInScript(dataDirectory, rmCMD :: Nil, logUtils)
      }
    )
  }

}
