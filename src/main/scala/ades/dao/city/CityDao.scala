/*
 * Declares reading all cities and batch updates of their fields; Guice binds it to AnormCityDao
 * unless another binding is given.
 */
package ades.dao.city

import ades.model.CityInfos
import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormCityDao])
trait CityDao {
  def getAllCities(): Seq[CityInfos]

  def setCityCenters(centers: Seq[CityInfos]): Int

  def setEmailAndPhone(cities: Seq[CityInfos]): Int

  def setPopulationAndName(cities: Seq[CityInfos]): Int

  def setAgency(cities: Seq[CityInfos]): Int
}
