/*
 * Reads and writes rows of the inst_cavites table through Anorm, each method borrowing its own
 * connection from the injected Database for the one statement it runs. Rows map to Cavity through
 * Cavity.parser, and codeinstallation is the column that get and update match against, holding
 * cavity.id on insert.
 */
package zenberio.dao.db.cavity

import anorm._
import javax.inject.Inject
import play.api.db.Database

class AnormCavityDao @Inject()(database: Database) extends CavityDao {

  /**
   * Returns every row, unfiltered and unordered; an empty table gives an empty Seq.
   */
  override def getAll(): Seq[Cavity] = {
    database.withConnection { implicit c =>
      SQL"SELECT * from inst_cavites".as(Cavity.parser.*)
    }
  }

  /**
   * singleOpt yields None when no row has this code and throws if more than one does.
   */
  override def get(installationId : Int) : Option[Cavity] = {
      database.withConnection { implicit c =>
        SQL"SELECT * from inst_cavites WHERE codeinstallation=$installationId".as(Cavity.parser.singleOpt)
      }
    }

  /**
   * Interpolated values are bound as statement parameters, and an absent optional date is stored
   * as NULL.
   */
  override def insert(cavity : Cavity) : Unit =
    database.withConnection {
      implicit c =>
        SQL"""
                INSERT INTO inst_cavites (
                codeinstallation,
                codetype,
                codenature,
                confidentialite,
                entrepriseconfidentialite,
                datecreation,
                auteur,
                auteurmodification,
                datevalidation,
                auteurvalidation,
                auteurdiffusion,
                positionnement
                 ) VALUES (
                 ${cavity.id},
                 ${cavity.typeCode},
                 ${cavity.nature},
                 ${cavity.confidentiality},
                 ${cavity.confidentialityCompany},
                 ${cavity.startDate.map(_.toDate)},
                 ${cavity.author},
                 ${cavity.updateAuthor},
                 ${cavity.validityDate.map(_.toDate)},
                 ${cavity.validityAuthor},
                 ${cavity.broadcastAuthor},
                 ${cavity.location}
                 )
                 """.executeUpdate()
  }

  /**
   * Overwrites every column except codeinstallation on the row matching cavity.id; the
   * affected-row count is discarded, so a missing row goes unnoticed.
   */
  override def update(cavity : Cavity) : Unit = {
    database.withConnection {
      implicit c =>
        SQL"""
                UPDATE inst_cavites SET
                codetype=${cavity.typeCode},
                codenature=${cavity.nature},
                confidentialite=${cavity.confidentiality},
                entrepriseconfidentialite=${cavity.confidentialityCompany},
                datecreation=${cavity.startDate.map(_.toDate)},
                auteur=${cavity.author},
                auteurmodification=${cavity.updateAuthor},
                datevalidation=${cavity.validityDate.map(_.toDate)},
                auteurvalidation=${cavity.validityAuthor},
                auteurdiffusion=${cavity.broadcastAuthor},
                positionnement=${cavity.location}
                WHERE codeinstallation=${cavity.id}
                 """.executeUpdate()
    }
  }
}
