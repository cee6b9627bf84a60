/*
 * Consumes archive jobs from a message queue and, for each parsed filter, packs the files of a
 * target directory into tar.gz archives by day, month or year, then deletes the originals. Control
 * enters through the routing-key dispatch, which hands the message to the JSON overload of
 * execute. That overload picks the directory from a stored job or from the filter itself, prefixes
 * it with the UPLOAD_DIRECTORY environment value and builds bash lines. Every shell step goes
 * through runCMDInScript, which writes the lines to script.sh in the target directory, runs it and
 * returns its standard output. Each pass runs its steps in a fixed order: make sure the archive
 * folder exists, find the oldest file date, compute the cut-off from the delay code, run the
 * frequency script, then log success.
 */
package archiving

import java.io.File

import api.Model
import archiving.model.ArchivageFilter
import fr.aquasys.daeau.job.itf.JobDao
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.{FileUtil, JobLogUtil, JobUtil}
import javax.inject.Inject
import fr.aquasys.daeau.job.model.JobParameters._
import org.joda.time.DateTime
import play.api.libs.json.JsValue
import scala.sys.process._
import scala.util.{Failure, Success, Try}

/**
 * Collaborators arrive by injection; LogUtil and JobLogUtil are implicit parameters whose names
 * shadow their types, so calls such as JobLogUtil.log inside the class go to these instances.
 */
