/*
 * Imports ecological station-state data for water-quality stations when a job message arrives on
 * the INTEGRATION_ETAT_ECO routing key. The message is parsed into JobParameters, and each station
 * code in its parameters is looked up as a qualitometer and fetched from a per-station remote
 * endpoint and a shared station-state file. Rows from both sources whose CODSTA matches the code
 * become QualitometerState records, one per quality state with a national code, dated 1 January of
 * the row's ANNEE. Depending on the import mode, they are written in one replace call or deleted
 * and recreated state by state, and problems are logged against the job execution.
 */
package dalbeFen.controller

import javax.inject.{Inject, Singleton}

import Quality.GenericFilter
import api.Model
import constant.ImportMode
import fr.aquasys.daeau.job.model.JobState._
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.daeau.quality.itf.{QualitometerDao, QualityStateDao}
import fr.aquasys.daeau.quality.model.QualitometerState
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{DateUtil, JobLogUtil, JobUtil}
import org.joda.time.format.DateTimeFormat
import play.api.libs.json.{JsError, JsValue}
import play.api.libs.ws.WSClient
import util.{JobParametersUtil, WSUtil}

@Singleton
class DalbeFenController @Inject()(implicit ws: WSClient, qualityStateDao: QualityStateDao,
                                  qualitometerDao: QualitometerDao, LogUtil: LogUtil, JobLogUtil: JobLogUtil) extends Model {
  private val dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss")

  /**
   * Only the ecological-state key starts an import; any other key is just logged and no job runs.
   */
  override def execute(routingKey: String, message: JsValue) {
    routingKey match {
      case INTEGRATION_ETAT_ECO => executeJobImportDalbeFen(message)
      case e: String => LogUtil.info("Bad routing key => " + e)
    }
  }

  override def getRoutingKey(): String = INTEGRATION_ETAT_ECO

  /**
   * Records the exception message as an ERROR entry on the given job execution, with an empty
   * station code.
   */
  override def handleError(e:Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, ERROR, e.getMessage, "")
  }

  /**
   * Nothing runs unless the message validates as JobParameters, and the job is marked SUCCESS
   * after all codes even if some logged errors, because each code's failures are caught in its own
   * try.
   */
  def executeJobImportDalbeFen(message: JsValue): Unit = {
    message.validate[JobParameters].fold(
      valid = { jobParameters: JobParameters =>
        val jobExecutionId = jobParameters.jobExecutionId
        implicit val user = jobParameters.user.get
        val filters = JobUtil.getFilters[GenericFilter](jobParameters, jobExecutionId, JobLogUtil, new GenericFilter(), true)
        val showStation = filters.excludedProducers
        // Keeps the first data type containing ImportMode.DATA; only DATA_REPLACE_DATA or
        // DATA_REPLACE_HISTO, in any case, select the replace path, and anything else, including
        // no match, selects delete-and-create.
        val importMode = jobParameters.dataTypes.getOrElse(List()).find(x => x.contains(ImportMode.DATA))

        jobParameters.parameters match {
          case Some(codes) =>
          codes.map { code =>
            try {
              // A non-numeric code logs an error and keeps 0, so the check below skips it; "0" or
              // negative codes are skipped silently, while "06000100" parses to 6000100 and
              // proceeds.
              var numericalCode:Double = 0
              try {
                numericalCode = code.toDouble
              } catch {
                case e: Exception =>
                  JobLogUtil.log(jobExecutionId, ERROR, s"Only integer Code is authorized $code", code)
              }
              if(numericalCode > 0) {
                // Each accepted code waits five seconds before its remote calls, so n codes take
                // at least 5n seconds.
                Thread.sleep(5000)
                val quali = qualitometerDao.get(code)
                // Lazy so quali.get runs only on first use inside the quali.isDefined branch;
                // evaluated eagerly it would throw for an unknown station before "Station is not
                // defined" could be logged.
                lazy val qualitometerId = quali.get.id
                val fullUrl = s"https://qualite-eau.eaurmc.fr/apiqualite/stationstate/$code"
                LogUtil.debug(s"Call qualite-eau.eaurmc.fr url : $fullUrl")
                JobLogUtil.log(jobExecutionId, INFO, s"Url called : $fullUrl", code)
                // A None result logs the code and URL and skips this code; the station existence
                // check comes only after this call succeeds.
                WSUtil.simpleGet[Seq[JsValue]](fullUrl) match {
                  case None =>
                    JobLogUtil.log(jobExecutionId, ERROR, s"Error calling integration DalbeFen with stationCode : $code", code)
                    JobLogUtil.log(jobExecutionId, ERROR, s"Failed url : $fullUrl", code)
                    List()
                  case Some(result) =>
                    val dtf = DateTimeFormat.forPattern(DateUtil.correctDateFormat("dd/MM/YYYY"))
                    if(quali.isDefined) {
                      // Shared file with rows for many stations, filtered by CODSTA below; if this
                      // call fails, nothing from the first call is imported either.
                      val fullUrl = "https://qualite-riviere.lesagencesdeleau.fr/backend/datas/etat_station.json"
                      LogUtil.debug(s"Call qualite-riviere.lesagencesdeleau.fr url : $fullUrl")
                      JobLogUtil.log(jobExecutionId, INFO, s"Url called : $fullUrl", code)
                      WSUtil.simpleGet[Seq[JsValue]](fullUrl) match {
                        case None =>
                          JobLogUtil.log(jobExecutionId, ERROR, s"Error calling integration DalbeFen with stationCode : $code", code)
                          JobLogUtil.log(jobExecutionId, ERROR, s"Failed url : $fullUrl", code)
                          List()
                        case Some(resultNewUrl) =>
                          val totalResult = result ++ resultNewUrl
                          // Loaded once per code; each state's codeNational names the JSON field
                          // that holds its value.
                          val listState = qualityStateDao.getAllQualityState
                          if(importMode.isDefined && (importMode.get.equalsIgnoreCase("DATA_REPLACE_DATA") || importMode.get.equalsIgnoreCase("DATA_REPLACE_HISTO"))) {
                            val updateDalbeFen = totalResult.map { data: play.api.libs.json.JsValue =>
                              // toString on a JSON string keeps its quotes, so "\"06000100\""
                              // becomes 06000100 after swapping quotes for spaces and trimming; a
                              // missing CODSTA makes .get throw into the outer handler.
                              val codeStation = (data \ "CODSTA").get.toString().replace('"', ' ').trim
                              if(codeStation.equalsIgnoreCase(code)) {
                                listState.filter(_.codeNational.isDefined).map{ state =>
                                  // A JSON null prints as "null" and is skipped below; a missing
                                  // field throws instead.
                                  val etat = (data \ state.codeNational.get).get.toString()
                                  val annee = (data \ "ANNEE").get.toString()
                                  val isClass = (data \ "OBJET_EVAL").get.toString()
                                  if (!etat.equalsIgnoreCase("null")) {
                                      val codeEtat = etat.replace('"',' ').trim
                                      // "U" or "N" is stored as 0 and other text must parse as a
                                      // number, e.g. "\"3\"" gives 3.0; OBJET_EVAL is kept
                                      // unquoted unless null.
                                      val stateEtat = QualitometerState(qualitometerId, state.id, Some(dtf.parseDateTime(s"01/01/${annee.replace('"',' ').trim}")),
                                        if (codeEtat.equalsIgnoreCase("U") || codeEtat.equalsIgnoreCase("N")) Some(0) else Some(codeEtat.toDouble), None, None, None, None, None, None, None, None,
                                        if(!isClass.equalsIgnoreCase("null")) Some(isClass.replace('"',' ').trim) else None )
                                        Some(stateEtat)
                                  } else {
                                      None
                                  }
                                }.flatten
                              }else
                                None
                            }.flatten
                            // The whole list goes to one call; an exception while building it
                            // reaches the outer catch and nothing is written for this code.
                            qualityStateDao.updateQualitometerStates(qualitometerId, updateDalbeFen)
                          } else {
                            totalResult.map { data: play.api.libs.json.JsValue =>
                              val codeStation = (data \ "CODSTA").get.toString().replace('"', ' ').trim
                              if(codeStation.equalsIgnoreCase(code)) {
                                listState.filter(_.codeNational.isDefined).map{ state =>
                                  // Each state is written separately here, so a bad value loses
                                  // only that state, but a missing field on these reads escapes to
                                  // the outer catch and stops the rest of this code.
                                  val etat: String = (data \ state.codeNational.get).get.toString()
                                  val annee: String = (data \ "ANNEE").get.toString()
                                  val isClass = (data \ "OBJET_EVAL").get.toString()
                                  if (!etat.equalsIgnoreCase("null")) {
                                    try {
                                      val codeEtat = etat.replace('"',' ').trim
                                      val stateEtat = QualitometerState(qualitometerId, state.id, Some(dtf.parseDateTime(s"01/01/${annee.replace('"', ' ').trim}")),
                                        if(codeEtat.equalsIgnoreCase("U")) Some(0) else Some(codeEtat.toDouble), None, None, None, None, None, None, None, None,
                                        if(!isClass.equalsIgnoreCase("null")) Some(isClass.replace('"',' ').trim) else None )
                                      try { // a failed delete does not prevent the creation
                                        qualityStateDao.delete(qualitometerId, state.id, Some(dtf.parseDateTime(s"01/01/${annee.replace('"', ' ').trim}")))
                                      } catch {
                                        case e: Exception =>
                                      }
                                      qualityStateDao.create(stateEtat)
                                    } catch {
                                      case e: Exception =>
                                        JobLogUtil.log(jobExecutionId, ERROR, s"Error for the state ${state.id} of the code $code : ${e.getMessage}", code)
                                    }
                                  }
                                }
                              }
                            }
                          }
                      }
                    }else {
                      JobLogUtil.log(jobExecutionId, ERROR, s"Station is not defined : $code", code)
                    }
                }
              }
            } catch {
              // Catches failures not handled deeper, logs a generic error for the code and lets
              // the loop continue with the next code.
              case e: Exception =>
                JobLogUtil.log(jobExecutionId, ERROR, s"ERROR for the code $code", code)
            }
          }
        // End of parameters (codes) map
        JobParametersUtil.jobLog(Some(jobExecutionId), SUCCESS, "", "", "")
          // With no codes, only this error is logged and no SUCCESS entry is written.
          case None =>
            JobLogUtil.log(jobExecutionId, ERROR, "No station code given", "")
        }
    }, invalid = { error =>
          // Invalid messages go only to the application log, since without JobParameters there is
          // no job execution id.
          LogUtil.error("Error validate Json to execute integration DalbeFen :\n" + JsError.toJson(error).toString())
        })
  }
}
