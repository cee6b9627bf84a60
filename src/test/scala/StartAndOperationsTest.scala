/*
 * Integration tests of the startup module and the maintenance jobs: seeding jobs, the ping RPC,
 * late-station mail, VACUUM FULL and purging. Most tests prepare rows with sql, start a job with
 * runJob on a fresh execution, then check the database, files, a listened queue or the execution's
 * journal.
 */
import engine.Engine

import java.io.File

import anorm.SqlParser.{scalar, str}
import anorm._
import fr.aquasys.daeau.job.itf.JobExecutionDao
import fr.aquasys.daeau.referentials.parameter.itf.ParameterDao
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import fr.aquasys.rabbitmq.api.constant.MailRouting
import fr.aquasys.rabbitmq.util.LogUtil
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsObject, Json}
import play.api.libs.ws.WSClient

/** The start and the operations jobs, through the running program. */
class StartAndOperationsTest {
  import engine.Engine._

  @Test def startSeedsJobsAndAbortsWorkingExecutions(): Unit = {
    // This execution exists before startup and must be marked aborted by it.
    val working = newExecution()
    // -3 and -8 are removed so that startup has to seed them again.
    sql("DELETE FROM jobs WHERE id IN (-3, -8)")
    // The module is built directly from injected instances, which runs the startup work
    // synchronously inside the test.
    new OnStartupModule()(instance[JobExecutionDao], db, instance[LogUtil], instance[ParameterDao], instance[WSClient])
    val ids = db.withConnection(implicit c => SQL"SELECT id FROM jobs".as(scalar[Int].*))
    // Every listed id must exist afterwards, and -4 must not be seeded.
    assertTrue(Seq(-2, -3, -5, -6, -7, -8, -9, -10, -11, -12, -13, -15, -16, -17, -18, -19, -20, -21, -500, -501,
      -1000, -1001, -1002, -1003, -1004, -1005, -1006, -1007).forall(ids.contains))
    assertFalse(ids.contains(-4))
    val network = db.withConnection(implicit c => SQL"SELECT count(*) FROM reseaux WHERE codereseau = -1000".as(scalar[Int].single))
    assertEquals(1, network)
    // every seeded parameter is JSON that the jobs can read
    val parameters = db.withConnection(implicit c => SQL"SELECT parametres FROM jobs WHERE id < 0".as(str(1).*))
    // Each entry of a "parameters" array is itself a JSON string. Json.parse throws on invalid
    // text, which fails the test, and a missing array counts as Nil.
    parameters.foreach(p => (Json.parse(p) \ "parameters").asOpt[Seq[String]].getOrElse(Nil).foreach(Json.parse))

    val state = db.withConnection(implicit c => SQL"SELECT statut FROM jobs_execution WHERE id = $working".as(str(1).single))
    assertEquals("aborted", state)
    // -12 is kept when only -11 is missing, and -11 comes back
    sql("DELETE FROM jobs WHERE id = -11")
    // Startup runs a second time to check that it restores -11 while keeping the existing -12,
    // leaving exactly two rows.
    new OnStartupModule()(instance[JobExecutionDao], db, instance[LogUtil], instance[ParameterDao], instance[WSClient])
    assertEquals(2, db.withConnection(implicit c => SQL"SELECT count(*) FROM jobs WHERE id IN (-11, -12)".as(scalar[Int].single)))
  }

  @Test def pingAnswers(): Unit =
    assertEquals(Json.obj("status" -> "OK"), rpc(INTEGRATION_PING, Json.obj()))

