/*
 * Runs the transfer jobs end to end through runJob and checks what they leave on disk and in each
 * execution's journal. Most tests first build their own directories under the upload directory and
 * under /home/transfer. Remote trees are handed to the transfer user so the servers, logged in as
 * that user, can use them. Each job gets JSON filters built by server, and the tests then assert
 * on files, tar archives or journal entries. Helpers backdate files so the archiving job sees them
 * as past days. The mail test seeds the IMAP inbox directly with jakarta.mail before the import
 * runs.
 */
import java.io.File
import java.nio.file.Files
import java.time.{LocalDate, ZoneId}
import java.util.Properties

import anorm._
import engine.Web

import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import jakarta.mail.internet.{MimeBodyPart, MimeMessage, MimeMultipart}
import jakarta.mail.{Flags, Folder, Message, Session}
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting.INTEGRATION_MAIL_IMPORT
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.Json

import scala.sys.process._

/**
 * The transfer jobs through the running program, against the servers of stubs/setup-transfer-servers.sh (FTP 2121,
 * SSH/SFTP 2222, IMAP 1143 on localhost, user transfer/transfer) and, for the web download, the web stand-in.
 */
class TransfersTest {
  import engine.Engine._

  /**
   * This is the local side of the transfers: job fields such as localDirectory "j1" are names
   * relative to it. sys.env throws NoSuchElementException if UPLOAD_DIRECTORY is unset, so the
   * class can't even be built without it.
   */
  private val upload = new File(sys.env("UPLOAD_DIRECTORY"))
  /**
   * This is the remote side. The tests read directly here what the servers wrote, so a
   * distantDirectory like "home/transfer/j1/down" must resolve to the matching directory under it.
   */
  private val home = new File("/home/transfer")

  /**
   * Deleting and recreating the directory means a rerun starts without the previous run's files.
   * The method returns the directory so it can be used inline.
   */
  private def fresh(dir: File): File = { FileUtils.deleteDirectory(dir); dir.mkdirs(); dir }
  /**
   * Parents are created first so nested paths like "down/sub/b.csv" take one call. It returns the
   * file so it can be passed on to at.
   */
  private def write(file: File, content: String): File = { file.getParentFile.mkdirs(); Files.writeString(file.toPath, content); file }
  private def read(file: File): String = Files.readString(file.toPath)
  /**
   * The transfer user must own the tree to write into it over FTP or SFTP. The assertion fails the
   * test as soon as chown exits with anything but 0.
   */
  private def ownedByTestUser(dir: File): Unit = assertEquals(0, Seq("chown", "-R", "transfer:transfer", dir.getPath).!)
  /** Line ends of both kinds and every byte value, which a transfer must leave as they are. */
  private val lineEndsAndBytes: Array[Byte] = "a;1\r\nb;2\n".getBytes ++ (0 to 255).map(_.toByte)
  /**
   * Sets the modification time to noon on the day daysAgo days back, in the system time zone. Noon
   * keeps the file well inside that calendar day. The archiving job picks files by these times.
   */
  private def at(daysAgo: Int, file: File): File = {
    file.setLastModified(LocalDate.now().minusDays(daysAgo).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant.toEpochMilli)
    file
  }
  /**
   * Lists the entry names of a gzipped tar. Entries added from inside the directory come out as
   * "./old1.csv". !! throws if tar exits non zero, for example when the archive is missing.
   */
  private def archived(archive: File): Set[String] = Seq("tar", "tzf", archive.getPath).!!.split("\n").toSet
  /**
   * Builds the value of the filters parameter: a one-element sequence holding the JSON connection
   * to localhost as transfer/transfer. The extra fields are merged after it, so "password" ->
   * "wrong" replaces the default password.
   */
  private def server(port: Int, fields: (String, Json.JsValueWrapper)*): Seq[String] =
    Seq((Json.obj("host" -> "localhost", "port" -> port, "user" -> "transfer", "password" -> "transfer") ++ Json.obj(fields: _*)).toString)

