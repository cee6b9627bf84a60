// Stand-in for the maker's library fr.aquasys (not available): the job journal (jobs_journal), the
// processed files (jobs_files) and the abort check of a job execution.
package fr.aquasys.utils

import java.io.File

import anorm.SqlParser.scalar
import anorm._
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class JobLogUtil @Inject()(database: Database) {
  fr.aquasys.rabbitmq.util.JobLogUtil.journal = Some(this)

  def log(jobExecutionId: Long, state: String, value: String, additionalInformation: String, fileName: String = ""): Unit =
    database.withConnection { implicit c =>
      SQL"""INSERT INTO jobs_journal (jobexecutionid, execution_timestamp, statut, valeur, complement, nomfichier)
            VALUES ($jobExecutionId, now(), $state, $value, $additionalInformation, $fileName)""".executeUpdate()
    }

  /** Throws InterruptedException once the execution is aborted, so that the job stops. */
  def checkExecutionAbort(jobExecutionId: Long): Unit = {
    val aborted = database.withConnection { implicit c =>
      SQL"SELECT count(*) FROM jobs_execution WHERE id = $jobExecutionId AND statut = 'aborted'".as(scalar[Int].single) > 0
    }
    if (aborted) throw new InterruptedException(s"Job execution $jobExecutionId aborted")
  }

  /** Names of the files processed by any execution of the same job, this one included. */
  def getProcessedFileNames(jobExecutionId: Long): Seq[String] = database.withConnection { implicit c =>
    SQL"""SELECT DISTINCT nomfichier FROM jobs_files WHERE jobexecutionid = $jobExecutionId OR jobexecutionid IN
            (SELECT id FROM jobs_execution WHERE job_id = (SELECT job_id FROM jobs_execution WHERE id = $jobExecutionId))"""
      .as(scalar[String].*)
  }

  def setFileProcessed(file: File, jobExecutionId: Long): Unit = database.withConnection { implicit c =>
    SQL"INSERT INTO jobs_files (jobexecutionid, nomfichier) VALUES ($jobExecutionId, ${file.getName})".executeUpdate()
  }

  def setFileProcessed(file: File)(implicit jobExecutionId: Long, d: DummyImplicit): Unit = setFileProcessed(file, jobExecutionId)
}
