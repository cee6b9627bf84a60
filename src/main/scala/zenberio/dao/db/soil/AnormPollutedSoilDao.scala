/*
 * Reads and writes rows of the inst_sols_pollues table through Anorm, each call borrowing its own
 * connection from the injected Database and mapping rows with PollutedSoil.parser.
 */
package zenberio.dao.db.soil

import anorm._
import javax.inject.Inject
import play.api.db.Database

class AnormPollutedSoilDao @Inject() (database: Database) extends PollutedSoilDao {

  override def getAll(): Seq[PollutedSoil] = database.withConnection {
    implicit c =>
      SQL"SELECT * from inst_sols_pollues".as(PollutedSoil.parser.*)
  }

  override def get(installationId: Int): Option[PollutedSoil] = database.withConnection {
    implicit c =>
      // The interpolated id is sent as a bound parameter; singleOpt gives None when no row matches
      // and fails if several do.
      SQL"SELECT * from inst_sols_pollues WHERE codeinstallation=$installationId"
        .as(PollutedSoil.parser.singleOpt)
  }

  override def update(soil: PollutedSoil): Long = {
    database.withConnection {
      implicit c =>
        SQL"""UPDATE inst_sols_pollues SET
                 codeicpe=${soil.icpeCode},
                 codeactivite=${soil.activityCode}
                 WHERE codeinstallation=${soil.id}""".executeUpdate()
    }
    // Returns the given id rather than the executeUpdate row count, even when no row matched.
    soil.id
  }

  override def insert(soil: PollutedSoil): Long = {
    database.withConnection {
      implicit c =>
        SQL"""INSERT INTO inst_sols_pollues (codeinstallation,codeicpe,codeactivite) VALUES (${soil.id},${soil.icpeCode},${soil.activityCode})""".executeUpdate()
    }
    // Likewise returns the caller's id, not the inserted-row count.
    soil.id
  }
}
