package mail

import java.io.File
import java.nio.file.{Files, StandardCopyOption}
import java.util.Properties
import javax.inject.Inject

import api.Model
import constant.JobState
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.{FileUtil, JobLogUtil, JobUtil}
import jakarta.mail.search.FlagTerm
import jakarta.mail.{Flags, Folder, Multipart, Part, Session}
import play.api.libs.json.JsValue

/**
  * Consumer for Queues :
  *  - INTEGRATION_MAIL_IMPORT
  * Saves the attachments of the unread mails of a mailbox (IMAP) under UPLOAD_DIRECTORY + ftpPath
  */
class MailImportController @Inject()(implicit LogUtil: LogUtil, JobLogUtil: JobLogUtil) extends Model {

  override def getRoutingKey(): String = IntegrationEngineRouting.MAIL_IMPORT_TOPIC

  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_MAIL_IMPORT => execute(message)
      case other: String => LogUtil.info("Bad routing key => " + other)
    }
  }

  def execute(message: JsValue): Unit = {
    message.validate[JobParameters].fold(
      errors => ErrorUtil.jsonError("Can't read job parameters input for mail import job", 400),
      jobParameters => {
        val jobExecutionId = jobParameters.jobExecutionId
        val filters = JobUtil.getFilters(jobParameters, jobExecutionId, JobLogUtil, MailImportFilter())

        val uploadDir = sys.env.getOrElse("UPLOAD_DIRECTORY", {
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "UPLOAD_DIRECTORY is not in .env", "")
          throw new Exception("UPLOAD_DIRECTORY is not in .env")
        })
        val workDir = FileUtil.toPath(FileUtil.toPath(uploadDir) + filters.ftpPath.getOrElse(""))
        new File(workDir).mkdirs()

        // Port 993 is IMAP over TLS, any other one plain IMAP
        val port = filters.mailPort.map(_.trim.toInt).getOrElse(-1)
        val store = Session.getInstance(new Properties()).getStore(if (port == 993) "imaps" else "imap")
        store.connect(filters.mailHost.getOrElse(""), port, filters.mailUser.getOrElse(""), filters.mailPassword.getOrElse(""))
        try {
          val inbox = store.getFolder("INBOX")
          inbox.open(Folder.READ_WRITE)
          // Reading a mail marks it as seen, so that the next run skips it
          val mails = inbox.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false))
          JobLogUtil.log(jobExecutionId, JobState.INFO, mails.length + " unread mails", "")
          mails.foreach(mail => {
            JobLogUtil.checkExecutionAbort(jobExecutionId)
            attachments(mail)
              .filter(part => filters.fileNameFilter.forall(filter => JobUtil.fileMatchFilter(filter, new File(part.getFileName).getName)))
              .foreach(part => {
                val file = new File(workDir + new File(part.getFileName).getName)
                Files.copy(part.getInputStream, file.toPath, StandardCopyOption.REPLACE_EXISTING)
                JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Attachment saved", "", file.getName)
                JobLogUtil.setFileProcessed(file, jobExecutionId)
              })
          })
          inbox.close(false)
        } finally {
          store.close()
        }
      })
  }

  // The parts of a mail that carry a file name
  private def attachments(part: Part): Seq[Part] = {
    if (part.isMimeType("multipart/*")) {
      val multipart = part.getContent.asInstanceOf[Multipart]
      (0 until multipart.getCount).flatMap(idx => attachments(multipart.getBodyPart(idx)))
    } else if (part.getFileName != null) Seq(part) else Nil
  }
}
