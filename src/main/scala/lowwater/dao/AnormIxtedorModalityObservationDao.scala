/*
 * Stores and reads observations in the hydro_observations table through the injected Play
 * Database, using the codestation column as the station key. Each method borrows its own
 * connection for the length of its block and releases it afterwards.
 */
package lowwater.dao

import anorm.SqlParser._
import anorm._
import javax.inject.Inject
import lowwater.model.IxtedorModalityObservation
import org.joda.time.DateTime
import play.api.db.Database

class AnormIxtedorModalityObservationDao @Inject()(database: Database)
  extends IxtedorModalityObservationDao {

  override def deleteAll(id: Double): Unit = {
    database.withConnection { implicit c =>
      SQL"""DELETE FROM hydro_observations WHERE codestation = $id""".executeUpdate()
    }
  }

  override def lastDate(id: Double): Option[DateTime] = {
    database.withConnection { implicit c =>
      // MAX collapses all matching rows into one value, so singleOpt gets at most one row and maps
      // it to an Option.
      SQL"""SELECT MAX(dateobservation) FROM hydro_observations WHERE codestation = $id""".as(scalar[DateTime].singleOpt)
    }
  }

  override def insertAll(observations: Seq[IxtedorModalityObservation]): Unit = {
    database.withConnection { implicit c =>
      // One INSERT per observation, all on the same borrowed connection; an empty Seq sends no
      // statement.
      for (observation <- observations) {
        SQL"""INSERT INTO hydro_observations (
                codestation,
                dateobservation,
                typeobservation,
                codeobservation,
                commentaire,
                loginmaj,
                datemaj
                ) VALUES (
                ${observation.codestation},
                ${observation.dateobservation.map(_.toDate)},
                ${observation.typeobservation},
                ${observation.codeobservation},
                ${observation.commentaire},
                ${observation.loginmaj},
                ${observation.datemaj.map(_.toDate)})"""
          .executeUpdate()
      }
    }
  }

}
