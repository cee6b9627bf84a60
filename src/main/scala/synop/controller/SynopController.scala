/*
 * Runs SYNOP integration jobs over a list of station codes taken from JSON job parameters, either
 * from a routed message or from a direct call. For each code, synopStationIntegration resolves a
 * station id, creating or updating the station from the fetched SYNOP station list when station
 * integration is requested. synopMeasureIntegration then fetches and inserts measures for that id
 * when a data type containing "DATA" is requested. Job log entries are written per code, and a
 * final entry lists the imported ids. Parse failures and exceptions return an empty result rather
 * than propagating.
 */
package synop.controller

import javax.inject.{Inject, Singleton}

import api.Model
import constant.{ImportMode, IntegrationType}
import fr.aquasys.daeau.job.model.{GenericData, JobParameters, JobState}
import fr.aquasys.daeau.pluviometry.itf.PluvioChronicDao
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import quavoTro.model.ImportOptions
import org.joda.time.DateTime
import play.api.libs.json.{JsError, JsValue, Json}
import play.api.libs.ws.WSClient
import synop.dao.SynopStationDao
import synop.dao.http.SynopDao
import synop.domain.SynopStationInput

@Singleton
class SynopController @Inject()(implicit ws: WSClient, LogUtil: LogUtil, synopIntegration: SynopIntegration,
                                synopStationDao: SynopStationDao, synopDao: SynopDao, pluvioChronicDao: PluvioChronicDao,
                                JobLogUtil: JobLogUtil) extends Model {
  /**
   * Only the SYNOP integration key triggers work; any other string key is logged and otherwise
   * ignored.
   */
  override def execute(routingKey: String, message: JsValue): Unit ={
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_SYNOP ⇒ synopIntegration(message)
      case s: String ⇒ LogUtil.info(s"Bad routing key => $s")
    }
  }

  /**
   * Runs the same integration synchronously and returns the imported ids as a JSON array of
   * GenericData, each using the current time for both dates.
   */
  def executeManually(message: JsValue): String = {
    val results = synopIntegration(message)
    Json.toJson(results.map(id ⇒ GenericData(new DateTime, new DateTime, None, id))).toString
  }

  /**
   * Records the exception message as an ERROR entry for the given job execution, with an empty
   * parameter field.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  /**
   * Returns the ids of codes that resolved to a station. The measure step runs for each of them
   * whatever it finds. An exception anywhere stops the whole batch, logs ERROR and returns an
   * empty Seq, even for stations already processed.
   */
  private def synopIntegration(message: JsValue): Seq[Int] ={
    message.validate[JobParameters].fold(
      error => {
        LogUtil.error("Fail to parse json :\n" + JsError.toJson(error).toString())
        Seq()
      },
      synop => {
        try {
          // Station integration is on only when a data type equals STATION_INTEGRATION exactly.
          // The station list is requested once, before the loop, and shared by every code.
          val stationIntegration = synop.dataTypes.getOrElse(Seq()).find(_.equals(IntegrationType.STATION_INTEGRATION))
          val synopStations = synopIntegration.getSynopStations(stationIntegration)
          // The first data type containing "DATA" becomes the import mode that
          // synopMeasureIntegration compares with REPLACE_HISTO.
          val dataIntegration = synop.dataTypes.getOrElse(Seq()).find(e ⇒ e.contains("DATA"))
          // A missing user becomes an empty string for measure insertion, while station creation
          // and update receive the raw Option.
          val user = synop.user.getOrElse("")
          val importedIds = synop.parameters.getOrElse(Seq()).flatMap(param ⇒ {
            synopStationIntegration(stationIntegration, synopStations, param, synop.jobExecutionId, synop.user)
          match {
            case Some(id) => {
              synopMeasureIntegration(dataIntegration, id, param, synop.jobExecutionId, user)
              JobLogUtil.log(synop.jobExecutionId, JobState.SUCCESS, "End", param)
              Seq(id)
            }
            case None => {
              JobLogUtil.log(synop.jobExecutionId, JobState.WARNING, "Station not found", param)
              Seq()
            }

          }
          })
          JobLogUtil.log(synop.jobExecutionId, JobState.STATION_IDS, importedIds.mkString(","), "")
          importedIds
        }
        catch {
          case e: Exception =>
            JobLogUtil.log(synop.jobExecutionId, JobState.ERROR, e.getMessage, "Job Failed")
            LogUtil.error("threw an exception :\n" + e.getMessage + " \n " + e.getStackTrace.map(e ⇒ e.toString).mkString("\n"))
            Seq()
        }
      }
    )
  }

  /**
   * With no data type, nothing is done. REPLACE_HISTO fetches measures with no start date. Any
   * other mode reads the latest stored pluviometry measure for this id and starts one second after
   * it, so a measure at 10:00:00 gives a start of 10:00:01. With no stored measure, it falls back
   * to no start date.
   */
  def synopMeasureIntegration(dataIntegration: Option[String], id: Int, param: String, jobExecutionId: Long, user: String): Unit ={
    dataIntegration match {
      case Some(dataIntegrationType) ⇒
        val measures = {
          if (dataIntegrationType == ImportMode.REPLACE_HISTO) {
            synopDao.getMeasures(param, None, jobExecutionId)
          } else {
            val lastMeasuresPluvio = this.pluvioChronicDao.getLastMeasure(Seq(id), Seq(1));
            if (lastMeasuresPluvio.length > 0) synopDao.getMeasures(param, Some(lastMeasuresPluvio(0).date.plusSeconds(1)), jobExecutionId) else synopDao.getMeasures(param, None, jobExecutionId);
          }
        }

        // A None from getMeasures is logged as a warning instead of failing the job.
        measures match {
          case Some(measures) => synopIntegration.insertMeasures(id, measures, jobExecutionId, param, user, Some(ImportOptions(importMode = Some(dataIntegrationType))))
          case _ ⇒
            JobLogUtil.log(jobExecutionId, JobState.WARNING, "No measure", param)
            LogUtil.info("No measure for station " + param)
        }
      case None ⇒
    }
  }

  /**
   * An existing station keeps its id. Under station integration it is also updated from the
   * matching entry, and a code absent from synopStations yields None even though the station
   * exists. An unknown code is created only under station integration and only when listed, and
   * the new id comes from createSynopStation.
   */
  def synopStationIntegration(stationIntegration: Option[String], synopStations: Seq[SynopStationInput], param: String, jobExecutionId: Long,
                              user: Option[String]): Option[Int] = {
    synopStationDao.getSynopStation(param) match {
      case Some(station) =>
        stationIntegration match {
          case Some(IntegrationType.STATION_INTEGRATION) =>
            synopStations.find(_.code == param) match {
              case Some(stationSynopInput) =>
                JobLogUtil.log(jobExecutionId, JobState.INFO, "Station updated", param)
                synopStationDao.updateSynopStation(station.id, stationSynopInput, user)
                Some(station.id)
              case None =>
                JobLogUtil.log(jobExecutionId, JobState.WARNING, "Can't find station " + param, param)
                None
            }
          case _ => Some(station.id)
        }
      case None =>
        stationIntegration match {
          case Some(IntegrationType.STATION_INTEGRATION) =>
            synopStations.find(_.code == param) match {
              case Some(stationSynopInput) =>
                JobLogUtil.log(jobExecutionId, JobState.INFO, "Station created", param)
                Some(synopStationDao.createSynopStation(stationSynopInput, user))
              case None =>
                JobLogUtil.log(jobExecutionId, JobState.WARNING, "Can't find station " + param, param)
                None
            }
          case _ => None //If the station is not found in database and if there is no integration of stations we don't integrate measures for this station
        }
    }
  }

  /**
   * Topic returned to callers of getRoutingKey; execute itself matches on INTEGRATION_SYNOP.
   */
  override def getRoutingKey(): String = IntegrationEngineRouting.SYNOP_MODEL_TOPIC
}
