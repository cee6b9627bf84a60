/*
 * Downloads files from a web portal into a subfolder of the upload directory, driven by job
 * messages received on a routed queue. For each job it reads filters from the job parameters,
 * checks that every local path stays under the upload directory, then logs in with curl to get a
 * session cookie. It then fetches each requested file, either by direct path or by listing a
 * portal folder and matching a `prefix*suffix` pattern. Every curl call is written to a bash
 * script in the work directory and run there, so relative names such as cookie.txt resolve against
 * that directory. Each outcome is written to the job log.
 */
package alnoTia

import java.io.File
import javax.inject.Inject

import api.Model
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.{FileUtil, JobLogUtil, JobUtil}
import org.jsoup.Jsoup
import play.api.libs.json.JsValue

import scala.sys.process._
import scala.util.{Failure, Success, Try}

/**
  * Consumer for Queues :
  *  - INTEGRATION_ALNOTIA_TO_FTP
  */
class AlnoTiaController @Inject()()(implicit LogUtil : LogUtil, JobLogUtil : JobLogUtil) extends Model {

  /**
    * Return the routing key
    * @return Routing key of the topic
    */
  override def getRoutingKey(): String = {
    IntegrationEngineRouting.INTEGRATION_ALNOTIA_TOPIC
  }

  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    // Only the exception message is logged, with ERROR state, against the given execution id.
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  /** Execute the consumption of a message depending on its routingkey
    * @param routingKey Routing key of the message
    * @param message Data of the message
    */
  override def execute(routingKey: String, message: JsValue): Unit = {
    // Only INTEGRATION_ALNOTIA_TO_FTP starts work; any other key is logged and the message is
    // dropped.
    routingKey match {
      case INTEGRATION_ALNOTIA_TO_FTP => executeAlnoTia(message)
      case _: String => LogUtil.info("Bad routing key => " + routingKey)
    }
  }

  /** Escape a value to be placed between double quotes in a bash script */
  private def shellEscape(value: String): String =
    // Prefixes backslash, double quote, dollar and backtick with a backslash, so the value cannot
    // close the quotes or expand inside them. For example, a"b$c becomes a\"b\$c.
    value.flatMap(c => if ("\\\"$`".indexOf(c) >= 0) "\\" + c else c.toString)

  /** Check that a relative path resolves inside the given directory */
  private def isWithin(dirPath: String, relativePath: String): Boolean = {
    val base = new File(dirPath).getCanonicalFile.toPath
    // The two paths are joined with no separator added, and canonicalising resolves "..". For
    // example, base /up/ with ../x gives /x, which is not under /up, so the result is false.
    val target = new File(dirPath + relativePath).getCanonicalFile.toPath
    target.startsWith(base)
  }

