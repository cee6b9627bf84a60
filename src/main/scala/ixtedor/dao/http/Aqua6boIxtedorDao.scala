package ixtedor.dao.http

import constant.JobState
import fr.aquasys.daeau.job.model.GenericData
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import ixtedor.constant.IxtedorURL
import ixtedor.dao.http.Aqua6boIxtedorDao.BanqueHydroTimeoutException
import ixtedor.domain.banqueHydro.{BHEvent, BHMeasure, BHStation, BHThreshold}
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.libs.json.Reads
import play.api.libs.ws.WSClient
import util.WSUtil

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

/** Dao for the hydrometric bank (Banque Hydro) through the back office */
class Aqua6boIxtedorDao @Inject()(implicit LogUtil: LogUtil, ws: WSClient, JobLogUtil: JobLogUtil) {

  /**
    * Get a hydrometric station by its code
    *
    * @return the station, None when the back office doesn't know it
    */
  def getStation(code: String)(implicit jobExecutionId: Long): Option[BHStation] =
    get[BHStation](IxtedorURL.STATION_URL + code, code)

  /** Heights (type 4) of the station, all of them or those from lastDate */
  def getHeights(code: String, lastDate: Option[DateTime])(implicit jobExecutionId: Long): Seq[GenericData] =
    getMeasures(IxtedorURL.HEIGHTS_URL, code, lastDate).map(_.toGenericData(4))

  /** Flows (type 5) of the station, all of them or those from lastDate */
  def getDebits(code: String, lastDate: Option[DateTime])(implicit jobExecutionId: Long): Seq[GenericData] =
    getMeasures(IxtedorURL.DEBITS_URL, code, lastDate).map(_.toGenericData(5))

  /** Thresholds of the station for a quantity: "H" height, "Q" flow */
  def getBanqueHydroThresholds(code: String, grandeur: String)(implicit jobExecutionId: Long): Seq[BHThreshold] =
    get[Seq[BHThreshold]](IxtedorURL.THRESHOLDS_URL + code + "&grandeur=" + grandeur, code).getOrElse(Nil)

  def getBanqueHydroEvents(code: String)(implicit jobExecutionId: Long): Seq[BHEvent] =
    get[Seq[BHEvent]](IxtedorURL.EVENTS_URL + code, code).getOrElse(Nil)

  /** The measures are paged: each answer gives the url of the next page, if any */
  private def getMeasures(baseUrl: String, code: String, lastDate: Option[DateTime])(implicit jobExecutionId: Long): Seq[BHMeasure] =
    getPages(baseUrl + code + lastDate.map(d => "&startDate=" + d.getMillis).getOrElse(""), code)

  private def getPages(url: String, code: String)(implicit jobExecutionId: Long): Seq[BHMeasure] =
    get(url, code)(BHMeasure.readBH, jobExecutionId) match {
      case Some((measures, nextUrl)) => measures ++ nextUrl.map(getPages(_, code)).getOrElse(Nil)
      case None => Nil
    }

  /**
    * A call to the back office: None when it doesn't have the data (or gives it unreadable),
    * BanqueHydroTimeoutException when it can't be reached.
    */
  private def get[T](url: String, code: String)(implicit reads: Reads[T], jobExecutionId: Long): Option[T] = {
    JobLogUtil.log(jobExecutionId, JobState.INFO, s"Call url : $url", code)
    Try(Await.result(WSUtil.getWithAuthWithReads(url, reads), 5.minutes)) match {
      case Success(Left(value)) => Some(value)
      case Success(Right(e)) =>
        LogUtil.info(e.getMessage)
        None
      case Failure(e) =>
        LogUtil.printError(e)
        throw new BanqueHydroTimeoutException(code)
    }
  }
}

object Aqua6boIxtedorDao {
  /** The hydrometric bank (or the back office) couldn't be reached for the station of that code */
  class BanqueHydroTimeoutException(val code: String) extends Exception("Banque Hydro unreachable for station " + code)
}
