/*
 * Runs a job that copies files between a remote FTP, FTPS or SFTP server and a local upload
 * directory, in either direction. execute reads the job parameters and PelsaTiaFilter, builds the
 * local and remote root paths, and sends them to protocolFTP or protocolSFTP. Those open a
 * connection and hand it to a recursive upload or download walker that filters files by name
 * pattern, by existence and by the job's journal of processed files. Each transferred file is
 * recorded in the journal and may be unzipped. An optional QGIS project update request follows the
 * transfer.
 */
package pelsaTia

import javax.inject.Inject

import api.Model
import constant.JobState
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.{FileUtil, JobLogUtil, JobUtil}
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.sftp.SFTPClient
import net.schmizz.sshj.transport.verification.PromiscuousVerifier
import org.apache.commons.net.ftp.{FTP, FTPClient, FTPFile, FTPSClient}
import org.joda.time.DateTime
import play.api.libs.json.JsValue
import play.api.libs.ws.WSClient
import util.WSUtil

import scala.concurrent.{ExecutionContext, Future, blocking}
import scala.jdk.CollectionConverters._
import scala.sys.process.{Process, ProcessLogger}

import scala.util.{Failure, Success, Try}

/**
 * Injected LogUtil, WSClient and JobLogUtil are implicit, so the WSUtil call and the ErrorUtil
 * call pick them up.
 */
