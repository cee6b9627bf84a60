/*
 * Runs a message-driven job that synchronises the contributor referential against a remote
 * referential service, first querying it by each contributor's sandreCode and then by each
 * contributor's siret. Each JSON reply is parsed into a ContributorSandre and, when the job's
 * coord flag is set, passed through updateBySiret. updateBySiret looks up the establishment by
 * siret, fills the contributor's missing address columns and calls handleEstablishment to geocode
 * the address and store its coordinates. Both result lists go through contributorDao.synchro, and
 * their update and insert counts are summed into the job log under jobExecutionId.
 */
package contributor.controller

import javax.inject.Inject

import api.Model
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.aqua6bo.models.icpe.ICPE
import constant.JobState

import contributor.model.ContributorParameters
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.JsValue
import sandre.dao.ReferentialSandreCodeDao
import fr.aquasys.daeau.referentials.contributor.model.ContributorSandre
import util.Aqua6BOClient._
import fr.aquasys.aqua6bo.models.establishment.Establishment
import play.api.libs.ws.WSClient
import util.AddressUtils

import scala.concurrent.duration._
import scala.language.postfixOps
import scala.concurrent.Await
import scala.util.{Failure, Success}

class ContributorController @Inject()(implicit LogUtil: LogUtil, JobLogUtil: JobLogUtil, contributorDao: ContributorsDao,
                                      database: Database, ws: WSClient, referentialSandreCodeDao: ReferentialSandreCodeDao) extends Model {
  /**
   * Only messages on this key are processed; execute(routingKey, message) logs and drops any other
   * key.
   */
  override def getRoutingKey(): String = INTEGRATION_CONTRIBUTOR_SYNCHRO

  /**
   * Implicit String in scope for the whole class; it falls back to a fixed label when
   * APPLICATION_TOKEN is unset.
   */
  implicit val token: String = sys.env.getOrElse("APPLICATION_TOKEN", "EstablishmentController")

  /**
   * Both clients are created once per controller and shared by every job it runs; updateBySiret
   * uses client.get and clientICPE.getBySiret.
   */
  private val clientICPE= new ICPE_API
  private val client = new EstablishmentAPI

  /**
   * The empty last argument is the same placeholder this class uses for every log line not tied to
   * a contributor code.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit= {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  override def execute(routingKey: String, message: JsValue): Unit = {

    routingKey match {
      case x if x == INTEGRATION_CONTRIBUTOR_SYNCHRO => execute(message)
      case s: String => LogUtil.info("Bad routing key => " + s)
    }
  }

  def execute(message: JsValue): Unit = {
    // An unreadable message only triggers ErrorUtil.jsonError; nothing reaches the job log because
    // no execution id is known yet.
    message.validate[JobParameters].fold(
      error => {
        ErrorUtil.jsonError("Can't read job parameters input for job purge job", 400);
      },
      jobParameters => {
        val jobExecutionId = jobParameters.jobExecutionId
        // A user must be present, because .get runs before the try: a missing user throws out of
        // execute with no job log entry.
        val user = jobParameters.user.get
        try {
          JobLogUtil.log(jobExecutionId, JobState.INFO, "start", "")

          // The whole two-pass synchronisation runs once for each element returned, so two
          // parameter sets would run both passes twice.
          val parameters = JobUtil.getParameters[ContributorParameters](jobParameters, jobExecutionId)
          parameters.foreach { param => {
            val field = param.field.getOrElse("")
            // create defaults to false and coord to false; insertandupdate is handed to both
            // synchro calls unchanged.
            val insertandupdate = param.create.getOrElse(false)
            val coord = param.coord.getOrElse(false)

            val tabInter = contributorDao.getAllWithSandreCode
            JobLogUtil.log(jobExecutionId, JobState.INFO, (tabInter.size + " contributor with code sandre"), "")
            val tabInterResult = tabInter.map { inter => {
              // Assumes sandreCode is Some; a blank code such as "  " trims to length 0 and yields
              // an empty ContributorSandre without a request.
              if (inter.sandreCode.get != null && inter.sandreCode.get.trim.length > 0) {
                val url = sys.env.getOrElse("AQUA6BO_URL", "https://aqua6bo.example") + "/data/referential/intervenant?code=" + inter.sandreCode.get
                JobLogUtil.log(jobExecutionId, JobState.INFO, url, inter.sandreCode.get)

                // Blocks until the GET finishes or 5 minutes pass; a timeout or connection error
                // escapes the map to the outer catch and ends the job.
                val res = Await.result(ws.url(url).withHeaders("Authorization" -> "SIEAU").withRequestTimeout(5 minutes).get(), 5 minutes);
                if (res.status == 200) {
                  val samples = res.json
                  // A failed parse and a non-200 status both yield ContributorSandre(), so the
                  // list keeps one entry per contributor.
                  samples.validate(ContributorSandre.interFormat).fold(
                    error => {
                      JobLogUtil.log(jobExecutionId, JobState.ERROR, error.toString(), "")
                      val a = ContributorSandre()
                      a
                    },
                    validate => {
                      // updateBySiret writes to the database itself and returns its argument
                      // unchanged, so synchro receives the same value whichever branch runs.
                      if (coord) {
                        val updateValidate = updateBySiret(validate, Some(user), jobExecutionId)
                        updateValidate
                      }
                      else {
                        validate
                      }
                    }
                  )
                } else {
                  JobLogUtil.log(jobExecutionId, JobState.WARNING, "Status : " + res.status, inter.sandreCode.get)
                  ContributorSandre()
                }
              } else {
                ContributorSandre()
              }
            }
            }
            // synchro returns a pair whose first element is counted as updates and second as
            // inserts when the totals are logged.
            val result = contributorDao.synchro(tabInterResult, insertandupdate, Some(user))

            // Re-reads every contributor after the first synchro, so rows that pass inserted or
            // updated are included here if they have a siret.
            val tabAllInter = contributorDao.getAll()
            val talInterSiret = tabAllInter.filter{i => i.siret.isDefined}
            JobLogUtil.log(jobExecutionId, JobState.INFO, (talInterSiret.size + " contributor with Siret"), "")
            val tabInterResult2 = talInterSiret.map { inter => {
              // The siret is sent in the same code query parameter as sandreCode in the first
              // pass.
              val url = sys.env.getOrElse("AQUA6BO_URL", "https://aqua6bo.example") + "/data/referential/intervenant?code=" + inter.siret.get
              JobLogUtil.log(jobExecutionId, JobState.INFO, url, inter.siret.get)

              val res = Await.result(ws.url(url).withHeaders("Authorization" -> "SIEAU").withRequestTimeout(5 minutes).get(), 5 minutes);
              if (res.status == 200) {
                val samples = res.json
                samples.validate(ContributorSandre.interFormat).fold(
                  error => {
                    JobLogUtil.log(jobExecutionId, JobState.ERROR, error.toString(), inter.siret.get)
                    val a = ContributorSandre()
                    a
                  },
                  validate => {
                    if (coord) {
                      val updateValidate = updateBySiret(validate, Some(user), jobExecutionId)
                      updateValidate
                    }
                    else {
                      validate
                    }
                  }
                )
              } else {
                // Unlike the first pass, the response body is logged along with the status.
                JobLogUtil.log(jobExecutionId, JobState.WARNING, ("Status : " + res.status + " " + res.body), inter.siret.get)
                ContributorSandre()
              }
            }
            }
            val result2 = contributorDao.synchro(tabInterResult2, insertandupdate, Some(user))
            // Both branches log the same totals. Only a matching referential entry also gets a new
            // update date, user and referentialNumber. Example: pass one (2, 1) and pass two (3,
            // 0) log "update 5 insert 1".
            referentialSandreCodeDao.get(field) match {
              case Some(ref) => {
                val copyRef = ref.copy(updateDate = Some(new DateTime()), updateUser = Some(user), referentialNumber = Some("3.1"))
                referentialSandreCodeDao.update(copyRef)

                val nbUpdate = result2._1 + result._1
                val nbInsert = result2._2 + result._2
                JobLogUtil.log(jobExecutionId, JobState.END_DATA, ("update " + nbUpdate + " insert " + nbInsert), "")
                JobLogUtil.log(jobExecutionId, JobState.SUCCESS," ", "")
              }
              case None =>
                JobLogUtil.log(jobExecutionId, JobState.END_DATA, ("update " + (result2._1 + result._1) + " insert " + (result2._2 + result._2)), "")
                JobLogUtil.log(jobExecutionId, JobState.SUCCESS," ", "")
            }
          }
          }
        } catch {
          // Catches any Throwable, including the Await timeouts and failed .get calls above, and
          // logs it to both logs; the None result is discarded.
          case t: Throwable =>
            LogUtil.printError(t)
            JobLogUtil.log(jobExecutionId, JobState.ERROR, t.getMessage, "")
            None
        }
      })
  }

  /**
   * Returns updateLocalisation's count, or 0 when the address gives no query, the lookup fails, no
   * feature has coordinates, or anything throws.
   */
  def handleEstablishment(establishment: Establishment, icpe: Option[ICPE], user: Option[String], siret : String, jobExecutionId: Long) : Int = {
    try {
      val address = AddressUtils.buildQuery(establishment.mainAddress) match {
        case Some(query) =>
          AddressUtils.get(query, establishment.mainAddress.cityCode)(ws) match {
            case Failure(exception) =>
              LogUtil.error("Get coord : " + exception.getMessage)
              None
            case Success(features) => {
              // Only the first feature is used; if it has no coordinates the result is None, even
              // when later features have some.
              features.headOption.flatMap(feature => AddressUtils.coordinates(feature))
            }
          }
        case None => None
      }
      if (address.isDefined) {
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Update x and Y", siret)

        // Requires user to be Some; a None throws and is caught below, returning 0. The pair's
        // first element goes before its second, matching the "x and Y" log.
        contributorDao.updateLocalisation(user.get, siret, address.map(tuple => tuple._1).get,
          address.map(tuple => tuple._2).get, 16)
      }
      else {
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Can't find X and Y for ", siret)
        0
      }
    } catch {
      case e: Exception => {
        JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
        LogUtil.error(e.getMessage + ":\n" + e.getStackTrace)
        0
      }
    }
  }

  /**
   * Returns contri unchanged on every path, so its effects are the address update, geocoding and
   * log entries. Work only starts when siret is non-blank.
   */
  def updateBySiret(contri : ContributorSandre, user: Option[String], jobExecutionId: Long) : ContributorSandre = {
    try {
      if (contri != null && contri.siret.isDefined && contri.siret.get != null && contri.siret.get.trim.length > 0) {
        val siret = contri.siret.get

        client.get(siret) match {
          case Failure(exception) =>
            LogUtil.error(exception.getMessage)
            contri
          case Success(opt) => {
            opt match {
              case None => contri
              case Some(establishment) => {
                val icpe = clientICPE.getBySiret(siret) match {
                  // A failed ICPE lookup is only logged; processing continues with None.
                  case Failure(_) =>
                    JobLogUtil.log(jobExecutionId, JobState.ERROR, "Cannot get ICPE for code", siret)
                    None
                  case Success(value) => value
                }
                // SET clause filled only with the address fields missing on the contributor
                var maj = false
                var req = " set "
                // A column is set only when the contributor lacks it and the establishment has it.
                // maj records whether a clause exists, so each later clause is preceded by a
                // comma. Single quotes in values are doubled.
                if (!contri.cityCode.isDefined && establishment.mainAddress.cityCode.isDefined) {
                  maj = true
                  req = req + " codecommune ='" + establishment.mainAddress.cityCode.get.toString.replace("'", "''") + "' "
                }
                if (!contri.codepostal.isDefined && establishment.mainAddress.postalCode.isDefined) {
                  if (maj) {
                    req = req + ","
                  }
                  maj = true
                  req = req + " codepostal ='" + establishment.mainAddress.postalCode.get.toString.replace("'", "''") + "' "
                }
                if (!contri.road.isDefined && establishment.mainAddress.laneLabel.isDefined) {
                  if (maj) {
                    req = req + ","
                  }
                  maj = true
                  // The road is "number type label", and number and type are each optional; for
                  // example 12, "rue", "Haute" gives rue ='12 rue Haute'.
                  req = req + " rue ='"
                  if (establishment.mainAddress.laneNumber.isDefined) {
                    req = req + establishment.mainAddress.laneNumber.get.toString.replace("'", "''") + " "
                  }
                  if (establishment.mainAddress.laneType.isDefined) {
                    req = req + establishment.mainAddress.laneType.get.toString.replace("'", "''") + " "
                  }
                  req = req + establishment.mainAddress.laneLabel.get.toString.replace("'", "''") + "' "
                }
                if (!contri.city.isDefined && establishment.mainAddress.cityName.isDefined) {
                  if (maj) {
                    req = req + ","
                  }
                  maj = true
                  req = req + " ville ='" + establishment.mainAddress.cityName.get.toString.replace("'", "''") + "' "
                }
                // updateAdres runs only when at least one clause was added. Geocoding below runs
                // even when no column changed.
                if (maj) {
                  contributorDao.updateAdres(req, siret)
                }
                handleEstablishment(establishment, icpe, user, siret, jobExecutionId)
                contri
              }
            }
          }
        }
      }
      else {
        contri
      }
    } catch {
      // Any exception is logged and contri returned, so a failure on one contributor does not stop
      // the pass.
      case e: Exception => {
        JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
        LogUtil.error(e.getMessage + ":\n" + e.getStackTrace.mkString("\n"))
        contri
      }
    }
  }
}
