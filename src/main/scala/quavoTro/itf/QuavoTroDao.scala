/*
 * Declares the imports of measures into the chronicle tables for piezometry, pluviometry, quality,
 * installations and the Ixtedor stations, plus a purge, a deletion and a last-date lookup. Most
 * kinds come in three forms: a plain one, a Generic one that takes GenericData, and a WC one that
 * takes an implicit java.sql.Connection so that the caller can run it on a connection or
 * transaction of its own. Every import returns an Int. RalbeRioImportController logs the Int from
 * importPiezometry as the number of measures integrated and treats 0 as nothing to do.
 */
package quavoTro.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import fr.aquasys.daeau.job.model.{GenericData, InstallationData}
import fr.aquasys.daeau.quality.operation.CompleteOperationImport
import org.joda.time.DateTime
import quavoTro.anorms.AnormQuavoTroDao
import quavoTro.model.ImportOptions

/**
 * Imports of measures into the chronicle tables. Guice injects AnormQuavoTroDao for this trait unless a module binds
 * it otherwise.
 */
@ImplementedBy(classOf[AnormQuavoTroDao])
trait QuavoTroDao {
  def importIxtedorGeneric(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None): Int

  def importIxtedor(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None): Int

  /**
   * Takes the same arguments as importIxtedor but runs on the caller's implicit connection, so the
   * import shares whatever transaction that connection holds.
   */
  def importIxtedorWC(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None)(implicit c: Connection): Int

  def importPiezometryGeneric(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None): Int

  def importPiezometry(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None): Int

  def importPiezometryWC(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None)(implicit c: Connection): Int

  def purgeNonValidatedMeasures(stationId: Int, dataType: Int): Int

  def importPluviometryGeneric(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None): Int

  def importPluviometry(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None): Int

  def importPluviometryWC(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None)(implicit c: Connection): Int

  def importPluviometryChronic(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None): Int

  def importPluviometryChronicWC(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None)(implicit c: Connection): Int

  def getLastDateByStation(category: String, dataType: Int, stationId: Int): Option[DateTime]

  /**
   * Quality imports take CompleteOperationImport rows instead of GenericData and put the user
   * after the data. Their options have no default, so callers must pass None themselves.
   */
  def importQuality(stationId: String, stationCode: String, jobExecutionId: Long, data: Seq[CompleteOperationImport], user: String, importOptionsOpt: Option[ImportOptions]): Int

  def importQualityWC(stationId: String, stationCode: String, jobExecutionId: Long, data: Seq[CompleteOperationImport], user: String, importOptionsOpt: Option[ImportOptions])(implicit c: Connection): Int

  def importInstallationGeneric(stationId: Int, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None): Int

  /**
   * Installations are keyed by an Int station id with no station code. The plain and WC forms take
   * InstallationData, while the Generic form takes GenericData.
   */
  def importInstallation(stationId: Int, user: String, jobExecutionId: Long, data: Seq[InstallationData], options: Option[ImportOptions] = None): Int

  def importInstallationWC(stationId: Int, user: String, jobExecutionId: Long, data: Seq[InstallationData], options: Option[ImportOptions] = None)(implicit c: Connection): Int

  /**
   * Narrows the deletion by station, data type, codepoint, and a start and an end date.
   */
  def deleteMeasuresPiezo(stationId: Int, dataType: Int, codepoint: Int, start: DateTime, end: DateTime): Int
}
