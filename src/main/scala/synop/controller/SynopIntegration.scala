package synop.controller

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.job.model.{GenericData, JobState}
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{AlgoUtil, JobLogUtil}
import quavoTro.itf.QuavoTroDao
import quavoTro.model.ImportOptions
import play.api.libs.json.JsValue
import synop.dao.SynopStationDao
import synop.dao.http.SynopDao
import synop.domain.{SynopMeasureInput, SynopStationInput}

/**
 * Integration of synop measures and stations
 */
@Singleton
class SynopIntegration @Inject() (implicit LogUtil: LogUtil,
									synopStationDao: SynopStationDao,
									synopDao: SynopDao,
									QuavoTroDao: QuavoTroDao,
                                  	JobLogUtil: JobLogUtil) {

	/**
	 * Insert all pluviometry measures of a station
	 *
	 * @param id station id
	 * @param measuresInput measure to insert in JSON
	 * @param user user who make this action
	 */
	def insertMeasures(id: Int, measuresInput: JsValue, jobExecutionId : Long, codeSynop: String, user: String, options: Option[ImportOptions]) : Unit = {
		// A parse failure is written to the application log and to the job log as an error;
		// nothing is imported.
		measuresInput.validate(SynopMeasureInput.synopMeasureSeqRead).fold(
			error => {
				LogUtil.info(s"Fail to parse json measure :\n$error")
				JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Fail to parse json measure : $error", codeSynop)
			},
			measures => {
				// Measures sharing the same instant, to the millisecond, are reduced to one before
				// import.
				val measuresUniq = AlgoUtil.uniqBy(measures, (m: SynopMeasureInput) => m.measureDate.getMillis)
				val genericMeasures = measuresUniq.map(m => GenericData(m.measureDate, m.measureDate, m.measure, 1))
				JobLogUtil.log(jobExecutionId, JobState.INFO, s"Integrating ${genericMeasures.length} measures", codeSynop)
				val res = QuavoTroDao.importPluviometry(id.toString, codeSynop, user, jobExecutionId, genericMeasures, options)
				// A result of zero or less is reported as nothing to do rather than as a failure.
				if(res > 0)
					JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"$res measures saved.", codeSynop)
				else
					JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "Nothing new to import", codeSynop)
			}
		)
	}

	/**
	 * Get all synop stations
	 * @param stationIntegration code of the integration selected
	 * @return Sequence of all synop stations
	 */
	def getSynopStations(stationIntegration: Option[String]) : Seq[SynopStationInput] = {
		// Only the presence of an integration code matters; its value is never read.
		stationIntegration match {
			case Some(_) => {
				synopDao.getStationSynop match {
					// A missing response or unparsable station JSON both yield an empty sequence,
					// with nothing logged.
					case Some(stations) => stations.validate(SynopStationInput.synopStationSeqRead).fold(
						_ => Seq(),
						synopStations => synopStations
					)
					case None => Seq()
				}
			}
			case _ => Seq()
		}
	}
}
