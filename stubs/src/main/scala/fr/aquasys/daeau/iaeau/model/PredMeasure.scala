// Stand-in for the maker's library fr.aquasys (not available): one forecast measure of a station
// (chroniques_pred, chroniques_pred_pluvio, chroniques_pred_hydro).
package fr.aquasys.daeau.iaeau.model

import org.joda.time.DateTime

case class PredMeasure(idStation: Int, typeId: Int, simulationDate: DateTime, date: DateTime, value: Option[Double],
                       source: String, jobExecutionId: Option[Long] = None, creationDate: DateTime = new DateTime,
                       updateDate: DateTime = new DateTime, updateLogin: String = "", qualification: Option[Int] = None,
                       status: Option[Int] = None, sourceHorizon: Int = 0, horizonMode: String = "", horizon: Int = 0,
                       idModel: Option[Int] = None, doubtMin: Option[Double] = None, doubtMax: Option[Double] = None,
                       gap: Option[Double] = None, serieName: Option[String] = None)

object PredMeasure {
  /** A seed of an ensemble forecast: its name is the serie's, its delay the measure's horizon. */
  def apply(idStation: Int, typeStation: Int, simulationDate: DateTime, date: DateTime, value: Option[Double], source: String,
            jobExecutionId: Option[Long], createdAt: DateTime, updatedAt: DateTime, user: String, comment: Option[String],
            name: Option[String], horizon: Int, unit: String, delay: Int): PredMeasure =
    new PredMeasure(idStation, typeStation, simulationDate, date, value, source, jobExecutionId, createdAt, updatedAt, user,
      sourceHorizon = horizon, horizonMode = unit, horizon = delay, serieName = name)

  /** A forecast with its uncertainty band (resMin to resMax). */
  def apply(variableId: Int, t: DateTime, value: Option[Double], unit: String, stationId: Int, simulationDate: DateTime,
            source: String, resMax: Option[Double], resMin: Option[Double], jobExecutionId: Option[Long], user: String,
            hoursToLast: Int, hours: Int): PredMeasure =
    new PredMeasure(stationId, variableId, simulationDate, t, value, source, jobExecutionId, updateLogin = user,
      sourceHorizon = hoursToLast, horizonMode = unit, horizon = hours, doubtMin = resMin, doubtMax = resMax)
}
