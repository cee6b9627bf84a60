package Quality.tap.dao

import javax.inject.Inject

import Quality.tap.constants.TapWaterConstants
import Quality.tap.constants.TapWaterConstants._
import Quality.tap.domain.TapWaterInstallation
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import org.joda.time.DateTime
import play.api.libs.ws.WSClient
import util.{JobParametersUtil, WSUtil}

/**
  * Call sampling by code, city code or department
  */
class Aqua6boTapWaterDao @Inject()(implicit LogUtil: LogUtil,
                                   ws: WSClient,
                                   JobLogUtil: JobLogUtil) {

  /**
    * Call sampling
    * @return sampling
    */
  def getSamplings(code: String,
                   codesType: String,
                   beginDate: Option[DateTime] = None,
                   endDate: Option[DateTime] = None,
                   jobExecutionId: Option[Long],
                   stationTypes: Seq[String]): Option[Seq[TapWaterInstallation]] = {

    // Verify the type for which sampling are called
    val endURL = codesType match {
      // Dates are sent as epoch milliseconds. An end date without a begin date falls to the last
      // case, so both dates are dropped.
      case "stationCodes" => // Sampling by station code
        (beginDate, endDate) match {
          case (Some(beginDate), None) => //begin date and no end date
            s"code=${code}&beginDate=${beginDate.getMillis}"
          case (Some(beginDate), Some(endDate)) => //begin date and end date
            s"code=${code}&beginDate=${beginDate.getMillis}&endDate=${endDate.getMillis}"
          case _ => //no begin date
            s"code=${code}"
        }
      case "townCodes" => // Sampling by town code
        (beginDate, endDate) match {
          case (Some(beginDate), None) => //begin date and no end date
            s"cityCode=${code}&beginDate=${beginDate.getMillis}"
          case (Some(beginDate), Some(endDate)) => //begin date and end date
            s"cityCode=${code}&beginDate=${beginDate.getMillis}&endDate=${endDate.getMillis}"
          case _ => //no begin date
            s"cityCode=${code}"
        }
      // Department queries need both dates; otherwise the error is logged and no request is made.
      case "departmentCodes" => // Sampling by department code
        (beginDate, endDate) match {
          case (Some(beginDate), Some(endDate)) => //begin date and end date
            s"departmentCode=${code}&beginDate=${beginDate.getMillis}&endDate=${endDate.getMillis}"
          case _ => //missing date
            JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, s"Call : missing date", code, "")
            // return leaves getSamplings itself, not just the match, so the filter and the call
            // are skipped.
            return None
        }
      // An unknown codesType is logged as an error and yields None.
      case _ =>
        JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, s"Call : invalid : ${codesType}", code, "")
        return None
    }
    // An empty list sends no filter; Seq("CAP", "UDI") adds "&stationType=CAP,UDI".
    val filterUrl = if(stationTypes.nonEmpty) {
      s"&stationType=${stationTypes.mkString(",")}"
    } else {
      ""
    }
    val url = TapWaterConstants.URL + endURL + filterUrl
    JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, s"Call url : ${url}", code, "")

    WSUtil.getWithAuth[Seq[TapWaterInstallation]](url, 4)

  }

  /**
    * Call station
    * @return list of station's code
    */
  def getStations(code: String,
                  codesType: String,
                  beginDate: DateTime,
                  endDate: DateTime,
                  jobExecutionId: Option[Long],
                  stationTypes: Seq[String]): Option[Seq[String]] ={

    // Verify the type for which stations are called
    codesType match {
      // Only department codes are supported; any other type is logged as an error and returns None
      // without a request.
      case "departmentCodes" => // Stations by department code
        val endURL = s"departmentCode=${code}&beginDate=${beginDate.getMillis}&endDate=${endDate.getMillis}"
        val filterUrl = if(stationTypes.nonEmpty) {
          s"&stationType=${stationTypes.mkString(",")}"
        } else {
          ""
        }
        val url = URLSTATIONS + endURL + filterUrl
        JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, s"Call url : ${url}", code, "")

        WSUtil.getWithAuth[Seq[String]](url, 4)
      case _ =>
        JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, s"Call : invalid : ${codesType}", code, "")
        None
    }

  }

}
