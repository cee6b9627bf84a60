/*
 * Consumes messages on the oceanogram integration routing key and loads oceanogram data for
 * configured stations into the database. execute hands matching messages to OcenagramIntegration,
 * which parses the job parameters, reads the filters and the per-station parameters through
 * JobUtil, and calls OceanogramMeasureIntegration for each station when an import mode is set.
 * That method looks up the station, builds the request URL and fetches the data. Depending on the
 * filter flags, it then imports surge values, height values shifted by the station offset, and
 * tide coefficients, reporting progress through JobLogUtil under the implicit job execution id.
 */
package jalrolio.controller

import javax.inject.{Inject, Singleton}

import api.Model
import play.api.libs.json.{JsError, JsValue}
import play.api.libs.ws.WSClient
import jalrolio.dao.http.Aqua6boJalroLioDao
import fr.aquasys.daeau.ixtedor.itf.IxtedorEventDao
import jalrolio.model.{HydroMaree, OceanogramParameters}

import constant.ImportMode
import fr.aquasys.daeau.job.model.{GenericData, JobParameters, JobState}
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import quavoTro.anorms.AnormHydroChronicImportDao
import quavoTro.model.ImportOptions
import ixtedor.dao.IxtedorStationDao
import org.joda.time.format.DateTimeFormat
import jalrolio.constant.JalroLioConstants
import jalrolio.dao.StationsHydroMaree

import scala.util.Try

