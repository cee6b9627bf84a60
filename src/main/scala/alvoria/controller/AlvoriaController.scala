/*
 * Dispatches Alvoria messages: groundwater levels are imported here, and quality analyses are
 * handed to AlvoriaQualityController. For each station parameter, the code is matched to a known
 * piezometer, the enabled chronicles are read page by page through getMeasures, and the rows are
 * turned into GenericData. The result is stored with quavoTroDao.importPiezometry. The ids of the
 * stations that had measures are logged as STATION_IDS and returned as JSON.
 */
package alvoria.controller

import Quality.alvoria.controller.AlvoriaQualityController
import alvoria.domain.piezo.{AlvoriaFilter, AlvoriaParameter}
import alvoria.model.piezo.{AlvoriaPiezoMeasure, AlvoriaPiezoResult, AlvoriaTrPiezoMeasure, AlvoriaTrPiezoResult}
import api.Model
import fr.aquasys.daeau.job.model.{GenericData, JobParameters, JobState}
import fr.aquasys.daeau.piezometry.itf.PiezometerDaeau
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.libs.json.{JsError, JsValue, Json, Reads}
import play.api.libs.ws.WSClient
import quavoTro.itf.QuavoTroDao
import quavoTro.model.ImportOptions
import util.{PiezometryUtils, WSUtil}

import scala.util.Try

/**
 * Groundwater levels of the Alvoria API (niveaux_nappes) into the piezometers' chronicles: for each station of the
 * parameters, its chronicle (chroniques) and/or its real-time chronicle (chroniques_tr), in NGF. The groundwater
 * quality analyses (qualite_nappes) go to AlvoriaQualityController.
 */