  /**
   * The download must recurse into sub and copy c.bin byte for byte. The upload then sends the
   * tree just fetched, so the second half depends on the first.
   */
  @Test def distantCopyDownloadsByFtpAndUploadsBySftp(): Unit = {
    val remote = fresh(new File(home, "j1"))
    write(new File(remote, "down/a.csv"), "a;1")
    write(new File(remote, "down/sub/b.csv"), "b;2")
    Files.write(new File(remote, "down/c.bin").toPath, lineEndsAndBytes)
    // The upload target must exist, and be owned by the transfer user, before the SFTP job runs.
    new File(remote, "up").mkdirs()
    ownedByTestUser(remote)
    val local = fresh(new File(upload, "j1"))

    val download = newExecution()
    runJob(INTEGRATION_DISTANT_FTP, download, "filters" -> server(2121, "protocol" -> "FTP", "mode" -> "download",
      "localDirectory" -> "j1", "distantDirectory" -> "home/transfer/j1/down"))
    assertEquals("a;1", read(new File(local, "a.csv")))
    assertEquals("b;2", read(new File(local, "sub/b.csv")))
    assertArrayEquals(lineEndsAndBytes, Files.readAllBytes(new File(local, "c.bin").toPath))
    // The whole journal is the failure message, so a failed assertion shows every entry.
    assertTrue(journal(download).contains(("success", "File fetched")), journal(download).toString)

    runJob(INTEGRATION_DISTANT_FTP, newExecution(), "filters" -> server(2222, "protocol" -> "SFTP", "mode" -> "upload",
      "localDirectory" -> "j1", "distantDirectory" -> "home/transfer/j1/up"))
    assertEquals("a;1", read(new File(remote, "up/a.csv")))
    assertEquals("b;2", read(new File(remote, "up/sub/b.csv")))
  }

  /**
   * With dontDownloadTwice, the existing local a.csv is kept and only b.csv is fetched. Without
   * it, a.csv is overwritten and the old copy survives under another name.
   */
  @Test def dontDownloadTwiceKeepsLocalFilesElseTheyAreRenamed(): Unit = {
    val remote = fresh(new File(home, "j1twice"))
    write(new File(remote, "a.csv"), "new a")
    write(new File(remote, "b.csv"), "new b")
    ownedByTestUser(remote)
    val local = fresh(new File(upload, "j1twice"))
    write(new File(local, "a.csv"), "old a")
    // No mode field is sent here, and the assertions expect a download in that case.
    def sftpDownload(fields: (String, Json.JsValueWrapper)*): Unit =
      runJob(INTEGRATION_DISTANT_FTP, newExecution(), "filters" -> server(2222, Seq[(String, Json.JsValueWrapper)](
        "protocol" -> "SFTP", "localDirectory" -> "j1twice", "distantDirectory" -> "home/transfer/j1twice") ++ fields: _*))

    sftpDownload("dontDownloadTwice" -> true)
    assertEquals("old a", read(new File(local, "a.csv")))
    assertEquals("new b", read(new File(local, "b.csv")))

    sftpDownload()
    assertEquals("new a", read(new File(local, "a.csv")))
    // The renamed copy's exact name isn't fixed, only that it starts with "a.csv" and differs from
    // it. Exactly one such file must exist, and it must hold the old content.
    val kept = local.listFiles().filter(f => f.getName.startsWith("a.csv") && f.getName != "a.csv")
    assertEquals(Seq("old a"), kept.toSeq.map(read))
  }

  @Test def fileFilterSelectsTheFilesUploaded(): Unit = {
    val remote = fresh(new File(home, "j1filter"))
    ownedByTestUser(remote)
    val local = fresh(new File(upload, "j1filter"))
    // data2.txt misses the extension and other.csv misses the prefix of "data*.csv", so only
    // data1.csv should be uploaded.
    Seq("data1.csv", "data2.txt", "other.csv").foreach(name => write(new File(local, name), name))
    // Overwrites data1.csv with the mixed line ends and byte values, so the upload is also checked
    // to copy them unchanged.
    Files.write(new File(local, "data1.csv").toPath, lineEndsAndBytes)
    runJob(INTEGRATION_DISTANT_FTP, newExecution(), "filters" -> server(2121, "mode" -> "upload", "fileFilter" -> "data*.csv",
      "localDirectory" -> "j1filter", "distantDirectory" -> "home/transfer/j1filter"))
    // With a single expected entry, the unspecified order of list() doesn't matter.
    assertEquals(Seq("data1.csv"), remote.list().toSeq)
    assertArrayEquals(lineEndsAndBytes, Files.readAllBytes(new File(remote, "data1.csv").toPath))
  }

  @Test def sshScriptLogsTheCommandOutput(): Unit = {
    val execution = newExecution()
    // For this job, fileFilter carries the shell command. $(whoami) is expanded on the server, so
    // "hello from transfer\n" shows the command ran there as the transfer user, with echo's
    // newline kept.
    runJob(INTEGRATION_SCRIPT_SSH, execution, "filters" -> server(2222, "fileFilter" -> "echo hello from $(whoami)"))
    assertTrue(journal(execution).contains(("success", "hello from transfer\n")), journal(execution).toString)
  }

