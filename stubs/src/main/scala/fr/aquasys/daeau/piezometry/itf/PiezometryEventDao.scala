// Stand-in for the maker's library fr.aquasys (not available): the piezometers' events (evenements).
package fr.aquasys.daeau.piezometry.itf

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.piezometry.model.PiezometryEvent
import javax.inject.Singleton

@ImplementedBy(classOf[AnormPiezometryEventDao])
trait PiezometryEventDao {
  /** Replaces the station's events by these ones, numbered from 1. */
  def setPiezometerEventsWC(events: Seq[PiezometryEvent], idStation: Int)(implicit c: Connection): Int
}

@Singleton
class AnormPiezometryEventDao extends PiezometryEventDao {
  override def setPiezometerEventsWC(events: Seq[PiezometryEvent], idStation: Int)(implicit c: Connection): Int = {
    SQL"DELETE FROM evenements WHERE codepiezometre = $idStation".executeUpdate()
    events.zipWithIndex.map { case (e, i) =>
      SQL"""INSERT INTO evenements (codepiezometre, numero, dateevenement, commentaires, type, heureevenement, datemaj, loginmaj)
            VALUES ($idStation, ${i + 1}, ${e.date.map(_.toDate)}, ${e.comment}, ${e.eventType}, ${e.hour.map(_.toDate)},
              now(), NULL)""".executeUpdate()
    }.sum
  }
}
