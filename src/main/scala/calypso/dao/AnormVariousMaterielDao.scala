/*
 * Returns the ids of mat_divers rows that have the given code; a code with no match gives an empty
 * sequence.
 */
package calypso.dao

import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import play.api.db.Database

class AnormVariousMaterielDao @Inject()(implicit database: Database) extends VariousMaterielDao {

  override def getAllByCode(code: String): Seq[Int] = database.withConnection { implicit c =>
    SQL"SELECT id FROM mat_divers WHERE code = $code".as(scalar[Int].*)
  }
}