  @Test def wrongPasswordIsReportedInTheJournal(): Unit = {
    val ftp = newExecution()
    // Each protocol reports a bad password with its own message as the last journal entry. For
    // IMAP only a substring is checked.
    runJob(INTEGRATION_DISTANT_FTP, ftp, "filters" -> server(2121, "password" -> "wrong", "localDirectory" -> "j1"))
    assertEquals(("error", "Can't be connected"), journal(ftp).last)

    val ssh = newExecution()
    runJob(INTEGRATION_SCRIPT_SSH, ssh, "filters" -> server(2222, "password" -> "wrong", "fileFilter" -> "true"))
    assertEquals(("error", "Exhausted available authentication methods"), journal(ssh).last)

    val imap = newExecution()
    runJob(INTEGRATION_MAIL_IMPORT, imap, "filters" -> Seq(Json.obj("mailHost" -> "localhost", "mailPort" -> "1143",
      "mailUser" -> "transfer", "mailPassword" -> "wrong").toString))
    assertTrue(journal(imap).last._2.contains("Authentication failed"), journal(imap).toString)
  }

  @Test def portalDownloadSavesTheNamedAndTheListedFiles(): Unit = {
    // The portal download needs the web server running before the job starts.
    Web.start()
    val dir = fresh(new File(upload, "j3"))
    val execution = newExecution()
    // fileNames mixes an exact path, a wildcard and a file that doesn't exist. The missing one
    // logs an error without stopping the other two.
    runJob(INTEGRATION_ALNOTIA_TO_FTP, execution, "filters" -> Seq(Json.obj("directory" -> "j3", "portalUser" -> "portal",
      "portalPassword" -> "secret", "fileNames" -> Seq("files/daily.xls", "listing/vol*.xls", "files/missing.xls")).toString))
    assertTrue(read(new File(dir, "files/daily.xls")).startsWith("date;station;level"))
    assertTrue(read(new File(dir, "listing/volumes.xls")).startsWith("date;station;volume"))
    assertEquals(Seq("volumes.xls"), new File(dir, "listing").list().toSeq)
    // Dropping the "information" entries leaves one state per name, in the order of fileNames: two
    // successes, then one failure.
    val states = journal(execution).filter(_._1 != "information")
    assertEquals(Seq(("success", "File fetched with success"), ("success", "File fetched with success"),
      ("error", "Failure while fetching file")), states)
  }

  @Test def archivingTarsTheFilesOfPastDays(): Unit = {
    val dir = fresh(new File(upload, "j4"))
    // old1 and old2 are 3 days old and match "*.csv". notes.txt is older but doesn't match.
    // new.csv is today's, inside the one-day delay, so it must stay.
    at(3, write(new File(dir, "old1.csv"), "1"))
    at(3, write(new File(dir, "old2.csv"), "2"))
    at(5, write(new File(dir, "notes.txt"), "not matching the filter"))
    write(new File(dir, "new.csv"), "today")
    db.withConnection { implicit c =>
      // The DELETE first lets reruns insert the same id. The saved job's path "j4" is how job 9400
      // points the archive job at the directory.
      SQL"DELETE FROM jobs WHERE id = 9400".executeUpdate()
      SQL"INSERT INTO jobs (id, nom, parametres) VALUES (9400, 'j4 import', ${Json.obj("path" -> "j4").toString})".executeUpdate()
    }

    val execution = newExecution()
    runJob(JOB_FOR_ARCHIVE, execution, "parameters" -> Seq(Json.obj("job" -> 9400, "frequence" -> "DAY", "delai" -> "1",
      "filter" -> "*.csv").toString))
    // The job's success message is a single space.
    assertEquals(("success", " "), journal(execution).last)
    assertEquals(Set("archives", "new.csv", "notes.txt"), dir.list().toSet)
    // The archive is expected under the date two days back, written as yyyyMMdd without dashes,
    // and not under the files' own day three days back.
    val archive = new File(dir, "archives/archives_" + LocalDate.now().minusDays(2).toString.replace("-", "") + ".tar.gz")
    assertEquals(Set("./old1.csv", "./old2.csv"), archived(archive))
    // again: no file left in the range, so no archive and nothing to move
    val again = newExecution()
    runJob(JOB_FOR_ARCHIVE, again, "parameters" -> Seq(Json.obj("job" -> 9400, "frequence" -> "DAY", "delai" -> "1",
      "filter" -> "*.csv").toString))
    assertEquals(("success", " "), journal(again).last)
    // neither a directory nor a saved job: nothing to archive
    val none = newExecution()
    // Job 9499 is run without being saved first. The only check is that no error entry is logged.
    runJob(JOB_FOR_ARCHIVE, none, "parameters" -> Seq(Json.obj("job" -> 9499, "frequence" -> "DAY", "delai" -> "1").toString))
    assertEquals(Nil, journal(none).filter(_._1 == "error"))
  }