class ArchivingController @Inject()(implicit LogUtil: LogUtil, JobLogUtil: JobLogUtil,
                                    jobDao: JobDao) extends Model {

  /**
   * The single routing key this handler answers; execute(routingKey, message) acts only on
   * messages carrying it.
   */
  override def getRoutingKey(): String = IntegrationEngineRouting.JOB_FOR_ARCHIVE

  /**
   * Records the exception message as an ERROR entry for the job execution, with an empty string as
   * the last argument.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  /**
   * Entry point from the messaging layer: the archive key goes to the JSON overload, and any other
   * key is only logged while its message is dropped.
   */
  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case IntegrationEngineRouting.JOB_FOR_ARCHIVE =>
        execute(message)
      case key: String => LogUtil.info("Bad routing key => " + key)
    }
  }

  // Writes the commands into script.sh inside dirPath, runs it and returns its output
  def runCMDInScript(dirPath: String, cmd: Seq[String], jobExecutionId: Option[Long]): String = {
    // dirPath must already exist and must end with a slash, because the script path is built by
    // plain concatenation with script.sh; a missing directory raises before anything is written.
    if (!new java.io.File(dirPath).exists) {

      throw new Exception(dirPath + " does not exists")
    }
    // The file is created and marked executable before its content is written, so Process can
    // launch it directly through its shebang line.
    new File(dirPath + "script.sh").createNewFile()
    new File(dirPath + "script.sh").setExecutable(true)
    new File(dirPath + "script.sh").setWritable(true)
    // The script first changes into dirPath, so every relative find, tar and mv in cmd works
    // inside the target directory; dirPath is quoted so that spaces or quotes in it stay one word.
    val lines: String = "#!/bin/bash\n\ncd " + shellQuote(dirPath) + "\n" + cmd.mkString("\n")
    FileUtil.writeFile(dirPath + "script.sh", lines)
    // !! returns standard output and throws on a non-zero exit status; the ProcessLogger discards
    // standard error, so error text only appears through the exception.
    Try(Process(dirPath + "script.sh").!!(ProcessLogger(log => None, error => None))) match {
      case Failure(e) => {
        LogUtil.printError(e)
        println("chemin " + dirPath)
        println(e)
        // Exit status 2 becomes a marker string instead of an exception; the ls check in execute
        // relies on this to detect a missing archive folder. Any other failure raises, and
        // script.sh stays on disk because it is removed only on success.
        if (e.toString().contains("java.lang.RuntimeException: Nonzero exit value: 2"))
          return "impossible d'accéder"

        throw new Exception("Error while executing command : "
          + e.getMessage + " in " + dirPath)
      }
      case Success(result) => {
        // script.sh is deleted only here, after a successful run; the next call recreates it.
        FileUtil.rmFiles(dirPath + "script.sh")
        result
      }
    }
  }

  // Escapes a value so that it can be placed inside single quotes in a bash script
  private def escapeSingleQuoted(value: String): String = value.replace("'", "'\\''")

  // Wraps a value in single quotes so that bash reads it as one literal word
  private def shellQuote(value: String): String = "'" + escapeSingleQuoted(value) + "'"
  /**
   * Parses the message into JobParameters and runs one archiving pass per ArchivageFilter obtained
   * from it; the shell steps of a pass run one after another in the target directory, and each
   * completed pass logs SUCCESS.
   */
  def execute(message: JsValue): Unit = {
    // On a parse failure the value from ErrorUtil.jsonError is built and discarded, and nothing
    // else runs for this message.
    message.validate[JobParameters].fold(
      errors => {
        ErrorUtil.jsonError[JobParameters]("Can't read job parameters input for execute script ssh", 400)
      },
      jobParameters => {
        val jobExecutionId = jobParameters.jobExecutionId
        // With debug false, every println guarded by it below is skipped.
        val debug = false
        JobUtil.getParameters[ArchivageFilter](jobParameters, jobExecutionId)
          .foreach(param => {
            val directory = {
              val theDirectory = {
                // A job id takes precedence: the directory is the parameters string of the
                // matching job from getJobForArchiving. If the id matches no job, or no id is
                // given, the filter's own dir is used.
                if ( param.job.isDefined) {
                  val myJob = jobDao.getJobForArchiving.find(j => j.id == param.job.get)
                  if (myJob.isDefined)
                    myJob.get.parameters
                  else param.dir
                }
                else param.dir
              }

              // Guarantees a trailing slash, so data/in becomes data/in/, as runCMDInScript needs
              // to build its script path; an absent directory stays None.
              if (theDirectory.isDefined && theDirectory.get.endsWith("/")) {
                theDirectory
              } else {
                theDirectory.map(_ + "/")
              }
            }
            val theFilter = {
              // A non-empty filter is escaped for use inside the single quotes of find -name; no
              // filter or an empty string gives *. The script builders below test
              // param.filter.isDefined, so Some("") still takes the filtered branch with the
              // pattern *.
              if (param.filter.isDefined && param.filter.get.size > 0)
                escapeSingleQuoted(param.filter.get)
              else {
                "*"
              }

            }
            // Without a resolved directory the pass does nothing, not even a log entry.
            if (directory.isDefined) {

              // The working path is UPLOAD_DIRECTORY followed by the directory; with the variable
              // unset the directory is used as given.
              val baseDir = sys.env.getOrElse("UPLOAD_DIRECTORY", "")
              // The archive name defaults to archives and is shell-quoted once here; later lines
              // append suffixes, and bash joins 'archives'_$current_date.tar.gz into one word.
              val nameArchive = shellQuote(param.name.getOrElse("archives"))
              if (directory.isDefined) {

                // ls exits with status 2 when the archive folder is missing, which runCMDInScript
                // reports with its marker string; the folder is then created so that the final mv
                // has a destination.
                val resultName = runCMDInScript(baseDir + directory.get, Seq("ls -al " + nameArchive), Some(jobExecutionId))
                if (debug) println(resultName)
                if( resultName.contains("impossible d'accéder")  ) {
                  val resultmkdir = runCMDInScript(baseDir + directory.get, Seq("mkdir " + nameArchive), Some(jobExecutionId))
                  if (debug) println(resultmkdir)
                }

                // Finds the modification date of the oldest regular file at the top level: stat
                // prints each timestamp starting with the date, sort -r puts the newest first,
                // tail -n1 keeps the oldest and cut keeps only the date. The trailing newline is
                // stripped where the value is embedded below.
                val oldficdate =
                  if( param.filter.isEmpty) {
                    runCMDInScript(baseDir + directory.get, Seq("find .   -maxdepth 1  -type f -exec stat --format=%y \\{\\} \\+ | sort -r | tail -n1 | cut -d ' ' -f1"), Some(jobExecutionId))
                  }else {
                    runCMDInScript(baseDir + directory.get, Seq("find . -name '"+ theFilter  +"'   -maxdepth 1  -type f  -exec stat --format=%y \\{\\} \\+ | sort -r | tail -n1 | cut -d ' ' -f1"), Some(jobExecutionId))
                  }
                if (debug) println("+++++")
                if (debug) println(oldficdate.replace("\n", ""))
                if (debug) println("+++++")
                // Maps the delay code to a cut-off before now: 1 is a day, 2 a week, 3 one month,
                // 4 three months, 5 twelve months. Any other code raises a MatchError, which also
                // stops the remaining filters.
                val dateEndSearch = param.delai match {
                  case "1" =>
                    DateTime.now().minusDays(1)
                  case "2" =>
                    DateTime.now().minusDays(7)
                  case "3" =>
                    DateTime.now().minusMonths(1)
                  case "4" =>
                    DateTime.now().minusMonths(3)
                  case "5" =>
                    DateTime.now().minusMonths(12)
                }
                if (debug) println("dateEndSearch " + dateEndSearch)

                // Each frequency builds one bash script that walks forward from the oldest file
                // date in steps, tars the files of each step and deletes them, then archives the
                // rest up to the cut-off and moves all top-level tar.gz files into the archive
                // folder.
                param.frequence match {
                  case "DAY" => {
                    // Day windows: datedeb holds the start of the current window and current_date
                    // its end one day later; both are compared as YYYYMMDD integers against
                    // end_date.
                    var myScript: Seq[String] = Seq();
                    myScript = myScript ++ Seq("datedeb=\"" + oldficdate.replace("\n", "") + "\" ")
                    myScript = myScript ++ Seq("dateend=\"" + dateEndSearch.toString("YYYY-MM-dd") + "\"")

                    myScript = myScript ++ Seq("end_date=$(date -d  " + dateEndSearch.toString("YYYY-MM-dd") + "  +\"%Y%m%d\")")
                    myScript = myScript ++ Seq("current_date=$(date +\"%Y%m%d\" -d \"$datedeb +1 day\" )")
                    myScript = myScript ++ Seq(" ")
                    // A file falls in a window when it was modified after midnight of datedeb and
                    // not after midnight of current_date. The same find expression drives both tar
                    // and rm, so the files removed are the ones just archived.
                    myScript = myScript ++ Seq("while [[ \"$current_date\" -le \"$end_date\" ]]; do")
                    if( param.filter.isDefined) {
                      myScript = myScript ++ Seq("find . -name '" + theFilter + "'   -maxdepth 1 -newermt $datedeb  ! -newermt $current_date -exec tar czvf   " + nameArchive + "_$current_date.tar.gz {} \\+")
                      myScript = myScript ++ Seq("find . -name '" + theFilter + "'  -maxdepth 1 -newermt $datedeb  ! -newermt $current_date -exec /bin/rm -f {} \\;")
                      // datedeb restarts at the oldest remaining file rather than at current_date,
                      // so days without files are skipped instead of producing empty steps.
                      myScript = myScript ++ Seq("datedeb=$(find . -name '"+ theFilter + "'  -maxdepth 1 -type f  -exec stat --format=%y \\{\\} \\+ | sort -r | tail -n1 | cut -d ' ' -f1)")
                    }else {
                      myScript = myScript ++ Seq("find .  -maxdepth 1 -newermt $datedeb  ! -newermt $current_date -exec tar czvf   " + nameArchive + "_$current_date.tar.gz {} \\+")
                      myScript = myScript ++ Seq("find .  -maxdepth 1 -newermt $datedeb  ! -newermt $current_date -exec /bin/rm -f {} \\;")
                      myScript = myScript ++ Seq("datedeb=$(find . -maxdepth 1 -type f  -exec stat --format=%y \\{\\} \\+ | sort -r | tail -n1 | cut -d ' ' -f1)")
                    }
                    // Reformatting to YYYYMMDD gives the date arithmetic on the next line and the
                    // loop test the same compact form as end_date.
                    myScript = myScript ++ Seq("datedeb=$(date -d $datedeb  +\"%Y%m%d\")")
                    myScript = myScript ++ Seq("current_date=$(date +\"%Y%m%d\" -d \"$datedeb +1 day\" )")
                    myScript = myScript ++ Seq("done")
                    if( param.filter.isDefined) {
                      // Files after the last full window, up to the cut-off, go into one archive
                      // named with end_date.
                      myScript = myScript ++ Seq("find . -name '"+ theFilter + "'  -maxdepth 1 -newermt $datedeb  ! -newermt $end_date -exec tar czvf   " + nameArchive + "$end_date.tar.gz {} \\+")
                      myScript = myScript ++ Seq("find . -name '"+ theFilter + "'  -maxdepth 1 -newermt $datedeb  ! -newermt $end_date -exec /bin/rm -f {} \\;")
                    }else {
                      myScript = myScript ++ Seq("find .  -maxdepth 1 -newermt $datedeb  ! -newermt $end_date -exec tar czvf   " + nameArchive + "$end_date.tar.gz {} \\+")
                      myScript = myScript ++ Seq("find .  -maxdepth 1 -newermt $datedeb  ! -newermt $end_date -exec /bin/rm -f {} \\;")
                    }

                    myScript = myScript ++ Seq(" ")
                    // Every top-level tar.gz, including ones that existed before this run, is
                    // moved into the archive folder.
                    myScript = myScript ++ Seq("find . -maxdepth 1 -name '*.tar.gz' -exec mv -t " + nameArchive + "/ {} \\+")
                    runCMDInScript(baseDir + directory.get, myScript, Some(jobExecutionId))
                    if (debug) println("+++++")
                  }
                  // Year windows: each archive takes the first four characters of datedeb as its
                  // year, which holds for both the YYYY-MM-DD and the YYYYMMDD form.
                  case "YEAR" => {
                    var myScript: Seq[String] = Seq();
                    myScript = myScript ++ Seq("datedeb=\"" + oldficdate.replace("\n", "") + "\" ")
                    myScript = myScript ++ Seq("dateend=\"" + dateEndSearch.toString("YYYY-MM-dd") + "\"")

                    myScript = myScript ++ Seq("end_date=$(date -d  " + dateEndSearch.toString("YYYY-MM-dd") + "  +\"%Y%m%d\")")
                    myScript = myScript ++ Seq("current_date=$(date +\"%Y%m%d\"  -d \"$datedeb +1 year\" )")

                    myScript = myScript ++ Seq("year=\"${datedeb:0:4}\"")

                    myScript = myScript ++ Seq(" ")
                    myScript = myScript ++ Seq("while [[ \"$current_date\" -le \"$end_date\" ]]; do")
                    myScript = myScript ++ Seq("year=\"${datedeb:0:4}\"")
                    if( param.filter.isDefined) {
                      myScript = myScript ++ Seq("find . -name '" + theFilter + "' -maxdepth 1 -newermt $datedeb  ! -newermt $current_date -exec tar czvf  " + nameArchive + "_$year.tar.gz {} \\+")
                      myScript = myScript ++ Seq("find . -name '" + theFilter + "'   -maxdepth 1 -newermt $datedeb  ! -newermt $current_date -exec /bin/rm -f {} \\;")
                      myScript = myScript ++ Seq("datedeb=$(find .-name '" + theFilter + "'   -maxdepth 1 -type f  -exec stat --format=%y \\{\\} \\+ | sort -r | tail -n1 | cut -d ' ' -f1)")
                    }else {
                      myScript = myScript ++ Seq("find .  -maxdepth 1 -newermt $datedeb  ! -newermt $current_date -exec tar czvf  " + nameArchive + "_$year.tar.gz {} \\+")
                      myScript = myScript ++ Seq("find .  -maxdepth 1 -newermt $datedeb  ! -newermt $current_date -exec /bin/rm -f {} \\;")
                      myScript = myScript ++ Seq("datedeb=$(find . -maxdepth 1 -type f  -exec stat --format=%y \\{\\} \\+ | sort -r | tail -n1 | cut -d ' ' -f1)")
                    }
                    // datedeb is reset to the previous window end, so the windows are consecutive
                    // one-year spans counted from the oldest file date; a start in mid-year gives
                    // mid-year to mid-year spans, each named after its starting year.
                    myScript = myScript ++ Seq("datedeb=$(date -d $current_date  +\"%Y%m%d\")")
                    myScript = myScript ++ Seq("current_date=$(date +\"%Y%m%d\"  -d \"$datedeb +1 year\" )")
                    myScript = myScript ++ Seq("done")
                    myScript = myScript ++ Seq("year=\"${datedeb:0:4}\"")
                    if( param.filter.isDefined) {
                      myScript = myScript ++ Seq("find . -name '" + theFilter + "' -maxdepth 1 -newermt $datedeb  ! -newermt $end_date -exec tar czvf  " + nameArchive + "_$year.tar.gz {} \\+")
                      myScript = myScript ++ Seq("find . -name '" + theFilter + "'   -maxdepth 1 -newermt $datedeb  ! -newermt $end_date -exec /bin/rm -f {} \\;")
                    }else {
                      myScript = myScript ++ Seq("find .  -maxdepth 1 -newermt $datedeb  ! -newermt $end_date -exec tar czvf  " + nameArchive + "_$year.tar.gz {} \\+")
                      myScript = myScript ++ Seq("find .  -maxdepth 1 -newermt $datedeb  ! -newermt $end_date -exec /bin/rm -f {} \\;")
                    }
                    myScript = myScript ++ Seq("find . -maxdepth 1 -name '*.tar.gz' -exec mv -t " + nameArchive + "/ {} \\+")
                    myScript = myScript ++ Seq(" ")


                    runCMDInScript(baseDir + directory.get, myScript, Some(jobExecutionId))
                    if (debug) println("+++++")
                  }
                  // Month windows run from datedeb to the first day of the following month, so the
                  // first window may be partial; current_date starts equal to datedeb so that the
                  // loop test passes on entry.
                  case "MONTH" => {
                    var myScript: Seq[String] = Seq();
                    myScript = myScript ++ Seq("datedeb=\"" + oldficdate.replace("\n", "") + "\" ")
                    myScript = myScript ++ Seq("dateend=\"" + dateEndSearch.toString("YYYY-MM-dd") + "\"")

                    myScript = myScript ++ Seq("end_date=$(date -d  " + dateEndSearch.toString("YYYY-MM-dd") + "  +\"%Y%m%d\")")

                    myScript = myScript ++ Seq("current_date=$(date -d $datedeb  +\"%Y%m%d\")")

                    myScript = myScript ++ Seq(" ")
                    myScript = myScript ++ Seq("while [[ \"$current_date\" -le \"$end_date\" ]]; do")
                    // year and month are cut from positions 0 to 3 and 5 to 6, which assumes
                    // datedeb in YYYY-MM-DD form; it keeps that form because each pass refreshes
                    // it from stat output.
                    myScript = myScript ++ Seq("year=\"${datedeb:0:4}\"")
                    myScript = myScript ++ Seq("month=\"${datedeb:5:2}\"")

                    // December rolls over to January of the next year; otherwise 10# forces base
                    // ten so 08 and 09 are not read as octal, for example 09 becomes 10, and
                    // printf pads single digits back to two, for example 3 to 03.
                    myScript = myScript ++ Seq("if [[ \"$month\" == \"12\" ]]; then")
                    myScript = myScript ++ Seq("year=\"$((year + 1))\"")
                    myScript = myScript ++ Seq("month=\"01\"")
                    myScript = myScript ++ Seq("else")
                    myScript = myScript ++ Seq("month=$(( 10#$month + 1 )) ")
                    myScript = myScript ++ Seq("    fi")
                    myScript = myScript ++ Seq(" ")

                    myScript = myScript ++ Seq("printf -v newmonth  \"%02d\" $month ")
                    myScript = myScript ++ Seq("current_date=$(date -d \"${year}-${newmonth}-01\" +\"%Y%m%d\" )")
                    // Leaves the loop before archiving when the next month boundary lies past the
                    // cut-off; that partial month is handled by the trailing step.
                    myScript = myScript ++ Seq("[[ \"$current_date\" -le \"$end_date\" ]] || break")
                    if( param.filter.isDefined) {
                      // Archive names take the year and month of the window start from datedeb,
                      // giving name_YYYYMM.
                      myScript = myScript ++ Seq("find . -name '" + theFilter + "' -maxdepth 1 -newermt $datedeb  ! -newermt $current_date -exec tar czvf  " + nameArchive + "_${datedeb:0:4}${datedeb:5:2}.tar.gz {} \\+")
                      myScript = myScript ++ Seq("find . -name '" + theFilter + "' -maxdepth 1 -newermt $datedeb  ! -newermt $current_date  -exec /bin/rm -f {} \\;")
                      myScript = myScript ++ Seq("datedeb=$(find . -name '" + theFilter + "' -maxdepth 1 -type f  -exec stat --format=%y \\{\\} \\+ | sort -r | tail -n1 | cut -d ' ' -f1)")
                    }else {
                      myScript = myScript ++ Seq("find .  -maxdepth 1 -newermt $datedeb  ! -newermt $current_date -exec tar czvf  " + nameArchive + "_${datedeb:0:4}${datedeb:5:2}.tar.gz {} \\+")
                      myScript = myScript ++ Seq("find .  -maxdepth 1 -newermt $datedeb  ! -newermt $current_date  -exec /bin/rm -f {} \\;")
                      myScript = myScript ++ Seq("datedeb=$(find . -maxdepth 1 -type f  -exec stat --format=%y \\{\\} \\+ | sort -r | tail -n1 | cut -d ' ' -f1)")
                    }
                    myScript = myScript ++ Seq("done")
                    // Trailing step: files from datedeb up to the cut-off go into the archive for
                    // datedeb's month.
                    if( param.filter.isDefined) {
                      myScript = myScript ++ Seq("find . -name '" + theFilter + "' -maxdepth 1 -newermt $datedeb  ! -newermt $end_date -exec tar czvf  " + nameArchive + "_${datedeb:0:4}${datedeb:5:2}.tar.gz {} \\+")
                      myScript = myScript ++ Seq("find . -name '" + theFilter + "' -maxdepth 1 -newermt $datedeb  ! -newermt $end_date  -exec /bin/rm -f {} \\;")
                    }else {
                      myScript = myScript ++ Seq("find .  -maxdepth 1 -newermt $datedeb  ! -newermt $end_date -exec tar czvf  " + nameArchive + "_${datedeb:0:4}${datedeb:5:2}.tar.gz {} \\+")
                      myScript = myScript ++ Seq("find .  -maxdepth 1 -newermt $datedeb  ! -newermt $end_date  -exec /bin/rm -f {} \\;")
                    }
                    myScript = myScript ++ Seq("find . -maxdepth 1 -name '*.tar.gz' -exec mv -t " + nameArchive + "/ {} \\+")
                    myScript = myScript ++ Seq(" ")
                    runCMDInScript(baseDir + directory.get, myScript, Some(jobExecutionId))
                    if (debug) println("+++++")
                  }
                  // Any other frequency value skips archiving but still reaches the success log.
                  case _ =>
                }
                // Logged once per processed filter, with the resolved directory, without the
                // upload prefix, as the value.
                JobLogUtil.log(jobExecutionId, JobState.SUCCESS, " ", directory.get)
              }
            }
          })
      })
  }
}
