/*
 * Stores and reads installation records in the aep_installations table through Anorm's SQL
 * interpolator, which binds each interpolated value as a statement parameter. The reads pass rows
 * to the parsers on Installation and InstallationJobIdOutput. The insert computes its own key
 * inside a locked transaction and returns that key with the affected row count. Inserts and
 * updates stamp datemaj with the current time instead of taking it from the input. update borrows
 * a pooled connection, while updateWithConnection runs on a connection the caller already holds.
 */
package solviVia.anorms

import javax.inject.Inject

import anorm._
import anorm.SqlParser.scalar
import solviVia.dao.InstallationDao
import solviVia.model.{Installation, InstallationInput, InstallationJobIdOutput}
import org.joda.time.DateTime
import play.api.db.Database

class AnormInstallationDao @Inject() (database: Database) extends InstallationDao {

  /**
   * singleOpt gives None when no row has this identifiant and throws when more than one row
   * matches.
   */
  override def get(code: String): Option[Installation] = database.withConnection { implicit c =>
    SQL"select * from aep_installations where identifiant = $code"
      .as(Installation.parser.singleOpt)
  }

  override def getAll(codes: Seq[String]): Seq[Installation] = database.withConnection { implicit c =>
    // Anorm expands the Seq into one bound parameter per element inside the IN list, so two codes
    // become "in (?, ?)".
    SQL"select * from aep_installations where identifiant in ($codes)"
      .as(Installation.parser.*)
  }

  /**
   * Reads the whole table with no filter and only the four columns that
   * InstallationJobIdOutput.parser needs.
   */
  override def getAllJobIds(): Seq[InstallationJobIdOutput] = database.withConnection { implicit c =>
    SQL"""select codeinstallation, identifiant, datemaj, jobexecutionid from aep_installations
            """
        .as(InstallationJobIdOutput.parser.*)
  }
  /**
   * Returns the key chosen for the new row together with the count reported by executeUpdate.
   */
  override def insert(installation: InstallationInput): (Int, Int) = database.withTransaction { implicit c =>
    // The exclusive lock stops concurrent inserts from reading the same max and reusing a key. It
    // is held until withTransaction commits or rolls back.
    SQL"LOCK TABLE aep_installations IN EXCLUSIVE MODE".execute()
    // The aggregate always yields one row, so get finds a value. On an empty table max is null and
    // coalesce gives 1. With a highest key of 41 the new key is 42.
    val id: Int = SQL"SELECT coalesce(max(codeinstallation)+1, 1) FROM aep_installations".as(scalar[Int].singleOpt).get
    // The insert stamps datemaj with this server time and never reads an update date from the
    // input.
    val updateDate = new DateTime().toDate

    val result: Int =
      SQL"""INSERT INTO aep_installations (codeinstallation, identifiant, nom, typeinstallation, descriptif, datecreation, x, y, typeprojection,
                mnemonique, codecommune, codecommunedeclaration, adresse, altitude, commentaire, datedeclaration, numerodeclaration, datefin,
                commentairefermeture, loginmaj, datemaj, confidentiel, codemodeexecution, codeetat, codeproprietaire, originedonnees,
                codeexploitation, jobexecutionid, codemaitreoeuvre, designation, statut, loginstatut, datestatut,postal_code)
            VALUES (
               $id,
               ${installation.code},
               ${installation.name},
               ${installation.installationType},
               ${installation.descriptive},
               ${installation.creationDate.map(_.toDate)},
               ${installation.x},
               ${installation.y},
               ${installation.projection},
               ${installation.mnemonic},
               ${installation.townCode},
               ${installation.declarationTownCode},
               ${installation.address},
               ${installation.altitude},
               ${installation.comments},
               ${installation.declarationDate.map(_.toDate)},
               ${installation.declarationNumber},
               ${installation.endDate.map(_.toDate)},
               ${installation.closeComment},
               ${installation.updateLogin},
               $updateDate,
               ${installation.confidential},
               ${installation.executionModeCode},
               ${installation.stateCode},
               ${installation.ownerCode},
               ${installation.dataOrigin},
               ${installation.exploitationCode},
               ${installation.jobExecutionId},
               ${installation.manufacturer},
               ${installation.designation},
               ${installation.status},
               ${installation.statusLogin},
               ${installation.statusDate.map(_.toDate)},
               ${installation.postalCode}
            )"""
        .executeUpdate()
    (id, result)
  }

  /**
   * @return the updated rows
   */
  override def update(installation: Installation): Int = database.withConnection { implicit c =>
    // Borrows a connection from the pool and hands it to updateWithConnection, so both entry
    // points run the same statement.
    updateWithConnection(installation)
  }

  /**
   * @return the updated rows
   */
  override def updateWithConnection(installation: Installation)(implicit c: java.sql.Connection): Int = {
    // Every update overwrites datemaj with the current time.
    val majDate = new DateTime().toDate

    // Matches rows by installation.id rather than by identifiant, so the code can be changed here.
    // When no row has that id, the result is 0.
    SQL"""UPDATE aep_installations SET
                 identifiant= ${installation.code},
                 nom = ${installation.name},
                 typeinstallation = ${installation.installationType},
                 descriptif = ${installation.descriptive},
                 datecreation = ${installation.creationDate.map(_.toDate)},
                 x = ${installation.x},
                 y = ${installation.y},
                 typeprojection = ${installation.projection},
                 mnemonique = ${installation.mnemonic},
                 codecommune = ${installation.townCode},
                 codecommunedeclaration = ${installation.declarationTownCode},
                 adresse = ${installation.address},
                 altitude = ${installation.altitude},
                 commentaire = ${installation.comments},
                 datedeclaration = ${installation.declarationDate.map(_.toDate)},
                 numerodeclaration = ${installation.declarationNumber},
                 datefin = ${installation.endDate.map(_.toDate)},
                 commentairefermeture = ${installation.closeComment},
                 loginmaj = ${installation.updateLogin},
                 datemaj = $majDate,
                 confidentiel = ${installation.confidential},
                 codemodeexecution = ${installation.executionModeCode},
                 codeetat = ${installation.stateCode},
                 codeproprietaire = ${installation.ownerCode},
                 originedonnees = ${installation.dataOrigin},
                 codeexploitation = ${installation.exploitationCode},
                 jobexecutionid = ${installation.jobExecutionId},
                 codemaitreoeuvre = ${installation.manufacturer},
                 designation = ${installation.designation},
                 statut = ${installation.status},
                 loginstatut = ${installation.statusLogin},
                 datestatut = ${installation.statusDate.map(_.toDate)},
                 postal_code=  ${installation.postalCode}
        WHERE codeinstallation = ${installation.id}"""
      .executeUpdate()
  }

}