@Singleton
class OceanogramController @Inject()(
    implicit ws: WSClient,
    LogUtil: LogUtil,
    aqua6boJalroLioDao: Aqua6boJalroLioDao,
    ixtedorStationDao: IxtedorStationDao,
    AnormHydroChronicImportDao: AnormHydroChronicImportDao,
    ixtedorEventDao: IxtedorEventDao,
    stationsHydroMaree: StationsHydroMaree,
    JobLogUtil: JobLogUtil
) extends Model {


    /**
     * execute only acts on this same key, so subscription and dispatch stay in step.
     */
    override def getRoutingKey(): String = IntegrationEngineRouting.INTEGRATION_OCEANOGRAM

    override def execute(routingKey: String, message: JsValue): Unit = {
        import IntegrationEngineRouting._
        routingKey match {
            case INTEGRATION_OCEANOGRAM => {
                OcenagramIntegration(message)
            }
            // Unknown keys are written to the application log only; nothing is recorded against a
            // job.
            case other: String => {
                LogUtil.info("Bad routing key => " + other)
            }
        }
    }

    override def handleError(e: Exception, jobExecutionId : Long): Unit ={
        JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
    }

    def OcenagramIntegration(message : JsValue) : Unit = {
        message.validate[JobParameters].fold(
            error => {
                // No job execution id exists yet when parsing fails, so the error can go only to
                // stdout and the application log.
                println("Fail to parse json :\n" + JsError.toJson(error).toString())
                LogUtil.error("Fail to parse json :\n" + JsError.toJson(error).toString())
            },
            parameters => {

                try{
                    // Implicit so OceanogramMeasureIntegration receives it without passing it
                    // explicitly.
                    implicit val jobExecutionId: Long = parameters.jobExecutionId

                    /** *** GET FILTERS **** */
                    val filter = JobUtil.getFilters(parameters,jobExecutionId, JobLogUtil,OceanogramFilter(delta = "1"), false)
                    // filter.delta from this same filter is also sent in the request URL.
                    val importMode : Option[String] = filter.importMode

                    /** *** GET PARAMETERS **** */
                    val params : Seq[OceanogramParameters]  =  JobUtil.getParameters[OceanogramParameters](parameters,jobExecutionId, JobLogUtil)

                    /** *** EXECUTE JOB **** */
                    params.map{param : OceanogramParameters =>

                        // The SUCCESS end entry below is logged even when the import is skipped
                        // for this station.
                        JobLogUtil.log(jobExecutionId, JobState.INFO, "Start integration for station with code : " +param.station,param.station)

                        // The import is skipped when the mode is absent or equals
                        // ImportMode.NOTHING.
                        if(!(importMode.isEmpty || importMode.get.equals(ImportMode.NOTHING))) {
                            // A job with no user is imported as "ADMIN".
                            OceanogramMeasureIntegration(importMode, param.station, param.offset,parameters.user.getOrElse("ADMIN"), filter)
                        }

                        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "End integration for station with code : " +param.station,param.station)

                    }
                }
                catch {
                    // The first exception stops the remaining stations, while stations already
                    // imported keep their data.
                    case e: Exception =>
                        e.printStackTrace()
                        LogUtil.error("Error : " + e.getClass.getName + " : " + e.getMessage +" \n ")
                        JobLogUtil.log(parameters.jobExecutionId, JobState.ERROR, e.getMessage, "")
                }
            }
        )
    }

    def OceanogramMeasureIntegration(dataIntegration: Option[String], station: String, offset :Option[String], user: String, filter : OceanogramFilter)(implicit jobExecutionId: Long): Unit = {
        // The surge and height imports share these options.
        val importOptions: Option[ImportOptions] = Some(ImportOptions(importMode = dataIntegration))

        val stationS = ixtedorStationDao.get(station)
        if(stationS.isDefined) {
            val stationId = stationS.get.id.toInt
            val format = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
            // A comma is accepted as decimal separator, so "0,5" becomes 0.5; a missing or
            // unparsable offset becomes 0.
            val ofset =Try (offset.get.replace(',','.').toDouble).toOption.getOrElse(0d)
            // Only the part before the first "#" is sent, so "ABC#2" requests code=ABC, while the
            // full code is still used for the database lookup and the log entries.
            val url = if(station.contains("#"))
                JalroLioConstants.OCEANOGRAM_URL + "code=" + station.substring(0, station.indexOf("#")) + "&delta=" + filter.delta
            else
                JalroLioConstants.OCEANOGRAM_URL + "code=" + station + "&delta=" + filter.delta
            JobLogUtil.log(jobExecutionId, JobState.INFO, "Call url : "+url, station)
            // When this returns None, nothing is imported and nothing further is logged.
            val oceano = aqua6boJalroLioDao.getOceanogramData(url, station, filter.delta, 0)

            if (oceano.isDefined) {
                // contains(true) treats both an absent flag and false as off.
                if(filter.surchargeReal.contains(true)) {
                    // Entries without a surge value are dropped, and each point's start and end
                    // are the same instant. A datetime that does not match the pattern makes
                    // parseDateTime throw, and a true flag with no surchargeRealDt throws on .get;
                    // both end the job in the catch of OcenagramIntegration.
                    val data = oceano.get.valueVariable.filter(_.surge.isDefined)map { t =>
                        GenericData(format.parseDateTime(t.datetime),format.parseDateTime(t.datetime),Some(t.surge.get), filter.surchargeRealDt.get,
                            filter.status, filter.qualification, filter.obtainingMode, filter.producer,
                            filter.validator, filter.manager, filter.nature
                        )
                    }
                    JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Begin integration of " + data.size + " surge", station)
                    AnormHydroChronicImportDao.importMeasuresConnect(stationId, user, jobExecutionId,data, importOptions)
                    JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Integration of " + data.size + " surge", station)
                }
                if(filter.height.contains(true)) {
                    val data = oceano.get.valueVariable.filter(_.ssh.isDefined)map { t =>
                        // The offset is added only to heights, so an ssh of 2.1 with an offset
                        // "0,5" is stored as 2.6.
                        GenericData(format.parseDateTime(t.datetime),format.parseDateTime(t.datetime), Some(t.ssh.get + ofset),
                            filter.heightDt.get, filter.status, filter.qualification, filter.obtainingMode, filter.producer,
                            filter.validator, filter.manager, filter.nature
                        )
                    }

                    JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Begin integration of " + data.size + " height", station)
                    AnormHydroChronicImportDao.importMeasuresConnect(stationId, user, jobExecutionId,data, importOptions)
                    JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Integration of " + data.size + " height", station)
                }
                if(filter.tide.contains(true)) {
                    // Entries without tideCoef yield an empty list, which flatMap(identity)
                    // removes.
                    val dataToImport: Seq[HydroMaree] = oceano.get.externalData.map(oceano => {
                        if (oceano.tideCoef.isDefined) {
                            // The first and second elements become the morning and evening
                            // coefficients; a missing or non-integer element gives None, so
                            // ["85","x"] gives Some(85) and None.
                            var coef1: Option[Int] = Try(oceano.tideCoef.get(0).toInt).toOption
                            var coef2: Option[Int] = Try(oceano.tideCoef.get(1).toInt).toOption
                            List(HydroMaree(stationId, oceano.date, coefficient_matin = coef1, coefficient_soir = coef2, jobExecutionId = Some(jobExecutionId)))
                        }
                        else {
                            List()
                        }
                    }).flatMap(identity)

                    JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Begin integration of " + dataToImport.size + " measures", station)
                    // Rows are inserted one at a time, and the logged count is the number of rows
                    // built, not a count returned by the inserts.
                    dataToImport.map(data => stationsHydroMaree.insert(data))
                    JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Integration of " + dataToImport.size + " measures", station)
                }
            }
        } else {
            // When the station is unknown, no request is made and only this error is logged.
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Station not found in database", station)
        }
    }
}
