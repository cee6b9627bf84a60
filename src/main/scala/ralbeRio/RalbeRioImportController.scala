/*
 * Runs the job that copies piezometric levels from another instance of the application into local
 * piezometers. importFromInstance reads the job parameters and filters, logs in once for a bearer
 * token, and then handles each requested code in turn: it finds the local piezometer, fetches the
 * remote chart through getChart, can keep only non-raw measures, and hands them to
 * QuavoTroDao.importPiezometry. A station that is not found and an HTTP or reading failure are
 * each written to the job journal under that station's code, and the loop counts 0 and moves on. A
 * closing line reports the total.
 */
package ralbeRio

import api.Model
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.daeau.piezometry.itf.PiezometerDaeau
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil, ReferentialUtil}
import javax.inject.{Inject, Singleton}
import play.api.libs.json.{JsError, JsValue, Json, Reads}
import play.api.libs.ws.WSClient
import quavoTro.itf.QuavoTroDao
import quavoTro.model.ImportOptions

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

/**
 * Piezometry of another instance of the application: logs in at instanceUrl with the filter's user and password,
 * reads the chart of each code (the piezometric level, type -1) and imports it into the piezometer of the same code.
 */
@Singleton
class RalbeRioImportController @Inject()(implicit LogUtil: LogUtil, JobLogUtil: JobLogUtil, ws: WSClient,
                                         quavoTroDao: QuavoTroDao, piezometerDaeau: PiezometerDaeau) extends Model {

  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case INTEGRATION_RALBERIO_IMPORT => importFromInstance(message)
      // A message with any other routing key is only logged and then dropped.
      case _: String => LogUtil.info("Bad routing key => " + routingKey)
    }
  }

  override def getRoutingKey(): String = RALBERIO_MODEL_TOPIC

  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  def importFromInstance(message: JsValue): Unit = {
    message.validate[JobParameters].fold(
      error => LogUtil.error("Error validate Json to execute the import from another instance :\n" + JsError.toJson(error).toString()),
      jobParameters => {
        implicit val jobExecutionId: Long = jobParameters.jobExecutionId
        val filters = JobUtil.getFilters(jobParameters, jobExecutionId, JobLogUtil, RalbeRioFilter(), false)
        // The trailing slash is removed because a base URL ending in / would otherwise produce
        // paths such as //login.
        val instanceUrl = filters.instanceUrl.stripSuffix("/")
        // importType is an Option, and None or any value other than piezometry ends the job with
        // an error before any HTTP call.
        if (!filters.importType.contains("piezometry")) {
          JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Import type not handled : ${filters.importType.getOrElse("")}", "")
        } else {
          // Both the login request and the wait for it are capped at five minutes. Try turns a
          // timeout or a connection error into the Failure branch.
          val token = Try(Await.result(ws.url(s"$instanceUrl/login").withRequestTimeout(5.minutes)
            .post(Json.obj("login" -> filters.user, "password" -> filters.password)), 5.minutes)) match {
            // A 200 response whose body has no string token gives None without any journal entry,
            // and then nothing is imported.
            case Success(response) if response.status == 200 => (response.json \ "token").asOpt[String]
            case Success(response) =>
              JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Login refused by $instanceUrl : ${response.status}", "")
              None
            case Failure(e) =>
              JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error calling $instanceUrl : ${e.getMessage}", "")
              None
          }
          token.foreach { t =>
            // Stations are matched on their code and on their old or new BSS codes, so either code
            // finds the station. When several match, the first one is used.
            val piezometers = piezometerDaeau.getAllCodes() ++ piezometerDaeau.getAllOldOrNewBssCodes()
            // The codes are trimmed and upper-cased, and that form is the one sent to the remote
            // instance and written to the journal.
            val imported = filters.codes.map(_.trim.toUpperCase).map { code =>
              // The abort check runs once per code, before any HTTP call is made for that code.
              JobLogUtil.checkExecutionAbort(jobExecutionId)
              piezometers.find(_.code.equalsIgnoreCase(code)) match {
                case None =>
                  JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Station $code not found on database", code)
                  0
                case Some(piezometer) =>
                  getChart(instanceUrl, t, code) match {
                    case None => 0
                    case Some(chart) =>
                      // Validated measures only: a status other than raw data.
                      val measures = (if (filters.validOnly.contains(true))
                        chart.filter(_.status.exists(_ != ReferentialUtil.STATUS_BRUTE)) else chart).map(_.toGenericData(-1))
                      // The option filter also drops measures that have no status at all, so an
                      // empty result here is NOTHING_TO_DO and not an error.
                      if (measures.isEmpty) {
                        JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, s"No measures found on $instanceUrl", code)
                        0
                      } else {
                        // The user falls back to JOB_USER and measureCote is fixed at 1. A
                        // positive count is logged as SUCCESS and 0 as NOTHING_TO_DO.
                        val result = quavoTroDao.importPiezometry(piezometer.id.toString, code, jobParameters.user.getOrElse("JOB_USER"),
                          jobExecutionId, measures, Some(ImportOptions(importMode = filters.dataIntegrationMode, measureCote = Some(1))))
                        JobLogUtil.log(jobExecutionId, if (result > 0) JobState.SUCCESS else JobState.NOTHING_TO_DO,
                          s"$result measures integrated.", code)
                        result
                      }
                  }
              }
            }
            // The station count includes every requested code, even those not found or that
            // failed, so it can exceed the number that received measures.
            JobLogUtil.log(jobExecutionId, JobState.INFO, s"${imported.sum} measures integrated for ${filters.codes.length} stations", "")
          }
        }
      })
  }

  /** The piezometric chart of the station (arrays [date, value, codepoint, status, qualification, initialPoint]). */
  def getChart(instanceUrl: String, token: String, code: String)(implicit jobExecutionId: Long): Option[Seq[PiezoChartMeasure]] = {
    // Requests data type -1 with the token as a bearer header, and both the request and the wait
    // are capped at twenty minutes.
    Try(Await.result(ws.url(s"$instanceUrl/piezometry/chart").addQueryStringParameters("code" -> code, "dataType" -> "-1")
      .addHttpHeaders("Authorization" -> s"Bearer $token").withRequestTimeout(20.minutes).get(), 20.minutes)) match {
      case Success(response) if response.status == 200 =>
        // Reads.seq fails as a whole, so a single unreadable entry rejects the entire chart and
        // the station counts 0.
        response.json.validate(Reads.seq(PiezoChartMeasure.readLight)).asOpt.orElse {
          JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Unreadable chart from $instanceUrl", code)
          None
        }
      case Success(response) =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error getting the chart from $instanceUrl : ${response.status}", code)
        None
      case Failure(e) =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error calling $instanceUrl : ${e.getMessage}", code)
        None
    }
  }
}