class PelsaTiaController @Inject()(implicit LogUtil: LogUtil, WSClient: WSClient,
                                 JobLogUtil: JobLogUtil)
  extends Model {

  /**
   * The global pool runs the Futures started by attemptUploadFile and attemptRetrieveFile.
   */
  implicit val executionContext: ExecutionContext = ExecutionContext.Implicits.global
  /**
   * Gates the println diagnostics used throughout the class.
   */
  val debug = true

  /**
   * Only messages routed with INTEGRATION_DISTANT_FTP start a job; any other key is logged and
   * dropped.
   */
  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_DISTANT_FTP => execute(message)
      case other: String => LogUtil.info("Bad routing key => " + other)
    }
  }

  /**
    * The goal of this method is to copy some files between a distant server and the local one
    *
    */
  def execute(message: JsValue) : Unit = {
    // Parameters that fail validation produce a 400 JSON error and no transfer happens.
    message.validate[JobParameters](JobParameters.writes).fold(
      error =>
        ErrorUtil.jsonError("Can't read job parameters input for FTP job", 400)(LogUtil),
      jobParameters => {

        // Made implicit so every helper below receives the execution id without passing it
        // explicitly.
        implicit val jobExecutionId = jobParameters.jobExecutionId

        JobLogUtil.log(jobExecutionId, JobState.INFO, "Attempting to connect to FTP...", "")

        // JobUtil decodes the job's filter settings into a PelsaTiaFilter, logging through
        // JobLogUtil.
        val filters = JobUtil.getFilters(jobParameters, jobExecutionId, JobLogUtil, PelsaTiaFilter())

        // UPLOAD_DIRECTORY must be set in the environment; if it is missing, the job logs an error
        // and throws before any connection is opened.
        val uploadDir = sys.env.getOrElse("UPLOAD_DIRECTORY", {
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "UPLOAD_DIRECTORY is not in .env", "")
          throw new Exception("UPLOAD_DIRECTORY is not in .env")
        })

        // The local root is the upload directory joined with the optional localDirectory filter;
        // doubled slashes from the join are collapsed at the call below.
        var workDir = FileUtil.toPath(uploadDir) + FileUtil.toPath(filters.localDirectory.getOrElse(""))
        val remoteDirTmp = FileUtil.toPath(filters.distantDirectory.getOrElse(""))
        // The remote root always starts with "/", e.g. "proj/data" becomes "/proj/data".
        var remoteDir = if (remoteDirTmp.startsWith("/")) remoteDirTmp else "/" + remoteDirTmp
        // Journal of names already processed by this job, loaded once; the walkers consult it when
        // dontDownloadFilesInJournal is set.
        implicit val processedFiles : Seq[String] = JobLogUtil.getProcessedFileNames(jobExecutionId)

        // Defaults to FTP; a protocol other than "FTP" or "SFTP" raises a MatchError here.
        filters.protocol.getOrElse("FTP") match {
          case "FTP" => protocolFTP(filters, workDir.replace("//","/"), remoteDir)
          case "SFTP" => protocolSFTP(filters, workDir.replace("//","/"), remoteDir)
        }

        // The project name sent is the first remote path segment: "/proj/data" splits into "",
        // "proj", "data", so "proj" is used.
        if (filters.updateQgis.isDefined && filters.updateQgis.get) {
          updateQgis(remoteDir.split("/")(1))
        }
      }
    )

  }

  // INIT SSH Client then Start the directories browsing
  def protocolSFTP(filters: PelsaTiaFilter, workDir: String, remoteDir: String)(implicit jobExecutionId : Long, processedFiles : Seq[String]) = {

    // The SSH host key is accepted without verification before connecting.
    val client: SSHClient = new SSHClient
    client.addHostKeyVerifier(new PromiscuousVerifier)

    // Connection errors happen before the try below, so they propagate out of this method.
    if (filters.port.isDefined) {
      client.connect(filters.host, filters.port.get)
    } else {
      client.connect(filters.host)
    }

    // Authentication or transfer failures, including an unknown mode (MatchError), are caught here
    // and logged only as "Can't be connected".
    try {
      client.authPassword(filters.user, filters.password)

      val sftpClient = client.newSFTPClient()
      filters.mode.getOrElse("download") match {
        case "upload" =>
          uploadDirectorySFTP(filters, sftpClient, remoteDir, workDir)
          sftpClient.close()
        case "download" =>
          downloadDirectorySFTP(filters, sftpClient, remoteDir, workDir)
          sftpClient.close()
      }
    } catch {
      case e : Exception =>
        if (debug) println(e)
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't be connected", "")
    }

    // Disconnect and close run after the try whether it succeeded or failed.
    client.disconnect()
    client.close()
  }

  // UPLOAD directory & files from localParentDir to remoteDirPath
  def uploadDirectorySFTP(filters: PelsaTiaFilter, sftpClient: SFTPClient, remoteDirPath: String, localParentDir: String)
                 (implicit jobExecutionId : Long, processedFiles : Seq[String]) : Unit = {
    // Checked at each directory and each file so an aborted job stops the walk early.
    JobLogUtil.checkExecutionAbort(jobExecutionId)
    // Creates the remote directory and any missing parents before files are put into it.
    sftpClient.mkdirs(remoteDirPath)

    // Subfolders are walked unless noManageSubFolders is explicitly true.
    val manageSub: Boolean = !filters.noManageSubFolders.contains(true)
    JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Scruting directory : " + localParentDir, "")

    try {
      // Entries are visited in listFiles order; files are uploaded and directories are recursed
      // into with "/" appended to both paths.
      new java.io.File(localParentDir).listFiles().foreach(localFile => {
        if (debug) println(localFile.getName + " " + localFile.getPath)
        JobLogUtil.checkExecutionAbort(jobExecutionId)
        if (localFile.isFile && (filters.fileFilter.isEmpty || fileMatchFilter(localFile.getName, filters.fileFilter.getOrElse("")))) {
          // The remote directory is listed again for each file; a file already present is skipped
          // only when dontDownloadTwice is true.
          if (!sftpClient.ls(remoteDirPath).asScala.exists(_.getName == localFile.getName) || !filters.dontDownloadTwice.contains(true)) {
            // A name already in the journal is skipped only when dontDownloadFilesInJournal is
            // true.
            if (!filters.dontDownloadFilesInJournal.contains(true) || !processedFiles.contains(localFile.getName)) {
              JobLogUtil.log(jobExecutionId, JobState.INFO, "Starting upload of " + localFile.getName + "...", "", localFile.getName)
              // The remote target is built by concatenation, so remoteDirPath must already end
              // with a separator.
              sftpClient.put(localFile.getPath, remoteDirPath + localFile.getName)
              JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "File uploaded", "", localFile.getName)
              Thread.sleep(100)

              // The file is recorded in the journal before any zip handling.
              JobLogUtil.setFileProcessed(localFile, jobExecutionId)
              handleZipFile(FileUtil.toPath(localParentDir) + localFile.getName, filters)
            }
          }
        } else if (manageSub && localFile.isDirectory) {
          if (debug) println("uploadDirectorySFTP")
          uploadDirectorySFTP(filters, sftpClient, remoteDirPath + localFile.getName + "/",
            localParentDir + localFile.getName + "/")
        }
      })
    } catch {
      // Any Throwable stops the loop for this directory and is logged; the recursion in a parent
      // directory continues with its remaining entries.
      case e : Throwable =>
        logUtil.printError(e)
        if (debug) e.printStackTrace()
        JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
    }
  }

  // DOWNLOAD directory & files from remoteDirPath to localParentDir
  def downloadDirectorySFTP(filters: PelsaTiaFilter, sftpClient: SFTPClient, remoteDirPath: String, localParentDir: String)(implicit jobExecutionId: Long, processedFiles: Seq[String]): Unit = {
    JobLogUtil.checkExecutionAbort(jobExecutionId)

    //If manage sub-folder = true and no_manage_sub_folders not set
    val manageSub: Boolean = !filters.noManageSubFolders.contains(true)
    // Creates only the last level of the local directory; recursion creates deeper levels one at a
    // time.
    new java.io.File(localParentDir).mkdir()
    JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Scruting directory : " + remoteDirPath, "")

    val dirList = sftpClient.ls(remoteDirPath)
    // Walks the Java list returned by sshj by index.
    for(idx <- 0 until dirList.size()) {
      JobLogUtil.checkExecutionAbort(jobExecutionId)
      val ftpFile = dirList.get(idx)
      if (ftpFile.isRegularFile && (filters.fileFilter.isEmpty || fileMatchFilter(ftpFile.getName, filters.fileFilter.getOrElse("")))) {
        // Downloads unless a local copy exists and dontDownloadTwice is true.
        if (!(new java.io.File(FileUtil.toPath(localParentDir) + ftpFile.getName).exists() && filters.dontDownloadTwice.contains(true))) {
          if (!filters.dontDownloadFilesInJournal.contains(true) || !processedFiles.contains(ftpFile.getName)) {
            JobLogUtil.log(jobExecutionId, JobState.INFO, "Starting download of " + ftpFile.getName + "...", "", ftpFile.getName)
            try {
              val now = new DateTime()
              // Renames an existing local copy by appending a timestamp so the fetch does not
              // overwrite it; File.renameTo returns false instead of throwing when no copy exists.
              new java.io.File(FileUtil.toPath(localParentDir) + ftpFile.getName).renameTo(new java.io.File(FileUtil.toPath(localParentDir) + ftpFile.getName + now.toString("YYYMMddHHmmss")))
            } catch {
              case _: Exception =>
            }
            // Fetches into the local directory under the remote file's name.
            sftpClient.get(ftpFile.getPath, FileUtil.toPath(localParentDir) + ftpFile.getName);
            JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "File fetched", "", ftpFile.getName)

            Thread.sleep(100)

            // Records the freshly written local file in the journal, then unzips it if configured.
            JobLogUtil.setFileProcessed(new java.io.File(FileUtil.toPath(localParentDir) + ftpFile.getName), jobExecutionId)
            handleZipFile(FileUtil.toPath(localParentDir) + ftpFile.getName, filters)
          }
        }
      } else if (manageSub && ftpFile.isDirectory) {
        downloadDirectorySFTP(filters, sftpClient, remoteDirPath + ftpFile.getName + "/", localParentDir + ftpFile.getName + "/")
      }
    }
  }

  /**
   * Entry point for plain FTP and FTPS: gets a logged-in client, moves into the remote root, then
   * runs the upload or download walk in the chosen mode.
   */
  def protocolFTP(filters: PelsaTiaFilter, workDir: String, remoteDir: String)(implicit jobExecutionId : Long, processedFiles : Seq[String]) = {
    if (debug) println("FTP 1")
    val ftp = getFTPClient(filters)
    if (debug) println("FTP2")
    if (ftp.isDefined) {
      if (debug) println("FTP defined")
      // Changing directory is what selects the remote folder, because the walkers list the
      // server's current working directory rather than remoteDirPath.
      if (remoteDir != "" && remoteDir != "/") {
        ftp.get.changeWorkingDirectory(remoteDir)
      }

      try {
        filters.mode.getOrElse("download") match {
          case "upload" =>
            uploadDirectoryFTP(filters, ftp.get, remoteDir, workDir)
            ftp.get.disconnect()
            JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "All directory has been fetched", "")
          case "download" =>
            downloadDirectoryFTP(filters, ftp.get, remoteDir, workDir)
            ftp.get.disconnect()
            JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "All directory has been fetched", "")
        }
      } catch {
        // Failures during the walk, or an unknown mode, are logged as "Can't be connected"; in
        // that case the client is not disconnected here.
        case e: Exception =>
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't be connected", "")
      }
    }

    else {
      JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't be connected", "")
    }
  }

  // LOGIN FTP or FTPS
  def getFTPClient(filters: PelsaTiaFilter) : Option[FTPClient] = {
    Try ({
      val ftp : FTPClient = new FTPClient()

      // Port defaults to 21 for both attempts.
      ftp.connect(filters.host, filters.port.getOrElse(21))
      val connexion = ftp.login(filters.user.trim(), filters.password.trim())
      ftp.setFileType(FTP.BINARY_FILE_TYPE)
      if (debug) println("ftp connected")

      if (ftp.getReplyString.contains("SSL required")) throw new Exception("SSL required, trying FTPS")

      // A failed plain login returns None without trying FTPS, because no exception reaches the
      // fallback.
      if(connexion) Some(ftp) else None

    }) match {
      case Success(ftp) => println("ftp connected"); ftp
      case Failure(e) =>
        Try({
          val ftp = new FTPSClient()
          ftp.connect(filters.host, filters.port.getOrElse(21))
          if (debug) println("ftp connected 2")

          // Passive mode is enabled only for the FTPS fallback, and only when localPassiveMode is
          // true.
          if (filters.localPassiveMode.contains(true)) {
            ftp.enterLocalPassiveMode()
          }

          ftp.login(filters.user.trim(), filters.password.trim())
          ftp.setFileType(FTP.BINARY_FILE_TYPE)

          // The FTPS client is returned whatever ftp.login reported.
          ftp
        }) match {
          case Success(myftp) => println("ftp connected 2"); Some(myftp)
          case Failure(e) => None
        }
    }
  }

  // Check if file match with the filter
  def fileMatchFilter(fileName : String, filter : String) = {
    // Only the parts before and after the first "*" are compared. "data*.csv" gives prefix "data"
    // and suffix ".csv"; "*.zip" gives an empty prefix; a filter with no star, such as
    // "report.csv", becomes a pure prefix match.
    val splitted = filter.split("\\*", 10)
    val starts = if (splitted.nonEmpty) splitted.head else fileName
    val ends = if (splitted.length > 1) splitted(1) else ""

    fileName.startsWith(starts) && fileName.endsWith(ends)
  }

  // DOWNLOAD the directory and the files from remoteDirPath to localParentDir
  def downloadDirectoryFTP(filters: PelsaTiaFilter, ftpClient: FTPClient, remoteDirPath: String, localParentDir: String)(implicit jobExecutionId: Long, processedFiles:Seq[String]) : Unit = {
    if (debug) println("download directory ftp")
    JobLogUtil.checkExecutionAbort(jobExecutionId)

    // Creates only the last level of the local directory.
    new java.io.File(FileUtil.toPath(localParentDir)).mkdir()

    //If manage sub-folder = true and no_manage_sub_folders not set
    val manageSub: Boolean = !filters.noManageSubFolders.contains(true)
    JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Scruting directory : " + remoteDirPath, "")

    // Lists the server's current working directory; the recursion below keeps that directory in
    // step with remoteDirPath.
    val files = ftpClient.listFiles.toSeq
    if (debug) println(files.size)
    files.foreach { ftpFile =>
      JobLogUtil.checkExecutionAbort(jobExecutionId)
      if (ftpFile.isFile && (filters.fileFilter.isEmpty || fileMatchFilter(ftpFile.getName(), filters.fileFilter.getOrElse("")))) {
        val filePath = FileUtil.toPath(localParentDir) + ftpFile.getName
        // Downloads unless the local file exists and dontDownloadTwice is true.
        if (!new java.io.File(filePath).exists() || !filters.dontDownloadTwice.contains(true)) {
          if (!filters.dontDownloadFilesInJournal.contains(true) || !processedFiles.contains(ftpFile.getName)) {
            // Creates an empty writable target first; a failure is logged as a rights problem and
            // the retrieve is still attempted.
            if (!new java.io.File(filePath).exists()) {
              try {
                new java.io.File(filePath).createNewFile()
                new java.io.File(filePath).setWritable(true)
              }  catch {
                case e : Throwable =>
                  JobLogUtil.log(jobExecutionId, JobState.ERROR, "insufficient right : " + localParentDir, "")
              }
            }
            // The remote path is remoteDirPath plus the name, and retrieval is retried up to three
            // attempts.
            attemptRetrieveFile(ftpClient, remoteDirPath + ftpFile.getName(), filePath, ftpFile.getName(), 1)
            JobLogUtil.setFileProcessed(new java.io.File(filePath), jobExecutionId)
            handleZipFile(filePath, filters)
          }

        }
      } else if (manageSub && ftpFile.isDirectory) {
        // Moves into the subfolder so the recursive call lists it; the changeToParentDirectory at
        // the end of each call moves back.
        ftpClient.changeWorkingDirectory(ftpFile.getName)
        downloadDirectoryFTP(filters, ftpClient, remoteDirPath + ftpFile.getName() + "/", localParentDir + ftpFile.getName() + "/")
      }
    }
    // Restores the parent working directory so the caller's walk stays in step.
    ftpClient.changeToParentDirectory
  }

  // UPLOAD the directory and its files from localParentDir to remoteDirPath
  def uploadDirectoryFTP(filters: PelsaTiaFilter, ftpClient: FTPClient, remoteDirPath: String, localParentDir: String)(implicit jobExecutionId: Long, processedFiles:Seq[String]) : Unit = {
    JobLogUtil.checkExecutionAbort(jobExecutionId)
    new java.io.File(localParentDir).mkdir()
    // Remote listing of the current working directory, taken once and used for the
    // dontDownloadTwice check.
    val ftpFiles : Array[FTPFile] = ftpClient.listFiles()

    //If manage sub-folder = true and no_manage_sub_folders not set
    val manageSub: Boolean = !filters.noManageSubFolders.contains(true)
    JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Scruting directory : " + localParentDir, "")

    new java.io.File(localParentDir).listFiles().toSeq.foreach { localFile =>
      JobLogUtil.checkExecutionAbort(jobExecutionId)
      if (localFile.isFile && (filters.fileFilter.isEmpty || fileMatchFilter(localFile.getName, filters.fileFilter.getOrElse("")))) {
        val filePath = FileUtil.toPath(localParentDir) + localFile.getName
        // Uploads unless a remote file of the same name exists and dontDownloadTwice is true.
        if (!ftpFiles.exists(f => f.getName == localFile.getName) || !filters.dontDownloadTwice.contains(true)) {
          if (!filters.dontDownloadFilesInJournal.contains(true) || !processedFiles.contains(localFile.getName)) {
            attemptUploadFile(ftpClient, remoteDirPath + localFile.getName, filePath, localFile.getName(), 1)
            JobLogUtil.setFileProcessed(localFile, jobExecutionId)
          }
        }
      } else if (manageSub && localFile.isDirectory) {
        // Creates the remote subfolder and enters it, so relative listing in the recursive call
        // targets it.
        ftpClient.makeDirectory(localFile.getName)
        ftpClient.changeWorkingDirectory(localFile.getName)
        uploadDirectoryFTP(filters, ftpClient, remoteDirPath + localFile.getName + "/", localParentDir + localFile.getName + "/")
      }
    }
    ftpClient.changeToParentDirectory
  }

  /**
   * Runs the upload in a Future and checks it after 500 ms and again after a further 10 s. If it
   * is still running, it starts the next attempt while the earlier Future keeps going. After the
   * third attempt nothing more is tried or logged.
   */
  def attemptUploadFile(ftpClient: FTPClient, ftpPath: String, filePath: String, fileName: String, attempt: Int)(implicit jobExecutionId: Long, processedFiles:Seq[String]) : Unit = {
    if (attempt > 3) {
      //Do nothing, too many attempts
    } else {
      val f = Future {
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Starting upload of " + fileName + ", attempt " + attempt, "", fileName)
        val fis = new java.io.FileInputStream(filePath)

        blocking {
          // Deletes any existing remote file, then appends, so the result holds only this upload's
          // content.
          ftpClient.deleteFile(ftpPath)
          ftpClient.appendFile(ftpPath, fis)

        }
        fis.close()
      }

      Thread.sleep(500)

      if (!f.isCompleted) {
        JobLogUtil.log(jobExecutionId, JobState.INFO, "attempt " + attempt + " not finished, waiting...", "", fileName)
        Thread.sleep(10000)
        if (!f.isCompleted) {
          JobLogUtil.log(jobExecutionId, JobState.INFO, "attempt " + attempt + " not finished.", "", fileName)
          attemptUploadFile(ftpClient, ftpPath, filePath, fileName, attempt + 1)
        } else {
          JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "File uploaded", "", fileName)
        }
      } else {
        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "File uploaded", "", fileName)
      }
    }
  }

  /**
   * Same timing as attemptUploadFile: checks at 500 ms and again after 10 s, up to three attempts,
   * with the local file reopened and truncated by each new FileOutputStream.
   */
  def attemptRetrieveFile(ftpClient: FTPClient, ftpPath: String, filePath: String, fileName: String, attempt: Int)(implicit jobExecutionId: Long) : Unit = {
    if (attempt > 3) {
      //Do nothing, too many attempts
    } else {
      val f = Future {
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Starting download of " + fileName + ", attempt " + attempt, "", fileName)
        val fos = new java.io.FileOutputStream(filePath)

        blocking {
          ftpClient.retrieveFile(ftpPath, fos)
        }
        fos.flush()
        fos.close()
      }

      Thread.sleep(500)

      if (!f.isCompleted) {
        JobLogUtil.log(jobExecutionId, JobState.INFO, "attempt " + attempt + " not finished, waiting...", "", fileName)
        Thread.sleep(10000)
        if (!f.isCompleted) {
          JobLogUtil.log(jobExecutionId, JobState.INFO, "attempt " + attempt + " not finished.", "", fileName)
          attemptRetrieveFile(ftpClient, ftpPath, filePath, fileName, attempt + 1)
        } else {
          JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "File fetched", "", fileName)
        }
      } else {
        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "File fetched", "", fileName)
      }
    }
  }

  /**
   * Unzips a transferred file next to itself when useZip is true and its name contains ".zip" in
   * any case. The directory is rebuilt from the path segments before the last "/".
   */
  def handleZipFile(filePath: String, filters: PelsaTiaFilter)(implicit jobExecutionId: Long) = {
    val splitted = filePath.split("/", 1000)
    val fileName = splitted.last
    val workDir = "/" + splitted.init.mkString("/")

    if (filters.useZip.contains(true)) {
      if (fileName.toLowerCase().contains(".zip")) {
        // unzip's -o overwrites existing files and -n never overwrites; overwriting is chosen only
        // when unzipOverwrite is true.
        val cmdOpt = if (filters.unzipOverwrite.contains(true)) "-o" else "-n"
        val cmd = Seq("unzip", cmdOpt, "-d", workDir, filePath)
        // Both stdout and stderr of unzip go to LogUtil.info; the success entry that follows is
        // written whatever exit code unzip returns.
        Process(cmd).!(ProcessLogger(line => LogUtil.info(line), line => LogUtil.info(line)))
        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "File unzipped with success", "", fileName)

        // Deletes the archive after extraction only when deleteUnzipped is true.
        if (filters.deleteUnzipped.contains(true)) {
          FileUtil.rmFiles(filePath)
          JobLogUtil.log(jobExecutionId, JobState.INFO, "Zip file deleted", "", fileName)
        }
      }
    }
  }

  /**
   * The parameter holds the project name taken from the remote path; it is sent as a query
   * parameter with an empty body.
   */
  def updateQgis(filters: String): Unit = {
    WSUtil.postAqua6BO[String]("https://bo.example/data/apicarto/update?project=" + filters, "")(play.api.libs.json.Reads.StringReads, WSClient)
  }

  /**
   * Topic key returned to the Model framework for this job type.
   */
  override def getRoutingKey(): String = IntegrationEngineRouting.INTEGRATION_FTP_TOPIC

  /**
   * Prints and logs the exception, then records its message as an ERROR entry in the job's log.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    e.printStackTrace()
    LogUtil.printError(e)
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }
}