  @Test def checkPiezoMailsTheLateStations(): Unit = {
    sql("DELETE FROM piezometres WHERE codepiezometre IN (9001, 9002)")
    sql("DELETE FROM chroniques_brutes WHERE codepiezometre IN (9001, 9002)")
    sql("INSERT INTO piezometres (codepiezometre, codebss, nom) VALUES (9001, 'BSS-LATE', 'late'), (9002, 'BSS-FRESH', 'fresh')")
    // A measure 3 days old is reported as 72 hours. The measure from one hour ago counts as well
    // integrated.
    sql("INSERT INTO chroniques_brutes (codepiezometre, typeid, datemesure, valeurmesure) VALUES " +
      "(9001, -1, now() - interval '3 days', 12.5), (9002, -1, now() - interval '1 hour', 10.0)")
    // The listener is created before the job runs, so the mail cannot be sent before anyone
    // listens. It is closed in the finally block.
    val mails = new Listener(MailRouting.MAIL_SEND)
    try {
      // 9999 has no piezometer row and must be reported as not found.
      runJob(INTEGRATION_CHECK_PIEZO, newExecution(), "emails" -> Seq("alert@example.org"),
        "parameters" -> Seq("9001", "9002", "9999"), "dataTypes" -> Seq("-1"))
      val mail = mails.next(10).map(_._2).getOrElse(fail("no mail sent"))
      assertEquals("alert@example.org", (mail \ "to").as[String])
      val content = (mail \ "message").as[String]
      assertTrue(content.contains("Station <b>BSS-LATE</b>, last integration 72 hours ago"), content)
      assertTrue(content.contains("Last measure well integrate for station <b>BSS-FRESH</b>"), content)
      assertTrue(content.contains("Station not found : 9999"), content)
    } finally mails.close()
  }

  @Test def vacuumFullRewritesTablesWithDeadTuples(): Unit = {
    sql("DROP TABLE IF EXISTS vacuum_probe")
    // 1000 rows are created and 990 deleted, which leaves dead tuples for VACUUM FULL to reclaim.
    sql("CREATE TABLE vacuum_probe AS SELECT generate_series(1, 1000) AS n")
    sql("DELETE FROM vacuum_probe WHERE n > 10")
    def fileNode = db.withConnection(implicit c => SQL"SELECT pg_relation_filenode('vacuum_probe')".as(scalar[Long].single))
    def deadTuples = db.withConnection { implicit c =>
      // pg_stat_force_next_flush pushes this backend's pending statistics, so n_dead_tup can show
      // the deletes.
      SQL"SELECT pg_stat_force_next_flush()".execute()
      SQL"SELECT coalesce(sum(n_dead_tup), 0) FROM pg_stat_user_tables WHERE relname = 'vacuum_probe'".as(scalar[Long].single)
    }
    val end = System.currentTimeMillis() + 30000
    // The loop polls every 200 ms for up to 30 seconds until the statistics show dead tuples.
    while (deadTuples == 0 && System.currentTimeMillis() < end) Thread.sleep(200)
    val before = fileNode
    val execution = newExecution(-18)
    runJob(VACUUM_FULL, execution)
    // VACUUM FULL rewrites the table into a new file, so its filenode changes.
    assertNotEquals(before, fileNode)
    assertEquals(("success", "Vacuum Full finished"), journal(execution).last)
  }

  @Test def purgeDeletesOldJournalRowsAndEditionPdfs(): Unit = {
    val dir = new File(sys.env("EDITION_DIRECTORY"))
    dir.mkdirs()
    val pdf = new File(dir, "report.pdf")
    val other = new File(dir, "keep.txt")
    pdf.createNewFile()
    other.createNewFile()
    sql("DELETE FROM jobs_journal WHERE jobexecutionid = -77")
    // With rows 200 days and 10 days old, only the older one should be purged.
    sql("INSERT INTO jobs_journal (jobexecutionid, execution_timestamp, statut, valeur) VALUES (-77, now() - interval '200 days', 'information', 'old')")
    sql("INSERT INTO jobs_journal (jobexecutionid, execution_timestamp, statut, valeur) VALUES (-77, now() - interval '10 days', 'information', 'recent')")
    val execution = newExecution()
    runJob(JOB_PURGE_PROCESS, execution)
    assertEquals(Seq("recent"), journal(-77).map(_._2))
    assertFalse(pdf.exists())
    // Only the PDF is deleted. Other files in the edition directory are kept.
    assertTrue(other.exists())
    assertTrue(journal(execution).contains(("success", "1 files deleted in EDITION_DIRECTORY")), journal(execution).toString)
  }
}
