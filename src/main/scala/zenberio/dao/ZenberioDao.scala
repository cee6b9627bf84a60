/*
 * Wraps GET calls to the back office in a Try and builds the filter strings its REST API expects
 * for the ZenbeRio selection tables. BackOffice.get joins the base URL from AQUA6BO_URL with a
 * path, journals the call, and waits up to five minutes for the reply. ZenberioDao and the
 * site-type readers build the paths and delegate the call to BackOffice.get.
 */
package zenberio.dao

import com.google.inject.Inject
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.utils.JobLogUtil
import play.api.libs.json.Reads
import play.api.libs.ws.WSClient
import util.WSUtil
import zenberio.model.selection._

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.{Success, Try}

/**
 * GET on the back office (AQUA6BO_URL, with the application token), the journal told of each call.
 */
private[dao] object BackOffice {
  def get[T](path: String, reads: Reads[T])(implicit jobExecutionId: Long, JobLogUtil: JobLogUtil, ws: WSClient): Try[T] = {
    val url = sys.env.getOrElse("AQUA6BO_URL", "https://referential.example") + path
    JobLogUtil.log(jobExecutionId, JobState.INFO, "Call : " + url, "")
    // flatten merges two kinds of failure into one Try: an exception or timeout from the wait, and
    // a Failure returned by simpleGetWithAuthTry.
    Try(Await.result(WSUtil.simpleGetWithAuthTry(url, reads), 5.minutes)).flatten
  }
}

/**
 * The ZenbeRio tables of the back office, filtered as its REST API does (column=eq.value, column=in.(values)).
 */
class ZenberioDao @Inject()(implicit JobLogUtil: JobLogUtil, ws: WSClient) {
  /**
   * Builds the API's in-filter; for example, Seq(3, 5) gives in.(3,5).
   */
  private def in(ids: Seq[Long]): String = ids.mkString("in.(", ",", ")")

  def getSelection(role: String)(implicit jobExecutionId: Long): Try[Seq[ZenbeRioSelection]] =
    BackOffice.get(s"/data/zenberio/selection?role=$role", ZenbeRioSelection.reads)

  def getSelectionSites(selectionId: Long)(implicit jobExecutionId: Long): Try[Seq[ZenbeRioSelectionSite]] =
    // The eq. prefix asks the API for the rows whose selection_id equals the given id.
    BackOffice.get(s"/data/zenberio/selection_site?selection_id=eq.$selectionId", ZenbeRioSelectionSite.reads)

  def getSitesTypes(implicit jobExecutionId: Long): Try[Seq[ZenbeRioSiteType]] =
    BackOffice.get("/data/zenberio/site_type", ZenbeRioSiteType.reads)

  def getSimpleSites(ids: Seq[Long])(implicit jobExecutionId: Long): Try[Seq[ZenbeRioSimpleSite]] =
    // An empty id list returns at once with no request, because otherwise the filter in.() would
    // be sent.
    if (ids.isEmpty) Success(Seq.empty) else BackOffice.get(s"/data/zenberio/site?id=${in(ids)}", ZenbeRioSimpleSite.reads)

  def getSelectionFilter(selectionId: Long)(implicit jobExecutionId: Long): Try[Seq[ZenbeRioSelectionFilter]] =
    BackOffice.get(s"/data/zenberio/selection_filter?selection_id=eq.$selectionId", ZenbeRioSelectionFilter.reads)

  /**
   * Uses the same empty-list guard as getSimpleSites.
   */
  def getSelectionFilterValue(filterIds: Seq[Long])(implicit jobExecutionId: Long): Try[Seq[ZenbeRioSelectionFilterValue]] =
    if (filterIds.isEmpty) Success(Seq.empty)
    else BackOffice.get(s"/data/zenberio/filter_value?id=${in(filterIds)}", ZenbeRioSelectionFilterValue.reads)
}
