/*
 * Declares per-station analysis table creation; Guice binds it to AnormAnalysisDao by default.
 */
package Quality.surfaceQualitometer.dao.analysis

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormAnalysisDao])
trait AnalysisDao {
  def create(stationId: Int)
}
