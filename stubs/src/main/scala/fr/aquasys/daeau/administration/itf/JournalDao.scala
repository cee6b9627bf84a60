// Stand-in for the maker's library fr.aquasys (not available): the application's event journal (journal).
package fr.aquasys.daeau.administration.itf

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Singleton

@ImplementedBy(classOf[AnormJournalDao])
trait JournalDao {
  def addLogWC(message: String, user: Option[String], eventType: Option[String], stationCode: Option[String])(implicit c: Connection): Unit
}

@Singleton
class AnormJournalDao extends JournalDao {
  override def addLogWC(message: String, user: Option[String], eventType: Option[String], stationCode: Option[String])(implicit c: Connection): Unit =
    SQL"""INSERT INTO journal (dateevenement, login, typeevenement, valeur, codestation)
          VALUES (now(), $user, $eventType, $message, $stationCode)""".executeUpdate()
}
