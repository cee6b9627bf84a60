// Stand-in for the maker's library fr.aquasys (not available): the journal of the piezometers whose measures changed
// since their last export (ades_journalisation), one row a piezometer holding the earliest changed date.
package fr.aquasys.daeau.export.qesout

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Singleton
import org.joda.time.DateTime

@ImplementedBy(classOf[AnormBradalorJournalDao])
trait BradalorJournalDao {
  def updateJournalWC(date: DateTime, stationId: Int, user: String, comment: String, jobExecutionId: Option[Long],
                      forceReload: Boolean)(implicit c: Connection): Unit
}

@Singleton
class AnormBradalorJournalDao extends BradalorJournalDao {
  override def updateJournalWC(date: DateTime, stationId: Int, user: String, comment: String, jobExecutionId: Option[Long],
                               forceReload: Boolean)(implicit c: Connection): Unit = {
    val updated = SQL"""UPDATE ades_journalisation SET datedebut = least(datedebut, ${date.toDate}), loginmaj = $user,
                          commentaire = $comment, jobexecutionid = $jobExecutionId, forcerechargement = forcerechargement OR $forceReload,
                          datemaj = now()
                        WHERE codepiezometre = $stationId""".executeUpdate()
    if (updated == 0)
      SQL"""INSERT INTO ades_journalisation (codepiezometre, datedebut, loginmaj, commentaire, jobexecutionid, forcerechargement, datemaj)
            VALUES ($stationId, ${date.toDate}, $user, $comment, $jobExecutionId, $forceReload, now())""".executeUpdate()
  }
}
