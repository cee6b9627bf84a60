/*
 * Contract for measure storage keyed by BSS code: deleting, inserting, reading the latest measure
 * and checking whether a value exists.
 */
package ades.dao.piezometry

import java.sql.Connection

import ades.model.sies.Measure

trait MeasureDao {

  def delete(bssCode: String, measures: Seq[Measure])
  def insert(bssCode: String, data: Seq[Measure])
  def getLastMeasure(bssCode: String): Option[Measure]

  /**
   * Only this check takes the caller's JDBC connection, so it can run inside that caller's
   * transaction.
   */
  def valueExists(bssCode: String, measure: Measure)(implicit c: Connection): Boolean

  protected def createTableIfNotPresent(bssCode:String)

}
