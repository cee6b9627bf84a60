/*
 * Routes imports of hydrometry, piezometry, pluviometry, quality and installation measures to a
 * dedicated DAO for each kind, and routes reads of last measure dates and deletes of piezometry
 * measures. Most import kinds come in up to three layers. A Generic method forwards to the plain
 * method. The plain method opens one database transaction and passes its connection on. The WC
 * method runs on a connection the caller supplies. A caller that already holds a transaction
 * should use the WC methods so that several imports commit or roll back together.
 */
package quavoTro.anorms

import java.sql.Connection
import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.job.model.{GenericData, InstallationData}
import fr.aquasys.daeau.quality.operation.CompleteOperationImport
import fr.aquasys.utils.StationTypeUtil._
import quavoTro.itf.QuavoTroDao
import quavoTro.model.ImportOptions
import org.joda.time.DateTime
import play.api.db.Database

/**
 * One shared instance holds the database and the five measure DAOs, and keeps no state of its own
 * between calls.
 */
@Singleton
class AnormQuavoTroDao  @Inject() (
                                         database: Database,
                                         pluvioChronicImportDao: AnormPluvioChronicImportDao,
                                         hydroChronicImportDao: AnormHydroChronicImportDao,
                                         piezometryImportDao: AnormPiezometryImportDao,
                                         installationAnalyseDao: AnormInstallationAnalyseDao,
                                         qualityImportDao: AnormQualityImportDao)
  extends QuavoTroDao {

  /**
   * The generic hydrometry entry adds nothing of its own and simply forwards to importIxtedor.
   */
  override def importIxtedorGeneric(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None): Int =
    importIxtedor(stationId, stationCode, user, jobExecutionId, data, options)

  /**
   * The transaction wraps the station-id parsing as well as the writes. If the id is not numeric,
   * the NumberFormatException is thrown inside the transaction and nothing is committed.
   */
  override def importIxtedor(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None): Int = {
    database.withTransaction { c =>
      importIxtedorWC(stationId, stationCode, user, jobExecutionId, data, options)(c)
    }
  }

  /**
   * The station id is read as a decimal and then cut to an Int, so "12.7" becomes 12. The
   * hydrometry DAO is not given the station code.
   */
  override def importIxtedorWC(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None)(implicit c: Connection): Int =
    hydroChronicImportDao.importMeasures(stationId.toDouble.toInt, user, jobExecutionId, data, options)

  override def importPiezometryGeneric(stationId: String, stationCode:String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None): Int =
    importPiezometry(stationId, stationCode, user, jobExecutionId, data, options)

  override def importPiezometry(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None): Int = {
    database.withTransaction { c =>
      importPiezometryWC(stationId, stationCode, user, jobExecutionId, data, options)(c)
    }
  }

  /**
   * The piezometry DAO, unlike the hydrometry and pluviometry DAOs, also receives the station
   * code.
   */
  override def importPiezometryWC(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None)(implicit c: Connection): Int =
    piezometryImportDao.importMeasures(stationId.toDouble.toInt, stationCode, user, jobExecutionId, data, options)

  /**
   * No transaction or connection is opened here; the piezometry DAO's purge is called directly.
   */
  override def purgeNonValidatedMeasures(stationId: Int, dataType: Int): Int =
    piezometryImportDao.purgeNonValidatedMeasures(stationId, dataType)

  /**
   * This is the same forwarding pattern as the generic hydrometry entry, aimed at pluviometry.
   */
  override def importPluviometryGeneric(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None): Int =
    importPluviometry(stationId, stationCode, user, jobExecutionId, data, options)

  override def importPluviometry(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None): Int = {
    database.withTransaction {  c =>
      importPluviometryWC(stationId, stationCode, user, jobExecutionId, data, options)(c)
    }
  }

  override def importPluviometryWC(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None)(implicit c: Connection): Int =
    pluvioChronicImportDao.importMeasures(stationId.toDouble.toInt, user, jobExecutionId, data, options)

  /**
   * This pluviometry path has no default for options, so callers must pass Some or None
   * explicitly.
   */
  override def importPluviometryChronic(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions]): Int = {
    database.withTransaction {  c =>
      importPluviometryChronicWC(stationId, stationCode, user, jobExecutionId, data, options)(c)
    }
  }

  override def importPluviometryChronicWC(stationId: String, stationCode: String, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions])(implicit c: Connection): Int =
    // Like importPluviometryWC, this parses as a decimal first, so "12.0" is
    // accepted here.
    pluvioChronicImportDao.importMeasures(stationId.toDouble.toInt, user, jobExecutionId, data, options)

  /**
   * Only a plain connection is opened here, not a transaction, because the method just reads.
   */
  override def getLastDateByStation(category: String, dataType: Int, stationId: Int): Option[DateTime] = {
    database.withConnection { implicit c =>
      // The category string is turned into a StationType, and only three types have a DAO that can
      // answer.
      StationType(category) match {
        case PLUVIOMETRY =>  pluvioChronicImportDao.getLastDate(stationId, dataType)
        case PIEZOMETRY =>   piezometryImportDao.getLastDate(stationId, dataType)
        case IXTEDOR =>   hydroChronicImportDao.getLastDate(stationId, dataType)
        // Any other category, for example a quality or installation station, gives None rather
        // than an error.
        case _ => None
      }
    }
  }

  /**
   * Here the station id stays a String and is never parsed to a number.
   */
  override def importQuality(stationId: String, stationCode : String, jobExecutionId : Long, data: Seq[CompleteOperationImport], user: String, options: Option[ImportOptions]): Int = {
    database.withTransaction { c =>
      importQualityWC(stationId, stationCode, jobExecutionId, data, user, options)(c)
    }
  }

  /**
   * The quality DAO takes jobExecutionId last, so it is passed by name, while the other arguments
   * follow that DAO's own order.
   */
  override def importQualityWC(stationId: String, stationCode : String, jobExecutionId : Long, data: Seq[CompleteOperationImport], user: String, options: Option[ImportOptions])(implicit c: Connection): Int =
    qualityImportDao.importQuality(stationId, stationCode, data, user, options, jobExecutionId = jobExecutionId)

  /**
   * Each GenericData is turned into InstallationData before any transaction is opened, so a
   * failing conversion touches no data.
   */
  override def importInstallationGeneric(stationId: Int, user: String, jobExecutionId: Long, data: Seq[GenericData], options: Option[ImportOptions] = None): Int =
    importInstallation(stationId, user, jobExecutionId, data.map(d => d.toInstallationData), options)

  override def importInstallation(stationId: Int, user: String, jobExecutionId: Long, data: Seq[InstallationData], options: Option[ImportOptions] = None): Int = {
    database.withTransaction { c =>
      importInstallationWC(stationId, user, jobExecutionId, data, options)(c)
    }
  }

  /**
   * Installation ids already arrive as Int, so no parsing happens on this path.
   */
  override def importInstallationWC(stationId: Int,
                                    user: String,
                                    jobExecutionId: Long,
                                    data: Seq[InstallationData],
                                    options: Option[ImportOptions] = None)
                                   (implicit c: Connection): Int =
    installationAnalyseDao.importMeasures(stationId, user, jobExecutionId, data, options)

  /**
   * The delete runs in its own transaction, which the piezometry DAO receives as the implicit
   * connection. The stationId, dataType, codepoint and start–end range are passed to it unchanged.
   */
  override def deleteMeasuresPiezo(stationId: Int, dataType: Int, codepoint: Int, start: DateTime, end: DateTime): Int = {
    database.withTransaction { implicit c =>
      piezometryImportDao.deleteMeasures(stationId, dataType, codepoint, start, end)
    }
  }
}
