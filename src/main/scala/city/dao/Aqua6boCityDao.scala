/*
 * Looks up a city by code on a referential web service, logging each call to the job log and
 * blocking for the answer, with optional retries when the wait throws.
 */
package city.dao

import city.model.A6BO_City
import com.google.inject.Inject
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.utils.JobLogUtil
import play.api.libs.ws.WSClient
import util.WSUtil._

import scala.concurrent._
import scala.concurrent.duration._
import scala.language.postfixOps
import scala.util.{Failure, Try}

class Aqua6boCityDao @Inject()(implicit JobLogUtil: JobLogUtil, ws: WSClient) {
  def get(code: String, nb: Int = 0)(implicit jobExecutionId: Long): Try[A6BO_City] = {
    val url = sys.env.getOrElse("AQUA6BO_URL", "https://referential.example") + s"/data/referential/geographical/city?cityCode=${code}"
    JobLogUtil.log(jobExecutionId, JobState.INFO, "Call : " + url, "")
    val future = simpleGetWithAuthTry(url, A6BO_City.read)

    try {
      // Blocks the caller up to five minutes; a timeout throws and falls into the retry branch
      // below.
      Await.result(future, 5 minutes) match {
        case result => result
      }
    } catch {
      case e: Throwable =>
        // retry nb more times, then return the error
        if (nb > 0) {
          println(" Error on appel " +url + " " + nb)
          Thread.sleep(4000)
          get(code, nb - 1)
        } else {
          Failure(e)
        }
    }

  }
}
