package lowwater.controller

import api.Model
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting.{INTEGRATION_LOW_WATER, LOW_WATER_MODEL_TOPIC}
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import ixtedor.dao.IxtedorStationDao
import javax.inject.{Inject, Singleton}
import lowwater.dao.{Aqua6boLowWaterDao, IxtedorModalityObservationDao}
import org.joda.time.DateTime
import play.api.libs.json.{JsError, JsValue}

import scala.util.{Failure, Success, Try}

@Singleton
class LowWaterController @Inject()(
                                  implicit jobLogUtil: JobLogUtil,
                                  aqua6boLowWaterDao: Aqua6boLowWaterDao,
                                  ixtedorStationDao: IxtedorStationDao,
                                  ixtedorModalityObservationDao: IxtedorModalityObservationDao
                                  ) extends Model {

  /**
    * @return the routingKey used to identify which controller to use
    */
  override def getRoutingKey(): String = LOW_WATER_MODEL_TOPIC

  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    jobLogUtil.log(
      jobExecutionId, JobState.ERROR,
      e.getMessage, ""
    )
  }

  /**
    * Define which function to execute depending on the routing key
    * @param routingKey the key which indicate the nature of the request
    * @param message the message received from RabbitMQ
    */
  override def execute(routingKey: String, message: JsValue): Unit = routingKey match {
    case INTEGRATION_LOW_WATER => integration(message)
    // Unknown keys are only logged and never reach handleError.
    case key: String => logUtil.info("Bad routing key => " + key)
  }

  /**
    * Execute the low water module integration
    * @param message : the JsValue received with RabbitMQ
    */
  def integration(message: JsValue): Unit = {
    message.validate[JobParameters].fold(
      errors => {
        logUtil.error("Fail to parse json :\n" + JsError.toJson(errors).toString())
      },
      implicit parameters => {
        // Only the presence of the variable is checked, before any filter is parsed.
        if (!sys.env.contains("APPLICATION_TOKEN")) {
          jobLogUtil.log(
            parameters.jobExecutionId, JobState.ERROR,
            "APPLICATION_TOKEN env is not in .env", ""
          )
        } else {
          try {
          implicit val jobExecutionId: Long = parameters.jobExecutionId
          val filter = JobUtil.getFilters[LowWaterFilter](parameters, jobExecutionId, jobLogUtil,
            LowWaterFilter(), false)
          // The three flags are station integration, data integration and delete-then-reintegrate
          // data.
          val (si: Boolean, di: Boolean, dfi: Boolean) = filter.dataIntegrations

          filter.codes match {
            case Some(codes) =>
              codes.foreach(code => {
                jobLogUtil.log(jobExecutionId, JobState.INFO,
                  "Start integration : " + code, code)

                stationIntegration(si, code) match {
                  case Some(id) =>
                    if (di || dfi) {
                      jobLogUtil.log(
                        parameters.jobExecutionId, JobState.INFO,
                        "Start data integration for station : " + code, code
                      )
                      observationIntegration(dfi, id, code) match {
                        case Failure(exception) =>
                          // An aqua6bo fetch failure was already logged inside
                          // observationIntegration, so it is logged twice.
                          error("Error on integration : " + exception.getMessage, code, Some(exception))
                        case Success(value) => jobLogUtil.log(jobExecutionId, JobState.SUCCESS,
                          value + " observations integrated : " + code, code)
                      }
                    }
                  case None =>
                    jobLogUtil.log(
                      parameters.jobExecutionId, JobState.WARNING,
                      "Station not found", code
                    )
                }
              })
            // A present but empty code list logs nothing at all.
            case None => jobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "Nothing to do", "")
          }
          } catch {
            // Interrupts are rethrown instead of being logged as an ordinary error. This try wraps
            // the whole loop, so any other exception also stops the remaining codes.
            case e: InterruptedException => throw e
            case e: Exception =>
              logUtil.printError(e)
              jobLogUtil.log(
                parameters.jobExecutionId, JobState.ERROR,
                e.getMessage, ""
              )
          }
        }
      }
    )

  }

  /**
    * Add an error log with the message's error and print the exception
    * if an exception is send as argument
    *
    * @param message   the error's message
    * @param code      the station code
    * @param exception the exception that may be thrown and catched
    */
  def error(message: String, code: String, exception: Option[Throwable] = None)
           (implicit jobExecutionId: Long): Unit = {
    jobLogUtil.log(jobExecutionId, JobState.ERROR, message, code)
    exception.foreach(err => logUtil.printError(err))
  }

  /**
    * Import station from aqua6bo
    *
    * @param integration : say if an existing station should be updated or not
    * @param code             the station code
    * @return the station id
    */
  def stationIntegration(integration: Boolean = true, code: String)
                        (implicit jobExecutionId: Long, parameters: JobParameters): Option[Double] = {
    (ixtedorStationDao.get(code), integration) match {
      // The station is refreshed from aqua6bo only when station integration is enabled. With it
      // off, the stored id is reused without any remote call.
      case (Some(station), true) =>
        aqua6boLowWaterDao.getStation(code) match {
          case Failure(exception) =>
            error("Cannot get station : " + code, code, Some(exception))
            None
          case Success(value) =>
            // The Double id is truncated with toInt for the update.
            ixtedorStationDao.update(station.id.toInt,value.toHydro,
              parameters.user, jobExecutionId)
            Some(station.id)
        }
      case (Some(station), false) =>
        Some(station.id)
      // A missing station is always fetched and inserted, whatever the integration flag says.
      case (None, _) =>
        aqua6boLowWaterDao.getStation(code) match {
          case Failure(exception) =>
            error("Cannot get station : " + code, code, Some(exception))
            None
          case Success(value) =>
            val (id, _) = ixtedorStationDao.insert(value.toHydro,
              parameters.user, jobExecutionId)
            Some(id)
        }
    }
  }

  /**
    * Import observation from aqua6bo
    *
    * @param dfi    : say if the existing observations should be deleted first
    * @param id               : the station id
    * @param code             the station code
    */
  def observationIntegration(dfi: Boolean = false,
                             id: Double, code: String)
                            (implicit jobExecutionId: Long, parameters: JobParameters): Try[Int] = {
    jobLogUtil.checkExecutionAbort(jobExecutionId)

    // The delete must run before lastDate is read. Otherwise the old last date would filter out
    // rows whose observations were just removed.
    val fetched = aqua6boLowWaterDao.getObservations(code)
    if(dfi && fetched.isSuccess) ixtedorModalityObservationDao.deleteAll(id)

    val minDate: Option[DateTime] = ixtedorModalityObservationDao.lastDate(id)

    fetched match {
      case Failure(exception) =>
        error("Cannot get observations : " + code, code, Some(exception))
        Failure(exception)
      case Success(values) =>
        val observations =
          (minDate match {
            case None => values.flatMap(obs => obs.toObservations(id, parameters.user))
            // The comparison is strict, so a row dated exactly at the last stored date is skipped.
            // Rows with no date are dropped here but kept when the station has no stored date.
            case Some(date) => values.filter(row => row.date.exists(_.isAfter(date)))
              .flatMap(obs => obs.toObservations(id, parameters.user))
          }).filter(observation => observation.codeobservation.isDefined)

        // The count is the number of observations handed to insertAll, not a count confirmed by
        // the database.
        Try(ixtedorModalityObservationDao.insertAll(observations)).map(_ => observations.length)
    }
  }

}
