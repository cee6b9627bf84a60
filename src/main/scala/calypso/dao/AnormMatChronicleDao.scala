/*
 * Stores material measure chronicles in mat_chroniques and checks whether one already exists,
 * using Play's injected Database and Anorm SQL interpolation. Insert runs inside a single
 * transaction, while exist uses a plain connection.
 */
package calypso.dao

import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import fr.aquasys.daeau.materiel.domain.model.MaterielChronicle
import org.joda.time.DateTime
import play.api.db.Database

class AnormMatChronicleDao @Inject()(implicit database: Database) extends MatChronicleDao {

  override def insert(mc: MaterielChronicle): Unit = database.withTransaction { implicit c =>
    // The exclusive lock lasts until the transaction ends, so concurrent inserts run one after
    // another and cannot read the same maximum and reuse an id.
    SQL"LOCK TABLE mat_chroniques IN EXCLUSIVE MODE".execute()
    // The new id is the current maximum plus one, so an empty table starts at 1.
    val maxID : Long = SQL"select coalesce(max(idchronique),0) from mat_chroniques".as(long("coalesce").single) + 1
    // Every row is written with type 'divers', the same type that exist filters on.
    SQL"""INSERT INTO mat_chroniques (typemateriel, idmateriel, typemesure, datemesure, mesure, datefin, idchronique)
                  VALUES (
                     'divers',
                     ${mc.idMat},
                     ${mc.measureType},
                     ${mc.measureDate.map(_.toDate)},
                     ${mc.value},
                     ${mc.endDate.map(_.toDate)},
					 $maxID
                  )""".executeUpdate()
  }

  override def exist(idMat: Long, date: DateTime): Boolean = database.withConnection { implicit c =>
    // True when at least one 'divers' row has both this material id and exactly this measure date.
    SQL"select count(*) from mat_chroniques where typemateriel = 'divers' AND idmateriel = $idMat AND datemesure = ${date.toDate}".as(scalar[Long].single) > 0
  }
}
