/*
 * Parses a four-element JSON array into a seeded forecast value and converts it into a
 * PredMeasure; the implicit Reads must be in scope wherever such arrays are validated.
 */
package rendalix

import fr.aquasys.daeau.iaeau.model.PredMeasure
import fr.aquasys.utils.DateTimeFormatUtil
import org.joda.time.{DateTime, Hours}
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}
import DateTimeFormatUtil.datetimeFormat

case class ECMWF_SeedMeasure(simulationDate:DateTime, date:DateTime,
                             value:Double, seed:Double) {
  /**
   * Delay counts whole hours from simulation to forecast date, so 00:00 to 18:00 gives 18; the
   * name uses the seed's absolute value, so -3 becomes "Seed 3.0".
   */
  def toPred(idStation:Int, source:String, jobExecutionId:Long, user:String, sourceHorizon:Int): PredMeasure = {
    PredMeasure(idStation = idStation, typeStation = 1, simulationDate = simulationDate, date = date,
      value = Some(value), source = source, jobExecutionId = Some(jobExecutionId),
      createdAt = new DateTime(), updatedAt = new DateTime(), user = user, comment = None,
      name = Some("Seed " + Math.abs(seed)), horizon = sourceHorizon, unit = "hours",
      delay = Hours.hoursBetween(simulationDate.toLocalDateTime, date.toLocalDateTime).getHours)
  }
}

object ECMWF_SeedMeasure {
  /**
   * Fields are read by array position: simulation date, date, value, then seed.
   */
  implicit val measureRead: Reads[ECMWF_SeedMeasure] = (
    (JsPath \ 0).read[DateTime](datetimeFormat) and
      (JsPath \ 1).read[DateTime](datetimeFormat) and
      (JsPath \ 2).read[Double] and
      (JsPath \ 3).read[Double]
    ).tupled.map { case (simulationDate, date, value, seed) =>
      ECMWF_SeedMeasure(simulationDate, date, value, seed)
    }
}