@Singleton
class AlvoriaController @Inject()(implicit LogUtil: LogUtil, JobLogUtil: JobLogUtil, ws: WSClient,
                                  quavoTroDao: QuavoTroDao, piezometerDaeau: PiezometerDaeau,
                                  AlvoriaQualityController: AlvoriaQualityController) extends Model {

  /**
   * Endpoint names and query strings are appended to this base.
   */
  val ALVORIA_PIEZO_URL = "https://alvoria.eaufrance.fr/api/v1/niveaux_nappes/"

  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case INTEGRATION_ALVORIA_PIEZOMETRY =>
        // A routed message runs with no headers and "JOB_USER" as its user, which applies only
        // when the job parameters carry none.
        executeAlvoriaImport(message, Map(), "WEB", "JOB_USER")
      case INTEGRATION_ALVORIA_QUALITY =>
        AlvoriaQualityController.executeAlvoriaQualityImport(message)
      case _: String =>
        LogUtil.info("Bad routing key => " + routingKey)
    }
  }

  override def getRoutingKey(): String = ALVORIA_MODEL_TOPIC

  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    // The error is logged with an empty station code.
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  /**
   * Returns one entry per station whose measures were imported, as the ADES import does.
   */
  def executeAlvoriaImport(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[JobParameters].fold(
      error => {
        LogUtil.error("Error validate Json to execute Alvoria piezometry integration :\n" + JsError.toJson(error).toString())
        ""
      },
      jobParameters => {
        implicit val jobExecutionId: Long = jobParameters.jobExecutionId
        val filters = JobUtil.getFilters(jobParameters, jobExecutionId, JobLogUtil, AlvoriaFilter(), false)
        val parameters = JobUtil.getParameters[AlvoriaParameter](jobParameters, jobExecutionId, JobLogUtil)
        // Piezometers can be found by their code or by an old or new BSS code. find ignores case
        // and takes the first match.
        val piezometers = piezometerDaeau.getAllCodes() ++ piezometerDaeau.getAllOldOrNewBssCodes()
        // NGF levels: no landmark is needed to store them.
        val options = Some(ImportOptions(importMode = filters.integrationMode, measureCote = Some(1)))

        val importedIds = parameters.flatMap { parameter =>
          JobLogUtil.checkExecutionAbort(jobExecutionId)
          val code = parameter.station.trim.toUpperCase
          piezometers.find(_.code.equalsIgnoreCase(code)) match {
            case None =>
              JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Station $code not found on database", code)
              None
            case Some(piezometer) =>
              // A code starting with "BSS" is sent as bss_id, any other code as code_bss, with "/"
              // escaped. For example "A1/P" gives "code_bss=A1%2FP".
              val codeParam = (if (code.startsWith("BSS")) "bss_id=" else "code_bss=") + code.replace("/", "%2F")
              // A chronic row uses its timestamp as both of its dates. Status, qualification and
              // obtaining mode are mapped by PiezometryUtils, and a non-numeric continuity code
              // gives None.
              val chronic = if (parameter.chronic.contains(true)) {
                getMeasures[AlvoriaPiezoResult, AlvoriaPiezoMeasure](code, Seq(),
                  s"${ALVORIA_PIEZO_URL}chroniques?$codeParam&size=20000&sort=asc", _.next, _.data).map(m =>
                  GenericData(m.timestamp_mesure, m.timestamp_mesure, Some(m.niveau_nappe_eau), -1,
                    PiezometryUtils.getStatus(m.statut), PiezometryUtils.getQualification(m.qualification),
                    PiezometryUtils.getObtainingMode(m.mode_obtention),
                    initialPoint = m.code_continuite.flatMap(c => Try(c.toInt).toOption)))
              } else Seq()
              // A real-time row carries only its NGF level and timestamp.
              val realTime = if (parameter.chronic_tr.contains(true)) {
                getMeasures[AlvoriaTrPiezoResult, AlvoriaTrPiezoMeasure](code, Seq(),
                  s"${ALVORIA_PIEZO_URL}chroniques_tr?$codeParam&size=20000&sort=asc", _.next, _.data).map(m =>
                  GenericData(m.timestamp_mesure, m.timestamp_mesure, Some(m.niveau_eau_ngf), -1))
              } else Seq()
              // Chronic rows come before real-time rows, and nothing is merged or removed here.
              val measures = chronic ++ realTime
              if (measures.isEmpty) {
                JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No measures found on Alvoria", code)
                None
              } else {
                JobLogUtil.log(jobExecutionId, JobState.INFO, s"${measures.length} measures fetched, begin integration in database...", code)
                val result = quavoTroDao.importPiezometry(piezometer.id.toString, code, jobParameters.user.getOrElse(user),
                  jobExecutionId, measures, options)
                // The station id is returned even when 0 measures were integrated. Only the log
                // state changes to NOTHING_TO_DO.
                JobLogUtil.log(jobExecutionId, if (result > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO,
                  s"$result measures integrated.", code)
                Some(piezometer.id.toInt)
              }
          }
        }
        // The ids are joined with commas, which gives an empty string when no station had
        // measures.
        JobLogUtil.log(jobExecutionId, JobState.STATION_IDS, importedIds.mkString(","), "")
        // A JSON list with one GenericData per imported station id. Invalid job JSON returns ""
        // instead.
        Json.toJson(importedIds.map(id => GenericData(new DateTime(), new DateTime(), stationId = None, integrationId = id))).toString()
      })
  }

  /** The rows of every page, following next. A failed page is logged and ends the reading with the rows gathered. */
  def getMeasures[R, M](code: String, data: Seq[M], url: String, next: R => Option[String], rows: R => Seq[M])
                       (implicit reads: Reads[R], jobExecutionId: Long): Seq[M] = {
    // Each call fetches one page and then follows next with the rows added to data. If page 1
    // points to page 2 and page 2 fails, the error is logged and the rows of page 1 are returned.
    WSUtil.simpleGet[R](url) match {
      case None =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error calling alvoria with this url : $url", code)
        data
      case Some(result) => next(result) match {
        case Some(nextUrl) => getMeasures(code, data ++ rows(result), nextUrl, next, rows)
        case None => data ++ rows(result)
      }
    }
  }
}
