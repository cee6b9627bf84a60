/*
 * Stores borehole installation records in the inst_forages table through Anorm, binding each
 * InstallationBorehole field to its own column. Insert and update each come in two forms. The
 * WithConnection form runs on an implicit connection supplied by the caller, so it can join a
 * wider unit of work. The plain form takes a connection from the injected Play Database and hands
 * it to the WithConnection form. A read method pairs each borehole with its order-0 aquifer link
 * as InstallationBoreholeAquifer rows.
 */
package solviVia.anorms

import anorm._
import solviVia.dao.InstallationBoreholeDao
import solviVia.model.{InstallationBorehole, InstallationBoreholeAquifer}
import javax.inject.Inject
import play.api.db.Database

class AnormInstallationBoreholeDao @Inject()(database: Database)
  extends InstallationBoreholeDao {

  /**
   * Uses the caller's connection and never commits or closes it, so the caller decides the
   * transaction. Anorm's SQL interpolation binds each value as a statement parameter, and the
   * optional dates are mapped with toDate inside the Option. The result is executeUpdate's
   * affected-row count, 1 for a successful single insert.
   */
  override def insertWithConnection(borehole: InstallationBorehole)
                                   (implicit c: java.sql.Connection): Int= {
    // The column list and the VALUES list are matched by position, so a new field must be added at
    // the same place in both, and also to the UPDATE below. borehole.id is written to
    // codeinstallation.
    SQL"""INSERT INTO inst_forages (codeinstallation, codenature, isolationeausup, isolationsupaverifier, nappesnonisolees,
           nappesisolees, isolationaverifier, commentaireisolation, nappeaccompagnement, codebassinversant, debitheure, debitannee,
           cimentationtubage, typepompe, zrepere, commentairerepere, numeroarreteprefectoral, datearreteprefectoral,
           dateservice, debitheureautorise, volumeannuelautorise, exploitant, unitegestion, unitedistribution, modegisement, profondeur, geologiesurface, profpompe,
         debitsoufflageforation, presencetropplein, cotetropplein, dureevaliditearrete, ouvragegravitaire)
        VALUES (
           ${borehole.id},
           ${borehole.nature},
           ${borehole.superficialWaterIsolation},
           ${borehole.supIsolationToVerify},
           ${borehole.nonIsolatedWaterTables},
           ${borehole.isolatedWaterTables},
           ${borehole.isolationToVerify},
           ${borehole.isolationComment},
           ${borehole.waterTableAccompaniment},
           ${borehole.watershed},
           ${borehole.hourWaterFlow},
           ${borehole.yearWaterFlow},
           ${borehole.cementationTubing},
           ${borehole.pumpType},
           ${borehole.zReferenceMark},
           ${borehole.referenceMarkComment},
           ${borehole.arrestCode},
           ${borehole.arrestDate.map(_.toDate)},
           ${borehole.serviceDate.map(_.toDate)},
           ${borehole.allowedHourWaterFlow},
           ${borehole.allowedYearWaterVolume},
           ${borehole.operator},
           ${borehole.managementUnit},
           ${borehole.distributionUnit},
           ${borehole.fieldMode},
           ${borehole.depth},
           ${borehole.surfaceGeology},
           ${borehole.pumpDepth},
           ${borehole.drillingBlowRate},
           ${borehole.overflowPresence},
           ${borehole.overflowRating},
           ${borehole.arrestValidityDuration},
           ${borehole.gravitationalStation}
        )""".executeUpdate()
  }

  /**
   * Uses withConnection rather than withTransaction, so unlike update this call is not wrapped in
   * an explicit transaction.
   */
  override def insert(borehole: InstallationBorehole) = database.withConnection{
    implicit c =>
      insertWithConnection(borehole)
  }

  /**
   * Runs on the caller's connection, so the update can share the caller's transaction. The result
   * is the number of rows whose codeinstallation matches, so it is 0 when no borehole has that id.
   */
  override def updateWithConnection(borehole: InstallationBorehole)
                                   (implicit c: java.sql.Connection): Int = {
      // Every column except the key is overwritten. A field that is None in the model is therefore
      // written as NULL rather than keeping its stored value.
      SQL"""UPDATE inst_forages SET
           codenature = ${borehole.nature},
           isolationeausup = ${borehole.superficialWaterIsolation},
           isolationsupaverifier = ${borehole.supIsolationToVerify},
           nappesnonisolees = ${borehole.nonIsolatedWaterTables},
           nappesisolees = ${borehole.isolatedWaterTables},
           isolationaverifier = ${borehole.isolationToVerify},
           commentaireisolation = ${borehole.isolationComment},
           nappeaccompagnement = ${borehole.waterTableAccompaniment},
           codebassinversant = ${borehole.watershed},
           debitheure = ${borehole.hourWaterFlow},
           debitannee = ${borehole.yearWaterFlow},
           cimentationtubage = ${borehole.cementationTubing},
           typepompe = ${borehole.pumpType},
           zrepere = ${borehole.zReferenceMark},
           commentairerepere = ${borehole.referenceMarkComment},
           numeroarreteprefectoral = ${borehole.arrestCode},
           datearreteprefectoral = ${borehole.arrestDate.map(_.toDate)},
           dateservice = ${borehole.serviceDate.map(_.toDate)},
           debitheureautorise = ${borehole.allowedHourWaterFlow},
           volumeannuelautorise = ${borehole.allowedYearWaterVolume},
           exploitant = ${borehole.operator},
           unitegestion = ${borehole.managementUnit},
           unitedistribution = ${borehole.distributionUnit},
           modegisement = ${borehole.fieldMode},
           profondeur = ${borehole.depth},
           geologiesurface = ${borehole.surfaceGeology},
           profpompe = ${borehole.pumpDepth},
           debitsoufflageforation = ${borehole.drillingBlowRate},
           presencetropplein = ${borehole.overflowPresence},
           cotetropplein = ${borehole.overflowRating},
           dureevaliditearrete = ${borehole.arrestValidityDuration},
           ouvragegravitaire = ${borehole.gravitationalStation}
        WHERE codeinstallation = ${borehole.id}""".executeUpdate()
  }

  /**
   * withTransaction commits when updateWithConnection returns and rolls back if it throws.
   */
  override def update(borehole: InstallationBorehole) = database.withTransaction{
    implicit c =>
      updateWithConnection(borehole)
  }

  /**
   * The subquery keeps only aquifer links with numeroordre 0. The LEFT JOIN still returns
   * boreholes that have no such link, with codeaquifere null, so
   * InstallationBoreholeAquifer.parser must accept a missing aquifer.
   */
  override def getAllBoreholeAquifers(): Seq[InstallationBoreholeAquifer] = database.withConnection {
    implicit c =>
      // parser.* reads every result row, so an empty inst_forages table gives an empty Seq.
      SQL"""select a.codeinstallation, a.modegisement, b.codeaquifere from inst_forages a
           LEFT JOIN (select codeinstallation, codeaquifere, numeroordre from lien_forages_aquifere where numeroordre = 0) b on(a.codeinstallation = b.codeinstallation)
         """.as(InstallationBoreholeAquifer.parser.*)
  }
}
