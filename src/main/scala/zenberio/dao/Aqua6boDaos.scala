/*
 * Provides one small injectable reader for each back-office site type, and each reader makes a
 * single BackOffice.get call with its own path and JSON Reads. The logger and WS client are
 * implicits only so they can be passed, along with the caller's job execution id, into that call.
 * That call is journalled before it is made, and its errors come back as a Failure instead of
 * being thrown.
 */
package zenberio.dao

import com.google.inject.Inject
import fr.aquasys.utils.JobLogUtil
import play.api.libs.ws.WSClient
import zenberio.model.basias.A6BO_BasiasSite
import zenberio.model.cavity.A6BO_Cavity
import zenberio.model.fish.A6BO_FishStation
import zenberio.model.flow.A6BO_ObstacleFlow
import zenberio.model.soil.A6BO_PollutedSoil
import zenberio.model.step.A6BO_STEP
import zenberio.model.withdraw.A6BO_WithdrawStation

import scala.util.Try

// The back office's referential of each ZenbeRio site type, read one site by its code (all for the STEP).

class Aqua6boBasiasDao @Inject()(implicit JobLogUtil: JobLogUtil, ws: WSClient) {
  /**
   * Reads one site by its code, and a reply that A6BO_BasiasSite.read cannot parse ends as a
   * Failure.
   */
  def get(code: String)(implicit jobExecutionId: Long): Try[A6BO_BasiasSite] =
    BackOffice.get(s"/data/referential/basias?code=$code", A6BO_BasiasSite.read)
}

class Aqua6boPollutedSoilDao @Inject()(implicit JobLogUtil: JobLogUtil, ws: WSClient) {
  def get(code: String)(implicit jobExecutionId: Long): Try[A6BO_PollutedSoil] =
    BackOffice.get(s"/data/referential/pollutedSoil?code=$code", A6BO_PollutedSoil.read)
}

class Aqua6boSTEPDao @Inject()(implicit JobLogUtil: JobLogUtil, ws: WSClient) {
  /**
   * The only reader here that takes no code: it fetches the whole STEP list and parses it as a
   * sequence through A6BO_STEP.reads.
   */
  def getAll()(implicit jobExecutionId: Long): Try[Seq[A6BO_STEP]] =
    BackOffice.get("/data/referential/step", A6BO_STEP.reads)
}

class Aqua6boObstacleFlowDao @Inject()(implicit JobLogUtil: JobLogUtil, ws: WSClient) {
  /**
   * Follows the same pattern as the other readers, and only the path and the model's read differ.
   */
  def get(code: String)(implicit jobExecutionId: Long): Try[A6BO_ObstacleFlow] =
    BackOffice.get(s"/data/referential/obstacleFlow?code=$code", A6BO_ObstacleFlow.read)
}

class Aqua6boWithrawStationDao @Inject()(implicit JobLogUtil: JobLogUtil, ws: WSClient) {
  def get(code: String)(implicit jobExecutionId: Long): Try[A6BO_WithdrawStation] =
    BackOffice.get(s"/data/referential/withdrawStation?code=$code", A6BO_WithdrawStation.read)
}

class Aqua6boFishStationDao @Inject()(implicit JobLogUtil: JobLogUtil, ws: WSClient) {
  def get(code: String)(implicit jobExecutionId: Long): Try[A6BO_FishStation] =
    BackOffice.get(s"/data/referential/fishStation?code=$code", A6BO_FishStation.read)
}

class Aqua6boCavityDao @Inject()(implicit JobLogUtil: JobLogUtil, ws: WSClient) {
  def get(code: String)(implicit jobExecutionId: Long): Try[A6BO_Cavity] =
    BackOffice.get(s"/data/referential/cavity?code=$code", A6BO_Cavity.read)
}