  /** Execute the consumption of a message for INTEGRATION_ALNOTIA_TO_FTP
    * @param message Data of the message
    */
  def executeAlnoTia(message : JsValue) : Unit = {
    message.validate[JobParameters].fold(
      errors => ErrorUtil.jsonError("Can't read job parameters input for torvono portal job", 400),
      jobParameters => {
        // Implicit so that every runCMDInScript call below logs against this execution.
        implicit val jobExecutionId = jobParameters.jobExecutionId

        val filters: AlnoTiaFilter = JobUtil.getFilters[AlnoTiaFilter](jobParameters, jobExecutionId, JobLogUtil, new AlnoTiaFilter())

        // The default block only runs when the variable is missing; it logs and throws before any
        // work is done.
        val uploadDir = FileUtil.toPath(sys.env.getOrElse("UPLOAD_DIRECTORY", {
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "UPLOAD_DIRECTORY is not in .env", "")
          throw new Exception("UPLOAD_DIRECTORY is not in .env")
        }))
        // The requested directory is checked before it is used as the work directory, and the job
        // stops if it escapes the upload directory.
        if (!isWithin(uploadDir, filters.directory.getOrElse(""))) {
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Invalid directory", "")
          throw new Exception("Invalid directory")
        }
        val workDir = FileUtil.toPath(uploadDir + filters.directory.getOrElse(""))
        LogUtil.debug("Workdir : " + workDir)
        val user = filters.portalUser.getOrElse("")
        val passwd = filters.portalPassword.getOrElse("")
        // The credentials are escaped and wrapped in double quotes, so the whole form body reaches
        // curl as one argument.
        val body = "\"phase=LOGIN&username=" + shellEscape(user) + "&password=" + shellEscape(passwd) + "\""

        // -c saves the session cookie to cookie.txt in workDir, and every later curl sends it with
        // -b, so this login must run first.
        val curlLogin = "curl -c cookie.txt -d " + body + " https://portailtechnique.veoliaeau.fr/PDTWeb/PDTWeb/login.jsp?"
        runCMDInScript(
          dirPath = workDir,
          cmd = Seq(curlLogin)
        )

        filters.fileNames.foreach(fn => {
          // A leading slash is dropped so that workDir + fileName stays a relative join.
          val fileName = if (fn.startsWith("/")) fn.drop(1) else fn
          LogUtil.debug("Filename : " + fileName)

          // A name that escapes workDir is logged and skipped, and the loop goes on to the next
          // name.
          if (!isWithin(workDir, fileName)) {
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Invalid file name", "", fileName)
          }
          else {
          FileUtil.createFileDirs(workDir, fileName)

          if (fileName.contains("*")) {
            // Only the last path segment holds the pattern, and only the text before the first
            // star and between the first and second stars is used. For example, dir a/rep*.xls
            // gives starts rep, ends .xls and pathPortal dir%20a.
            val splitted = fileName.split("/", 100).last.split("\\*")
            val starts = if (splitted.nonEmpty) splitted.head else fileName
            LogUtil.debug("Filter start : " + starts)
            val ends = if(splitted.length > 1) splitted(1) else ""
            LogUtil.debug("Filter ends : " + ends)
            // The folder part keeps its slashes and only spaces are URL-encoded.
            val pathPortal = (if (fileName.contains("/")) fileName.split("/", 100).init.mkString("/") else "").replace(" ", "%20")
            LogUtil.debug("Portal path : " + pathPortal)

            val curlHome = "curl -b cookie.txt \"https://portailtechnique.veoliaeau.fr/PDTWeb/pdt/" + shellEscape(pathPortal) + "\" --output home.html"

            runCMDInScript(
              dirPath = workDir,
              cmd = Seq(curlHome)
            )

            // The listing page is saved to home.html, parsed, and then deleted. Only links inside
            // the table with id tabsTable are kept.
            val html = FileUtil.readFile(workDir + "home.html")
            val aTags = Jsoup.parse(html).select("table[id=\"tabsTable\"] a")

            FileUtil.rmFiles(workDir + "home.html")

            // Links whose inner HTML contains the xls.gif icon count as file entries.
            val aFiles = for (idx <- 0 until aTags.size if aTags.get(idx).html.contains("xls.gif")) yield {
              aTags.get(idx)
            }

            LogUtil.debug("aFiles : " + aFiles)

            // Matching uses the trimmed link text, so an empty ends value accepts any suffix.
            val aFiltered = aFiles.filter(a => {
              val a_name = a.text().trim
              a_name.startsWith(starts) && a_name.endsWith(ends)
            })

            if (aFiltered.isEmpty) {
              JobLogUtil.log(jobExecutionId, JobState.WARNING, fileName + " filter returns 0 results...", "", fileName)
            }
            else {
              JobLogUtil.log(jobExecutionId, JobState.INFO, fileName + " filter returns " + aFiltered.length + " results...", "", fileName)

              aFiltered.foreach(a => {
                val a_name = a.text().trim
                LogUtil.debug("a_name : " + a_name)
                // The local target is the portal folder with spaces restored plus the link text,
                // and it must stay under workDir.
                if (!isWithin(workDir, pathPortal.replace("%20", " ") + "/" + a_name)) {
                  JobLogUtil.log(jobExecutionId, JobState.ERROR, "Invalid file name", "", a_name)
                }
                else {
                // The href is made absolute by prefixing the host, with its spaces encoded.
                val a_href = "https://portailtechnique.veoliaeau.fr" + a.attr("href").replace(" ", "%20")

                val outputPath = if (pathPortal.length > 0) "\"" + shellEscape(pathPortal.replace("%20", " ") + "/" + a_name) + "\"" else "\"" + shellEscape(a_name) + "\""
                LogUtil.debug("outputPath : " + outputPath)

                val curlFile = "curl -b cookie.txt \"" + shellEscape(a_href) + "\" --output " + outputPath
                LogUtil.debug("curlFile : " + curlFile)

                runCMDInScript(
                  dirPath = workDir,
                  cmd = Seq(curlFile)
                )

                val fetched = new File(workDir + pathPortal.replace("%20", " ") + "/" + a_name)

                // A missing file, or one of 100 bytes or fewer, is logged as a failure. Only
                // larger files are marked as processed.
                if (!fetched.exists() || fetched.length() <= 100)
                  JobLogUtil.log(jobExecutionId, JobState.ERROR, "Failure while fetching file", "", a_name)
                else {
                  JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "File fetched with success", "", a_name)
                  JobLogUtil.setFileProcessed(fetched, jobExecutionId)
                }
                }
              })
            }
          }
          else {
            // The URL uses %20 for spaces, while the local output path keeps the name as given.
            val encodedFileName = fileName.replace(" ", "%20")
            val outputPath = "\"" + shellEscape(fileName) + "\""

            JobLogUtil.log(jobExecutionId, JobState.INFO, "Fetch " + fileName, "", fileName)

            val curlFile = "curl -b cookie.txt \"https://portailtechnique.veoliaeau.fr/PDTWeb/pdt/" + shellEscape(encodedFileName) + "\" --output " + outputPath

            runCMDInScript(
              dirPath = workDir,
              cmd = Seq(curlFile)
            )

            val fetched = new File(workDir + fileName)

            if (!fetched.exists() || fetched.length() <= 100)
              JobLogUtil.log(jobExecutionId, JobState.ERROR, "Failure while fetching file", "", fileName)
            else {
              JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "File fetched with success", "", fileName)
              JobLogUtil.setFileProcessed(fetched, jobExecutionId)
            }
          }
          }
        })

