package zenleza.dao

import com.google.inject.ImplementedBy
import zenleza.domain.ZenlezaStationInput
import zenleza.model.{HydrometerZenleza, PluviometerZenleza}

/**
 * Without an explicit binding, Guice injects AnormZenlezaStationDao for this trait.
 */
@ImplementedBy(classOf[AnormZenlezaStationDao])
trait ZenlezaStationDao {

  def getZenlezaStation(code: String): Option[PluviometerZenleza]

  def getZenlezaStationHydro(code: String): Option[HydrometerZenleza]

  /**
   * Creates the pluviometer and returns its id.
   */
  def createZenlezaStation(station: ZenlezaStationInput, user: Option[String]): Int

  def updateZenlezaStation(id: Int, station: ZenlezaStationInput, user: Option[String]): Int
}
