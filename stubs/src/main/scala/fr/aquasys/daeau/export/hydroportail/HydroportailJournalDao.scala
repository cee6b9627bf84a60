// Stand-in for the maker's library fr.aquasys (not available): the journal of the hydrometric stations whose measures
// changed since their last export (hydroportail_journalisation), one row a station and data type holding the earliest
// changed date.
package fr.aquasys.daeau.export.hydroportail

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Singleton
import org.joda.time.DateTime

@ImplementedBy(classOf[AnormHydroportailJournalDao])
trait HydroportailJournalDao {
  def updateJournalWC(date: DateTime, stationId: Int, user: String, comment: String, jobExecutionId: Option[Long],
                      dataType: Int)(implicit c: Connection): Unit
}

@Singleton
class AnormHydroportailJournalDao extends HydroportailJournalDao {
  override def updateJournalWC(date: DateTime, stationId: Int, user: String, comment: String, jobExecutionId: Option[Long],
                               dataType: Int)(implicit c: Connection): Unit = {
    val updated = SQL"""UPDATE hydroportail_journalisation SET datedebut = least(datedebut, ${date.toDate}), loginmaj = $user,
                          commentaire = $comment, jobexecutionid = $jobExecutionId, datemaj = now()
                        WHERE codestation = $stationId AND typeid = $dataType""".executeUpdate()
    if (updated == 0)
      SQL"""INSERT INTO hydroportail_journalisation (codestation, typeid, datedebut, loginmaj, commentaire, jobexecutionid, datemaj)
            VALUES ($stationId, $dataType, ${date.toDate}, $user, $comment, $jobExecutionId, now())""".executeUpdate()
  }
}
