/*
 * Runs a data-acquisition check job. It parses the job message, fetches the last piezometer
 * measure for each station id and data type over RPC, and grades each measure as success, alert or
 * failure. It then mails an HTML report of the alerts and failures to each configured address.
 * execute drives the flow, getMeasures does the blocking RPC calls, checkMeasure turns one measure
 * into a (check type, text) pair, and createBoldTest wraps names in bold tags. Job completion is
 * published once the valid branch finishes without throwing, whether or not a mail went out.
 */
package check.controller

import javax.inject.Inject

import constant.JobState
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.{JobRouting, MailRouting, PiezometryRouting}
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import model.Measure
import model.constants.CheckTypes
import org.joda.time.format.{DateTimeFormat, DateTimeFormatter}
import org.joda.time.{DateTime, Hours}
import play.api.libs.json.{JsError, JsValue, Json}
import play.libs.F.Tuple
import util.DateUtil

import scala.collection.parallel.CollectionConverters._
import scala.concurrent.duration.Duration
import scala.concurrent.Await
import scala.io.Source

class PiezometerController @Inject()(implicit LogUtil : LogUtil, JobLogUtil : JobLogUtil) extends Producer {
  /**
   * Zero-padded day/month/year pattern used by checkMeasure for the day part of its messages.
   */
  val formatDayPattern: DateTimeFormatter = DateTimeFormat.forPattern("dd/MM/yyyy")

  def execute(message: JsValue): Unit = {
    message.validate[JobParameters]
      .fold(
        valid = { jobParams =>
          try {
            jobParams.emails.getOrElse(List.empty).length match {
              // With no address, nothing is fetched, but the completion message below is still
              // sent.
              case 0 => JobLogUtil.log(jobParams.jobExecutionId, JobState.ERROR, "No email defined", "")
              case _ =>
                val date = DateTime.now()
                val parameters: Seq[String] = jobParams.parameters.getOrElse(Seq.empty)
                val dataTypes: Seq[String] =  jobParams.dataTypes.getOrElse(Seq.empty)

                val measures: Seq[Measure] = getMeasures(parameters, dataTypes)
                val groupDataTypes: Map[Option[String], Seq[Measure]] = measures.groupBy(m => m.dataType)

                // For each data type, sort the check messages by check result
                val dataTypeMessage: Map[Option[String], collection.mutable.HashMap[String, Seq[String]]] = groupDataTypes.map{ o =>
                  // The map is seeded with all three check types, so the later ALERT and FAILURE
                  // lookups with .get never hit None. Each message is appended under its returned
                  // type in measure order.
                  val sortedMeasures = o._2.foldLeft(collection.mutable.HashMap[String, Seq[String]](CheckTypes.ALERT -> List.empty, CheckTypes.FAILURE -> List.empty, CheckTypes.SUCCESS -> List.empty)){
                    (a, v) =>
                      val checkedMeasure = checkMeasure(v, date)
                      val value = a.get(checkedMeasure._1).getOrElse(List.empty[String]) :+ checkedMeasure._2
                      a += (checkedMeasure._1 -> value)
                  }
                  o._1 -> sortedMeasures
                }

                // Only data types with alerts or failures are reported
                val content = dataTypeMessage.map{ o =>
                  val listOfChecks: collection.mutable.HashMap[String, Seq[String]] = o._2
                  // A data type with only successes yields an empty string, which mkString drops,
                  // so an empty content means no mail.
                  listOfChecks.get(CheckTypes.ALERT).get.length > 0 || listOfChecks.get(CheckTypes.FAILURE).get.length > 0 match {
                    case false => ""
                    case true =>
                      // The .get relies on getMeasures always stamping Some(dataType).
                      val dataTypeLine = "<p style=\"font-size:15px;font-weight:bold;color:black;\">" + o._1.get + "</p>"
                      // Non-empty groups of one data type are joined with a rule between them.
                      // HashMap iteration sets their order.
                      val result = listOfChecks
                        .filter(_._2.nonEmpty)
                        .map(v =>
                          v._2.map(m => "<p> - " + m + "</p>").mkString("")
                        ).mkString("<br /><hr /><br />")

                      dataTypeLine + result
                  }
                }.mkString("")

                if (content.nonEmpty) {
                  val firstRow = "Data acquisition failed : " + DateUtil.fullFormater.print(date)
                  val subject = "ACME - Data acquisition alert on " + scala.util.Properties.envOrElse("APPLICATION_NAME", "SIEAU")
                  // The template is read from the classpath, and its {title} and {content}
                  // placeholders are replaced.
                  val source = Source.fromFile(getClass.getResource("/squelettes_mail/checkData.html").toURI)
                  val message = (try source.getLines.mkString("") finally source.close())
                    .replace("{title}", firstRow)
                    .replace("{content}", content)

                  // Each address gets its own mail message with the same body.
                  jobParams.emails.get.foreach( email =>
                    sendTopic(MailRouting.MAIL_SEND, Json.obj(
                      "message" -> message,
                      "subject" -> subject,
                      "from" -> "support@company.example",
                      "to" -> email,
                      "isHtml" -> true
                    ).toString())
                  )
                }
            }
            sendTopic(JobRouting.JOB_EXECUTION_COMPLETE, Json.obj(
              "jobExecutionId" -> jobParams.jobExecutionId
            ).toString())
          }
        },
        invalid = { error =>
          // An unparseable message is only logged, and no completion is published.
          LogUtil.error("Error validate Json to execute Check Job :\n" + JsError.toJson(error).toString())
        }
      )
  }

