// Stand-in for the maker's library fr.aquasys (not available): the jobs' tables.
package fr.aquasys.daeau.job.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.job.model.Job
import javax.inject.{Inject, Singleton}
import play.api.db.Database
import play.api.libs.json.Json

import scala.util.Try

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

@ImplementedBy(classOf[AnormJobDao])
trait JobDao {
  /** The jobs whose parameters name a directory (their "path"), with that directory as parameters. */
  def getJobForArchiving: Seq[Job]
}

@Singleton
class AnormJobDao @Inject()(database: Database) extends JobDao {
  override def getJobForArchiving: Seq[Job] = database.withConnection { implicit c =>
    SQL"SELECT id, parametres FROM jobs".as((SqlParser.int("id") ~ SqlParser.str("parametres").?).*).flatMap {
      case id ~ parameters =>
        parameters.flatMap(p => Try(Json.parse(p) \ "path").toOption.flatMap(_.asOpt[String])).map(path => Job(id, Some(path)))
    }
  }
}
