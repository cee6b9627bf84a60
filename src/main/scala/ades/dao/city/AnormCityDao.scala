/*
 * Reads and updates rows of the communes table with Anorm over a Play Database. The reader maps
 * each row through CityInfos.parser, while each writer runs one UPDATE per city, matched on its
 * code, inside a single transaction and returns the summed count of updated rows.
 */
package ades.dao.city

import javax.inject.Inject

import ades.model.CityInfos
import anorm._
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.db.Database

class AnormCityDao @Inject()(database: Database, LogUtil: LogUtil) extends CityDao {
  override def getAllCities(): Seq[CityInfos] = database.withConnection { implicit c =>
    SQL"""SELECT codecommune, nom, codepays, x, y, typeprojection, email, telephone, population, agencebassin  from communes""".as(CityInfos.parser.*)
  }

  /**
   * Every city must carry a code, since code.get throws on None and the exception aborts the
   * transaction, so no update in the batch is kept; an empty sequence returns 0.
   */
  override def setCityCenters(centers: Seq[CityInfos]): Int = database.withTransaction { implicit c =>
    centers.map(center =>
      SQL"""UPDATE communes SET
              x = ${center.x},
              y = ${center.y},
              typeprojection = ${center.projection},
               population = ${center.population} WHERE codecommune=${center.code.get}""".executeUpdate()
    ).sum
  }

  /**
   * The sum is taken after the transaction returns its per-city counts.
   */
  override def setEmailAndPhone(cities: Seq[CityInfos]): Int = database.withTransaction { implicit c =>
    cities.map(city =>
      SQL"""UPDATE communes SET email = ${city.email}, telephone = ${city.phone} WHERE codecommune=${city.code.get}""".executeUpdate()
    )
  }.sum

  override def setPopulationAndName(cities: Seq[CityInfos]): Int = database.withTransaction { implicit c =>
    cities.map(city =>
      SQL"""UPDATE communes SET population = ${city.population}, nom = ${city.name} WHERE codecommune=${city.code.get}""".executeUpdate()
    )
  }.sum

  override def setAgency(cities: Seq[CityInfos]): Int = database.withTransaction { implicit c =>
    cities.map(city =>
      SQL"""UPDATE communes SET agencebassin = ${city.agency} WHERE codecommune=${city.code.get}""".executeUpdate()
    )
  }.sum
}