  def checkMeasure(measure: Measure, date: DateTime, fullDetail: Boolean = false) : Tuple[String, String] = {
    measure.error match {
      case Some(error) =>
        // A measure with a code and no fullDetail is just an alert, for example an error with code
        // "A" gives "<b>A</b> - No data". Otherwise the HTTP-like status picks a failure text.
        fullDetail || !measure.code.isDefined match {
          case false =>
            val message = createBoldTest(measure.code.get) + " - No data"
            Tuple(CheckTypes.ALERT, message)
          case true =>
          val message = error match {
            case 404 => "Station not found : " + measure.id.get
            case 400 => measure.id match {
              case Some(id) => "Type does not exist, Station :" + id
              case None => "Error reading input"
            }
            case 204 => "No measure found for station : " + createBoldTest(measure.code.getOrElse(measure.id.map(_.toString).getOrElse("")))
            case _ => "Unknown error"
          }
          Tuple(CheckTypes.FAILURE, message)
        }
      case None =>
        // Whole hours between creation and check time, truncated, so 5h59m gives 5.
        val diff = Hours.hoursBetween(measure.creationDate.get, date).getHours
        val formatHour = DateUtil.hourFormater.print(measure.hour.get)
        val formatDay = formatDayPattern.print(measure.creationDate.get)

        // Success only while creation date plus the allowed delay is still after the check time. A
        // measure created 10 hours ago passes with a 12-hour delay and alerts with an 8-hour one.
        measure.creationDate.get.plus(measure.timeMax.get).isAfter(date) match {
          case true => Tuple(CheckTypes.SUCCESS, "Last measure well integrate for station " + createBoldTest(measure.code.get) + " at " + formatHour + " the " + formatDay + ", " + diff + " hours ago")
          case false => Tuple(CheckTypes.ALERT, "Station " + createBoldTest(measure.code.get) + ", last integration " + diff + " hours ago, at " + formatHour + " the " + formatDay)
        }
    }
  }

  def createBoldTest(value : String) : String = {
    "<b>" + value + "</b>"
  }

  def getMeasures(parameters: Seq[String], dataTypes: Seq[String]): Seq[Measure] = {
    // Station ids run in parallel, and data types run sequentially within each id. Each call
    // blocks without timeout. id.toInt throws on a non-numeric id. Result order follows the
    // parameters order.
    parameters.par.map { id =>
      dataTypes.map{ dataType =>
        val result: Measure = Await.result(sendRPC[Measure](PiezometryRouting.PIEZOMETER_MEASURE_LAST_READ,
          Json.obj(
            "id" -> id.toInt,
            "dataType" -> dataType
          ).toString(),
          Measure.jsonReads
        ), Duration.Inf)
        // The requested data type is stamped on the reply because execute groups by it.
        result.copy(dataType = Some(dataType))
      }
    }.seq.flatten
  }
}
