/*
 * Consumes messages for a Zenleza integration job and loads rain or hydro measures for the
 * stations it lists. execute dispatches on the routing key, and integration parses the body as
 * JobParameters. For each data type and each parameter, it resolves a station id through the
 * station DAO, fetches measures through the HTTP DAO and passes them to the integration service. A
 * missing station or missing measures are logged as job warnings and processing continues, while
 * an exception records a job error.
 */
package zenleza.controller

import javax.inject.{Inject, Singleton}

import api.Model
import constant.{DataType, JobState}
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import zenleza.dao.ZenlezaStationDao
import zenleza.dao.http.ZenlezaDao
import play.api.libs.json.{JsError, JsValue}
import play.api.libs.ws.WSClient

@Singleton
class ZenlezaController @Inject() (implicit ws: WSClient, LogUtil: LogUtil,
																	zenlezaIntegration: ZenlezaIntegration,  zenlezaStationDao: ZenlezaStationDao,
																	zenlezaDao: ZenlezaDao, JobLogUtil: JobLogUtil
																 ) extends Model {

	/**
		* @param routingKey : The routing key of the message
		* @param message : The body of the message
		*/
	override def execute(routingKey: String, message: JsValue): Unit = {
		// Only the Zenleza integration key triggers any work; every other key is only logged.
		routingKey match {
			case IntegrationEngineRouting.INTEGRATION_ZENLEZA =>
				integration(message)

			case _: String => LogUtil.info("Bad routing key => " + routingKey)
		}
	}

	/**
		* @param e : Exception thrown by execute function
		* @param jobExecutionId : Id of the job in the log database to report
		*/
	override def handleError(e: Exception, jobExecutionId: Long): Unit = {
		// Records the failure against the job in the job log, with an empty detail field.
		JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
	}

	private def integration(message: JsValue): Unit = {
		// A JSON parse failure is only written to the application log, since no jobExecutionId is
		// available without a parsed body.
		message.validate[JobParameters].fold(
			error => LogUtil.error("Fail to parse json :\n" + JsError.toJson(error).toString()),
			zenleza => {
				// A missing user becomes an empty string, which is passed on to the measure
				// inserts.
				val user = zenleza.user.getOrElse("")

				try {
					// Data types form the outer loop and parameters the inner loop, so types
					// [pluvio, hydro] with params [a, b] run pluvio-a, pluvio-b, hydro-a, hydro-b.
					// An absent list yields no work.
					zenleza.dataTypes.getOrElse(List()).foreach(stationIntegration => {
						zenleza.parameters.getOrElse(List()).foreach(param => {
							stationIntegration match {
								case DataType.DATA_PLUVIO =>
									zenlezaStationIntegration(param, zenleza) match {
										case Some(id) =>
											zenlezaMeasureIntegration(stationIntegration, id, param, zenleza.jobExecutionId, user)
										case _ =>
											JobLogUtil.log(zenleza.jobExecutionId, JobState.WARNING, "Station not found", param)
									}
								case DataType.DATA_HYDRO =>
									zenlezaStationIntegrationHydro(param, zenleza) match {
										case Some(id) =>
											zenlezaMeasureIntegration(stationIntegration, id, param, zenleza.jobExecutionId, user)
										case _ =>
											JobLogUtil.log(zenleza.jobExecutionId, JobState.WARNING, "Station not found", param)
									}
								// An unknown data type is skipped silently for every parameter.
								case _ =>
							}
						})
					})
				} catch {
					// A single try wraps both loops, so the first exception abandons all remaining
					// type and parameter pairs.
					case e: Exception =>
						JobLogUtil.log(zenleza.jobExecutionId, JobState.ERROR, e.getMessage, "Job Failed")
						LogUtil.error("threw an exception :\n" + e.getMessage + " \n " + e.getStackTrace.map(_.toString).mkString("\n"))
				}
			}
		)
	}

	private def zenlezaMeasureIntegration(stationIntegration : String, id : Int, param : String,
																			 jobExecutionId : Long, user : String): Unit = {
		// The type passed in comes from the same match in integration, so the default branch is
		// not reached from that caller.
		stationIntegration match {
			case DataType.DATA_HYDRO =>
				zenlezaDao.getMeasures(param, DataType.DATA_HYDRO) match {
					case Some(measures) =>
						zenlezaIntegration.insertMeasuresHydro(id, measures, jobExecutionId, user)

					case _ =>
						JobLogUtil.log(jobExecutionId, JobState.WARNING, "No measure", param)
						LogUtil.debug("No measure for station " + param)
				}
			case DataType.DATA_PLUVIO =>
				zenlezaDao.getMeasures(param, DataType.DATA_PLUVIO) match {
					case Some(measures) =>
						zenlezaIntegration.insertMeasures(id, measures, jobExecutionId, user)

					case _ =>
						JobLogUtil.log(jobExecutionId, JobState.WARNING, "No measure", param)
						LogUtil.debug("No measure for station " + param)
				}
			case _ =>
				LogUtil.error("No data type for the station")
		}
	}

	/**
	 * synop is unused here; the lookup only maps a found station to its id.
	 */
	private def zenlezaStationIntegration(param : String, synop : JobParameters): Option[Int] =
		zenlezaStationDao.getZenlezaStation(param) match {
			case Some(station) => Some(station.id)
			case _ => None
		}

	/**
	 * Unlike the pluvio lookup, a DAO exception here is logged and turned into None, which
	 * integration then records as "Station not found".
	 */
	private def zenlezaStationIntegrationHydro(param : String, synop : JobParameters): Option[Int] = {
		try {
			zenlezaStationDao.getZenlezaStationHydro(param) match {
				case Some(station) => Some(station.id)
				case _ => None
			}
		}
		catch {
			case e: Exception =>
				LogUtil.error("threw an exception :\n" + e.getMessage + " \n " + e.getStackTrace.map(_.toString).mkString("\n"))
				None
		}
	}

	override def getRoutingKey(): String = IntegrationEngineRouting.ZENLEZA_MODEL_TOPIC
}
