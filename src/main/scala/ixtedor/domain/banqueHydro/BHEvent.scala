/*
 * Reads a dated event from JSON, with an optional end, and converts it into a HydrologicalEvent
 * for a given station and job run.
 */
package ixtedor.domain.banqueHydro

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.ixtedor.domain.HydrologicalEvent
import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}
import org.joda.time.DateTime
import play.api.libs.json.Format

case class BHEvent(start: DateTime, end: Option[DateTime], description: String) {
  def toHydroEvent(stationId: Int, jobExecutionId: Long) =
    // startDate is copied from start only when an end exists, so an open-ended event carries just
    // the date and no range.
    new HydrologicalEvent(stationId, 0, Some(start), comment = Some(description),
      startDate = if(end.isDefined) Some(start) else None, endDate = end,
      jobExecutionId = Some(jobExecutionId), eventType = Some("C"))
}

object BHEvent {
  /**
   * The imported datetime formats serialize the start and end fields.
   */
  implicit val format: Format[BHEvent] = Jsonx.formatCaseClass[BHEvent]
}
