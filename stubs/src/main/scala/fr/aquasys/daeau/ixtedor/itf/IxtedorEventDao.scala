// Stand-in for the maker's library fr.aquasys (not available): the events of the hydrometric stations
// (evenements_hydro; type 'C' for the events of the hydrometric bank, 'T' for technical ones).
package fr.aquasys.daeau.ixtedor.itf

import java.sql.Connection

import anorm.SqlParser.scalar
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.ixtedor.domain.HydrologicalEvent
import fr.aquasys.daeau.ixtedor.domain.input.IxtedorEventInput
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormIxtedorEventDao])
trait IxtedorEventDao {
  /** Adds those of the events the station doesn't have yet (same date and comment); the number added. */
  def updateEvents(idStation: Int, user: String, events: Seq[HydrologicalEvent]): Int

  /** Adds a technical event to the station of the event's code, if that station exists; the number added. */
  def addTechnicalEvent(event: IxtedorEventInput): Int
}

@Singleton
class AnormIxtedorEventDao @Inject()(database: Database) extends IxtedorEventDao {
  override def updateEvents(idStation: Int, user: String, events: Seq[HydrologicalEvent]): Int = database.withTransaction { implicit c =>
    events.map { e =>
      val exists = SQL"""SELECT count(*) FROM evenements_hydro WHERE codestation = $idStation
                           AND dateevenement IS NOT DISTINCT FROM ${e.date.map(_.toDate)}
                           AND commentaires IS NOT DISTINCT FROM ${e.comment}""".as(scalar[Int].single) > 0
      if (exists) 0 else insert(idStation, e.date, e.comment, e.eventType, e.startDate, e.endDate, e.jobExecutionId, user)
    }.sum
  }

  override def addTechnicalEvent(event: IxtedorEventInput): Int = database.withTransaction { implicit c =>
    SQL"SELECT codestation FROM stations_hydro WHERE codehydro = ${event.stationCode}".as(scalar[Int].*).headOption
      .map(id => insert(id, Some(event.date), event.comment, Some("T"), Some(event.date), event.endDate, None, "")).getOrElse(0)
  }

  private def insert(idStation: Int, date: Option[DateTime], comment: Option[String], eventType: Option[String],
                     startDate: Option[DateTime], endDate: Option[DateTime], jobExecutionId: Option[Long], user: String)
                    (implicit c: Connection): Int = {
    val number = SQL"SELECT coalesce(max(numero), 0) + 1 FROM evenements_hydro WHERE codestation = $idStation".as(scalar[Int].single)
    SQL"""INSERT INTO evenements_hydro (codestation, numero, dateevenement, commentaires, type, heureevenement, datedebut,
            datefin, jobexecutionid, datemaj, loginmaj)
          VALUES ($idStation, $number, ${date.map(_.toDate)}, $comment, $eventType, ${date.map(_.toDate)},
            ${startDate.map(_.toDate)}, ${endDate.map(_.toDate)}, $jobExecutionId, ${new DateTime().toDate}, $user)""".executeUpdate()
  }
}
