package caldavex.itf

import org.joda.time.DateTime

import com.google.inject.ImplementedBy

import caldavex.model._
import caldavex.dao.AnormCaldavexDao

/**
 * Caldavex DAO trait.
 */
@ImplementedBy(classOf[AnormCaldavexDao])
trait CaldavexDao {

  /**
   * Returns None when no operation date is found for the station, so callers must handle a station
   * that has no operations.
   */
  def getLastOperationDate(codeBSS: String): Option[DateTime]
  
  /**
   * Operation ids are Double here, the same type that deleteOperation takes and
   * getOrCreateOperation returns. None means no operation matches that station, date and support.
   */
  def getOperationId(codeBSS: String, date: DateTime, support: Double): Option[Double]

  /**
   * Delete all operation for the given stations.
   */
  def deleteAllOperation(codesBSS: Seq[String])(implicit jobExecutionId: Long, fileName: String)

  /**
   * Delete an operation for the given station.
   */
  def deleteOperation(opeId: Double, codeBSS: String)

  /**
   * Get or create the qualitometer for the given BSS code and return its id.
   */
  def getOrCreateQualitometer(
    codeBSS: String,
    user: Option[String])(implicit jobExecutionId: Long, fileName: String): Double

  /**
   * Get or create an Caldavex operation for the given qualitometer and return its id.
   */
  def getOrCreateOperation(
    ope: CaldavexOperation,
    qualitoId: Double,
    user: Option[String])(implicit jobExecutionId: Long, fileName: String): Double

  /**
   * Insert Caldavex result list in the application database.
   */
  def createLists(
    list: Seq[CaldavexList],
    qualitoId: Double,
    opeId: Double,
    codeBSS: String,
    dontIntegrateTaxons: Boolean)(implicit jobExecutionId: Long, fileName: String): Int

  /**
   * Insert Caldavex result indice in the application database.
   */
  def createIndices(
    indices: Seq[CaldavexIndice],
    qualitoId: Double,
    opeId: Double,
    codeBSS: String,
    dontIntegrateTaxon: Boolean)(implicit jobExecutionId: Long, fileName: String): Int
}