        // Runs only if no curl call threw, because a throw leaves the loop early and the cookie
        // file stays behind.
        FileUtil.rmFiles(workDir + "cookie.txt")
      })
  }

  /** Execute a command in the server
    * @param cmd Command to execute
    */
  def runCMD(cmd: String)(implicit jobExecutionId: Long): Unit = {
    val output = new StringBuilder
    // Standard output lines are buffered, and each standard error line is logged as ERROR as it
    // arrives.
    val processResult = Process(cmd) ! ProcessLogger(log => {output.append(log).append("\n")},
      error => {JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error : " + error, "")})

    // The buffered output is logged only when the exit code is non-zero, just before throwing.
    if (processResult != 0) {
      JobLogUtil.log(jobExecutionId, JobState.ERROR, "Process finished with error exit code : " + cmd, "")

      JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error : " + output, "")
      throw new Exception("Process finished with error exit code : " + cmd)
    }
  }

  /** Execute bash script in a given directory path
    * @param dirPath  The path where the script will be executed
    * @param cmd Command to execute AKA the script
    */
  def runCMDInScript(dirPath : String, cmd : Seq[String])(implicit jobExecutionId: Long): String = {
    // The directory must already exist, because script.sh is created inside it and the script cds
    // into it.
    if (!new File(dirPath).exists())
      throw new Exception(dirPath + " does not exists")

    new File(dirPath + "script.sh").createNewFile()
    new File(dirPath + "script.sh").setExecutable(true)
    new File(dirPath + "script.sh").setWritable(true)

    // Produces a bash shebang, a cd into the quoted, escaped dirPath, then one command per line. A
    // command that fails does not stop the lines after it.
    val lines = "#!/bin/bash\n\n" + "cd \"" + shellEscape(dirPath) + "\"\n" + cmd.mkString("\n")

    FileUtil.writeFile(dirPath + "script.sh", lines)

    Try {
      // !! throws on a non-zero exit status, which the Try turns into the Failure branch.
      Process(dirPath + "script.sh") !! ProcessLogger(log => {
        JobLogUtil.log(jobExecutionId, JobState.INFO, log, "")},
        error => {JobLogUtil.log(jobExecutionId, JobState.INFO, error, "")})
    } match {
      // On failure the error is printed and rethrown with the cause's message, and script.sh is
      // left in place.
      case Failure(e) => LogUtil.printError(e)
        throw new Exception("Error while executing command : " + e.getMessage)
      case Success(result) =>
        // script.sh is deleted only after a successful run, and the captured output is returned.
        FileUtil.rmFiles(dirPath + "script.sh")
        result
    }
  }
}
