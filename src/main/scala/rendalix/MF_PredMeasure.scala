/*
 * Turns a three-element JSON array (simulation date, predicted date, value) into a prediction
 * point, then into a PredMeasure whose horizon counts the whole hours between the two dates.
 */
package rendalix

import fr.aquasys.daeau.iaeau.model.PredMeasure
import fr.aquasys.utils.DateTimeFormatUtil

import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}
import DateTimeFormatUtil.datetimeFormat
import org.joda.time.{DateTime, Hours}

case class MF_PredMeasure(simulationDate: DateTime, date: DateTime, value: Double){
  // horizon is the number of hours between the simulation date and the predicted date
  def toPred(idStation: Int, source: String, jobExecutionId: Long, user: String, sourceHorizon: Int): PredMeasure =
    // Both timestamps are set to now; horizon compares local times and drops partial hours, so
    // 06:00 to 18:30 gives 12.
    PredMeasure(idStation, 1, simulationDate, date, Some(value), source, jobExecutionId = Some(jobExecutionId),
      creationDate = new DateTime, updateDate = new DateTime, updateLogin = user, qualification = None, status = None,
      sourceHorizon = sourceHorizon, horizonMode = "hours",
      horizon = Hours.hoursBetween(simulationDate.toLocalDateTime, date.toLocalDateTime).getHours)
}
object MF_PredMeasure {
  /**
   * Reads by array position, so elements out of order or missing make the read fail.
   */
  implicit val measureRead: Reads[MF_PredMeasure] = (
    (JsPath \ 0).read[DateTime] and
      (JsPath \ 1).read[DateTime] and
      (JsPath \ 2).read[Double]
    ).tupled.map( values => MF_PredMeasure(values._1, values._2, values._3) )
}
