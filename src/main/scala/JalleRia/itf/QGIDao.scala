/*
 * Declares the persistence calls that look up or create operations, points and samplings for one
 * codeQualitometre, each narrowed by optional date, support, producer, depth or identifiant
 * values.
 */
package JalleRia.itf

import com.google.inject.ImplementedBy
import org.joda.time.DateTime
import JalleRia.anorm.AnormQGIDao

/**
 * Guice injects AnormQGIDao wherever QGIDao is requested unless a module binds something else.
 */
@ImplementedBy(classOf[AnormQGIDao])
trait QGIDao {
  def getCount1(codeQualitometre: Int, datePrelevement: Option[DateTime], identifiant: Option[String], methode: Option[Double], support: Option[String]) : (Option[Int], Option[Int])
  /**
   * The operation code comes back as a plain Double, while the point codes below are
   * Option[Double].
   */
  def getCodeOperation(codeQualitometre: Int, samplerDate: Option[DateTime], support: Option[String], producerCode: Option[Int], codePoint: Option[Double]): Double
  def getNumPrev(codeQualitometre: Int, datePrelevement: Option[DateTime], codeOpe: Option[Double], depth: Option[Int]): Double
  def getCountSample(codeQualitometre: Int, codePrev: Int): Int
  /**
   * Unlike getCodeOperation, which yields a Double, this returns an Int, so callers that combine
   * the two must convert.
   */
  def setOperation(codeQualitometre: Int, datePrelevement: Option[DateTime], producerCode: Option[Int], support: Option[String], campaignId: Option[Int], jobExecutionId: Long, loginMaj: Option[String]): Int
  /**
   * The lookup and create methods for points take the same depth bounds, so a caller can try the
   * lookup first and create with the same arguments when it yields None.
   */
  def getCodePointByCode(codeQualitometre: Int, code: String, pointStartDepth: Option[Double], pointEndDepth: Option[Double]): Option[Double]
  def getCodePointByIdentifiant(codeQualitometre: Int, identifiant: Option[String], pointStartDepth: Option[Double], pointEndDepth: Option[Double]): Option[Double]
  def createPointOperationFromCode(codeQualitometre: Int, code: String, pointStartDepth: Option[Double], pointEndDepth: Option[Double]): Option[Double]
  def createPointOperationFromIdentifiant(codeQualitometre: Int, supportName: String, identifiant: String, pointStartDepth: Option[Double], pointEndDepth: Option[Double]): Option[Double]
}