  @Test def archivingByYearOrByMonthGivesEachPeriodItsOwnArchive(): Unit = {
    // Here the directory is given directly by "dir" instead of through a saved job. After the run,
    // only the archives directory may be left.
    def archive(mode: String, files: (String, Int)*): File = {
      val dir = fresh(new File(upload, "j4" + mode))
      files.foreach { case (name, daysAgo) => at(daysAgo, write(new File(dir, name), name)) }
      val execution = newExecution()
      runJob(JOB_FOR_ARCHIVE, execution, "parameters" -> Seq(Json.obj("dir" -> ("j4" + mode), "frequence" -> mode, "delai" -> "1").toString))
      assertEquals(("success", " "), journal(execution).last)
      assertEquals(Seq("archives"), dir.list().toSeq)
      new File(dir, "archives")
    }
    // a year from the oldest file, then the last one up to the delay, each named after the year it starts in
    val years = archive("YEAR", "a.csv" -> 400, "b.csv" -> 380, "c.csv" -> 10)
    // first is the calendar year of the file made 400 days ago. The archive containing b.csv is
    // expected to be named after that same year.
    val first = LocalDate.now().minusDays(400).getYear
    assertEquals(Set(s"archives_$first.tar.gz", s"archives_${first + 1}.tar.gz"), years.list().toSet)
    assertEquals(Set("./a.csv", "./b.csv"), archived(new File(years, s"archives_$first.tar.gz")))
    assertEquals(Set("./c.csv"), archived(new File(years, s"archives_${first + 1}.tar.gz")))
    // a month from each oldest file left
    val months = archive("MONTH", "d.csv" -> 150, "e.csv" -> 105)
    // Archives are compared as a set of sets because listFiles order is unspecified.
    assertEquals(Set(Set("./d.csv"), Set("./e.csv")), months.listFiles().map(archived).toSet)
    // each named after the month of its files
    assertEquals(Set(150, 105).map(days => "archives_" + LocalDate.now().minusDays(days).toString.take(7).replace("-", "") + ".tar.gz"),
      months.list().toSet)
  }

  @Test def mailImportSavesTheMatchingAttachments(): Unit = {
    val store = Session.getInstance(new Properties()).getStore("imap")
    store.connect("localhost", 1143, "transfer", "transfer")
    val inbox = store.getFolder("INBOX")
    inbox.open(Folder.READ_WRITE)
    // Flagging every message deleted and then expunging empties the inbox, so the job sees only
    // the mail appended below.
    inbox.getMessages.foreach(_.setFlag(Flags.Flag.DELETED, true))
    inbox.expunge()
    val mail = new MimeMessage(Session.getInstance(new Properties()))
    mail.setSubject("measures")
    val content = new MimeMultipart()
    Seq("report.csv" -> "date;value", "photo.jpg" -> "not a csv").foreach { case (name, data) =>
      val part = new MimeBodyPart()
      part.setText(data)
      part.setFileName(name)
      content.addBodyPart(part)
    }
    mail.setContent(content)
    inbox.appendMessages(Array[Message](mail))
    // Passing false closes without expunging again, which keeps the new message in place.
    inbox.close(false)
    store.close()
    val dir = fresh(new File(upload, "j5"))

    val execution = newExecution()
    val filters = Seq(Json.obj("mailHost" -> "localhost", "mailPort" -> "1143", "mailUser" -> "transfer",
      "mailPassword" -> "transfer", "fileNameFilter" -> "*.csv", "ftpPath" -> "j5").toString)
    runJob(INTEGRATION_MAIL_IMPORT, execution, "filters" -> filters)
    // photo.jpg fails "*.csv", so report.csv must be the only file saved into j5.
    assertEquals(Seq("report.csv"), dir.list().toSeq)
    assertEquals("date;value", read(new File(dir, "report.csv")))
    assertTrue(journal(execution).contains(("success", "Attachment saved")), journal(execution).toString)
  }
}
