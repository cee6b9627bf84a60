// Stand-in for the maker's library fr.aquasys (not available): the jobs' tables.
package fr.aquasys.daeau.job.itf

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@ImplementedBy(classOf[AnormJobExecutionDao])
trait JobExecutionDao {
  /** Marks every execution still working as aborted (the engine restarted under it). */
  def abortAllWorkingJobs(): Unit
}

@Singleton
class AnormJobExecutionDao @Inject()(database: Database) extends JobExecutionDao {
  override def abortAllWorkingJobs(): Unit = database.withConnection { implicit c =>
    SQL"UPDATE jobs_execution SET statut = 'aborted' WHERE statut = 'working'".executeUpdate()
  }
}

@ImplementedBy(classOf[AnormJobFileDao])
trait JobFileDao

@Singleton
class AnormJobFileDao @Inject()() extends JobFileDao
