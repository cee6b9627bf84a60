package synop.dao

import com.google.inject.ImplementedBy
import synop.domain.SynopStationInput
import synop.model.Pluviometer

/**
 * Without an explicit binding, Guice injects AnormSynopStationDao for this trait.
 */
@ImplementedBy(classOf[AnormSynopStationDao])
trait SynopStationDao {

  def getSynopStation(code: String): Option[Pluviometer]

  /**
   * Creates the pluviometer and returns its id.
   */
  def createSynopStation(station: SynopStationInput, user: Option[String]): Int

  def updateSynopStation(id: Int, station: SynopStationInput, user: Option[String]): Int
}
