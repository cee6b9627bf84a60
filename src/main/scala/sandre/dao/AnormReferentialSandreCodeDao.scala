/*
 * Reads and updates the rows of referentiels_sandre, one row per field, through the injected Play
 * database.
 */
package sandre.dao

import javax.inject.Inject

import anorm._
import play.api.db.Database
import sandre.model.ReferentialSandreCode

class AnormReferentialSandreCodeDao @Inject()(database: Database) extends ReferentialSandreCodeDao {
  /**
   * singleOpt returns None when there is no row and fails when two rows share the field.
   */
  override def get(field: String): Option[ReferentialSandreCode] = database.withConnection { implicit c =>
    SQL"SELECT champ, datemaj, loginmaj, numeroreferentiel FROM referentiels_sandre WHERE champ = $field"
      .as(ReferentialSandreCode.parser.singleOpt)
  }

  /**
   * Only updates: an unknown field changes no row and returns 0, and no row is inserted.
   */
  override def update(referential: ReferentialSandreCode): Int = database.withConnection { implicit c =>
    SQL"""UPDATE referentiels_sandre SET datemaj = ${referential.updateDate.map(_.toDate)}, loginmaj = ${referential.updateUser},
            numeroreferentiel = ${referential.referentialNumber} WHERE champ = ${referential.field}""".executeUpdate()
  }
}
