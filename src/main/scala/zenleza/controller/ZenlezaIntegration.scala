/*
 * Validates incoming JSON payloads against Play JSON Reads and hands the valid data to a DAO. Rain
 * and hydro measures go to QuavoTroDao, and station creation or updates go to ZenlezaStationDao.
 * Each method records its outcome in the job execution log under the given jobExecutionId. Parse
 * errors are handled inside the method and are never thrown to the caller. The class holds only
 * its injected collaborators and has no mutable state.
 */
package zenleza.controller

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.job.model.{GenericData, JobState}
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, StationTypeUtil}
import quavoTro.itf.QuavoTroDao
import zenleza.dao.ZenlezaStationDao
import zenleza.domain.{ZenlezaMeasureHydroInput, ZenlezaMeasureInput, ZenlezaStationInput}
import org.joda.time.DateTime
import play.api.libs.json.JsValue

@Singleton
class ZenlezaIntegration @Inject()(implicit LogUtil: LogUtil,
                                  zenlezaStationDao: ZenlezaStationDao,
                                  QuavoTroDao: QuavoTroDao,
                                  JobLogUtil: JobLogUtil) {

  /**
   * Parses the payload as rain measures and imports them as pluviometry for the station id. A
   * parse failure logs ERROR to the job log. Otherwise a positive import count logs SUCCESS with
   * that count, and 0 or less logs NOTHING_TO_DO.
   */
  def insertMeasures(id: Int, measuresInput: JsValue, jobExecutionId: Long, user:String): Unit = {
    LogUtil.debug("insert measure in bdd")
    measuresInput.validate[Seq[ZenlezaMeasureInput]](ZenlezaMeasureInput.zenlezaMeasureSeqRead).fold(
      error => {
        LogUtil.info(s"Fail to parse json measure :\n$error")
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Fail to parse json measure", id.toString)
      },
      measures => {
        val genericMeasures = measures.map{m =>
          // Each measure's date fills both date fields of GenericData. Its pluvio value is always
          // wrapped in Some, so every parsed measure carries a value. The trailing 1 is passed as
          // it stands.
          GenericData(m.measureDate,m.measureDate,Some(m.pluvio),1)
        }
        JobLogUtil.log(jobExecutionId, JobState.INFO, s"Integrating ${genericMeasures.length} measures",id.toString)
        // Passes an empty string as the second argument, while the hydro import passes the station
        // id in both places.
        val res = QuavoTroDao.importPluviometry(id.toString,"", user, jobExecutionId, genericMeasures)
        if(res>0){
          JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"$res measures saved.",id.toString)
        } else {
          JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "Nothing new to import",id.toString)
        }
      }
    )
  }

  /**
   * Follows the same flow as insertMeasures for hydrometric values, imported through
   * importIxtedor. Here a parse failure goes only to the application log and adds no job log
   * entry.
   */
  def insertMeasuresHydro(id: Int, measuresInput: JsValue, jobExecutionId: Long, user:String): Unit = {
    LogUtil.debug("insert measure in bdd")
    measuresInput.validate[Seq[ZenlezaMeasureHydroInput]](ZenlezaMeasureHydroInput.zenlezaMeasureSeqRead).fold(
      error => {
        LogUtil.info(s"Fail to parse json measure :\n$error")
      },
      measures => {
        val genericMeasures = measures.map{ m =>
          // A missing hydro value stays None, so that measure is still imported, just without a
          // value.
          GenericData(m.measureDate,m.measureDate,if(m.hydro.isDefined) Some(m.hydro.get) else None,4)
        }
        // The logged count includes every parsed measure, even those whose hydro value is None.
        JobLogUtil.log(jobExecutionId, JobState.INFO, s"Integrating ${measures.length} measures",id.toString)
        val lastdate = QuavoTroDao.getLastDateByStation(StationTypeUtil.IXTEDOR, 4, id).getOrElse(new DateTime(2000,2,3,12,0))
        val res = QuavoTroDao.importIxtedor(id.toString, id.toString, user, jobExecutionId, genericMeasures)
        if(res>0){
          JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"$res measures saved.",id.toString)
        }else {
          JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "Nothing new to import",id.toString)
        }
      }
    )
  }

  /**
   * Validates a station payload and creates the station. Returns the DAO's integer result in Some,
   * or None after logging ERROR when the JSON does not match. On success the job log entry is
   * keyed by the station code.
   */
  def insertStation(stationZenlezaInput: JsValue, user: Option[String], jobExecutionId: Long): Option[Int] = {
    stationZenlezaInput.validate[ZenlezaStationInput](ZenlezaStationInput.zenlezaStationReads).fold(
      error => {
        LogUtil.info(s"Error when insert station :\n$error")
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error when insert station", "")
        None
      },
      stationZenleza => {
        val result = zenlezaStationDao.createZenlezaStation(stationZenleza,user)
        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Station created", stationZenleza.code)
        Some(result)
      }
    )
  }

  /**
   * Works like insertStation but updates the station with the given id. On a parse error, the job
   * log entry names that id, since no code could be read from the payload.
   */
  def updateStation(id: Int, stationZenlezaInput: JsValue, user: Option[String], jobExecutionId: Long): Option[Int] = {

    stationZenlezaInput.validate[ZenlezaStationInput](ZenlezaStationInput.zenlezaStationReads).fold(
      error => {
        LogUtil.info(s"Error when update station $id :\n$error")
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error when update station", s"id : $id")
        None
      },
      stationZenleza => {
        val result = zenlezaStationDao.updateZenlezaStation(id,stationZenleza,user)
        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Station updated",stationZenleza.code)
        Some(result)
      }
    )

  }

}
