/*
 * Reads and appends installation events in evenements_installations. insert picks each new event
 * number itself while holding a table lock, then returns the affected row count and the number it
 * assigned.
 */
package solviVia.anorms

import javax.inject.Inject

import anorm._
import anorm.SqlParser.scalar
import solviVia.dao.InstallationEventDao
import solviVia.model.{InstallationEvent, InstallationEventInput}
import org.joda.time.DateTime
import play.api.db.Database

class AnormInstallationEventDao @Inject()(database: Database) extends InstallationEventDao {
  override def getEventsByInstallation(code: Int): Seq[InstallationEvent] = database.withConnection { implicit c =>
    SQL"select * from evenements_installations where codeinstallation = $code".as(InstallationEvent.parser.*)
  }

  override def insert(event: InstallationEventInput): (Int, Int) = database.withTransaction { implicit c =>
    // The exclusive lock lasts until the transaction ends, so two concurrent inserts cannot read
    // the same maximum and reuse a number.
    SQL"LOCK TABLE evenements_installations IN EXCLUSIVE MODE".execute()
    // The number counts across the whole table, not per installation: a maximum of 41 gives 42. On
    // an empty table max is null, so coalesce yields 1. The aggregate always returns one row, so
    // get does not fail.
    val number = SQL"SELECT coalesce(max(numero)+1, 1) FROM evenements_installations".as(scalar[Int].singleOpt).get
    val result =
      SQL"""INSERT INTO evenements_installations (codeinstallation, numero, dateevenement, ns, commentaires, heureevenement,
                   codecontact, codecampagne, diagnostique, dateecheance, loginmaj, datemaj, type)
            VALUES (
               ${event.code},
               $number,
               ${event.eventDate.map(_.toDate)},
               ${event.ns},
               ${event.comment},
               ${event.eventHour.map(_.toDate)},
               ${event.contactCode},
               ${event.campaignsCode},
               ${event.diagnostic},
               ${event.diagnosticDeadline.map(_.toDate())},
               ${event.updateLogin},
               ${DateTime.now.toDate},
               ${event.eventType}
            )""".executeUpdate()
    (result, number)
  }
}
