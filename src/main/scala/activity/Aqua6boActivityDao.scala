/*
 * Fetches the activity referential from a remote service: getAll builds the URL, logs the call
 * against the job execution, then blocks on an authenticated GET whose JSON is read as a sequence
 * of activities.
 */
package activity

import com.google.inject.Inject
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.referentials.activity.model.Activity
import fr.aquasys.utils.JobLogUtil
import play.api.libs.json.Reads
import play.api.libs.ws.WSClient
import util.WSUtil

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Try

class Aqua6boActivityDao @Inject()(implicit JobLogUtil: JobLogUtil, ws: WSClient) {

  def getAll()(implicit jobExecutionId: Long): Try[Seq[Activity]] = {
    // The base URL comes from the AQUA6BO_URL environment variable, falling back to a fixed
    // default when unset.
    val url = sys.env.getOrElse("AQUA6BO_URL", "https://referential.example") + "/data/referential/activities"

    JobLogUtil.log(jobExecutionId, JobState.INFO, "Call : " + url, "")

    // Blocks the caller for up to five minutes; a timeout throws instead of returning a Failure.
    Await.result({
      val future: scala.concurrent.Future[Try[Seq[Activity]]] = WSUtil.simpleGetWithAuthTry(
        url,
        Reads.seq(Activity.writeCultureFamily)
      )
      future
    }, 5.minutes)
  }
}
