/*
 * Extracts the zip archives found in a job directory and later removes what was extracted,
 * reporting each step and each error through the job log under the given execution id. unzipFiles
 * runs unzip on every archive in the directory, and unzip streams the entries that match an
 * optional name filter into the output folder. deleteFileAfterThreatment is meant to run after the
 * extracted files have been processed. It re-reads each archive's entry list to delete the
 * matching files, then can rename the archive. Both entry points use isInsideFolder so that no
 * file is written or deleted outside the target directory.
 */
package util

import java.io._
import java.util.zip.{ZipEntry, ZipInputStream}

import fr.aquasys.utils.JobLogUtil

import scala.util.{Failure, Try}
import org.joda.time.DateTime
import fr.aquasys.daeau.job.model.JobState

object ZipUtil {

  def unzipFiles(directory: String, filter: Option[String] = None)
                (implicit JobLogUtil: JobLogUtil, jobExecutionId: Long): Boolean = {
    if(!new File(directory).exists() ){
      JobLogUtil.log(jobExecutionId, JobState.ERROR, "Directory does not exists. Please correct the job directory path or contact the administrator to create directory : " + directory, "")
      return false
    }
    val testZipFiles = new File(directory).listFiles
    // The match is a lowercase suffix test, so "DATA.ZIP" is selected, and so is any name ending
    // in "zip" without a dot.
    val zipfilesToProcess = testZipFiles.filter(f => f.getName.toLowerCase.endsWith("zip"))
    if (zipfilesToProcess.length > 0) {
      for (f <- zipfilesToProcess) {
        Try {
          unzip(f, new File(directory), filter)
        } match {
          // A failure in one archive is logged under that archive's name, and the loop goes on to
          // the next archive.
          case Failure(error) =>
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during file unzip : " + error.getMessage, "", f.getName)
          case _ =>
        }

      }
    }
    // The result only reports whether the directory exists, so it is true even when some archives
    // failed.
    true
  }

  @throws[FileNotFoundException]
  @throws[IOException]
  def unzip(zipFile: File, outputFolder: File, filter :Option[String]= None)
           (implicit JobLogUtil: JobLogUtil, jobExecutionId: Long): Unit = {
    val buffer = new Array[Byte](1024)
    try {
      val zis = new ZipInputStream(new FileInputStream(zipFile))
      try {
      var ze = zis.getNextEntry
      while ( { ze != null}) {
        // The filter is either "*text*" (case-insensitive contains), "start*end" or an exact entry name
        var goodName: Boolean = false
        if (filter.isDefined){
          // A lone "*" has length 1 and so falls to the next branch, where splitting it gives two
          // empty parts that match every name.
          if (filter.get.startsWith("*") && filter.get.endsWith("*") && filter.get.length > 1){
            val searchValue = filter.get.drop(1).dropRight(1).toUpperCase()
            goodName = ze.getName.toUpperCase.contains(searchValue)
          }
          else if (filter.get.contains("*")){
            // The -1 limit keeps trailing empty parts, so "abc*" gives ["abc", ""] and means
            // starts with "abc". For "a*b*c" only "a" and "b" are used, as prefix and suffix.
            val splitted = filter.get.split("""\*""", -1).toSeq
            val starts = if (splitted.nonEmpty) splitted.head else filter.get
            val ends = if (splitted.length > 1) splitted(1) else ""
            goodName = if(splitted.length == 1) ze.getName == filter.get else ze.getName.startsWith(starts) && ze.getName.endsWith(ends)
          }
          else{
            goodName = ze.getName == filter.get
          }
        }
        else {
          goodName = true
        }

        if (goodName) {
          val fileName = ze.getName
          val newFile = new File(outputFolder + File.separator + fileName)
          // The check uses canonical paths, so an entry name such as "../x.txt" resolves above the
          // output folder and is logged instead of written.
          if (!isInsideFolder(outputFolder, newFile)) {
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Zip entry outside of the output folder : " + ze.getName, "", zipFile.getName)
          } else {
            JobLogUtil.log(jobExecutionId, JobState.INFO, "file unzip : " + ze.getName, "")
            // Entries may contain subdirectories, so the parent folders are created before the
            // output stream is opened.
            new File(newFile.getParent).mkdirs
            val fos = new FileOutputStream(newFile)
            try {
            var len = zis.read(buffer)
            // read returns -1 at the end of the current entry, which ends the copy for that entry.
            while ( {len > 0}) {
              fos.write(buffer, 0, len)

              len = zis.read(buffer)
            }
            } finally fos.close()
          }
        }
        ze = zis.getNextEntry
      }
      zis.closeEntry()
      } finally zis.close()
    } catch {
      // IO errors are logged here and not rethrown, so the Try in unzipFiles only sees other
      // exceptions.
      case e: IOException =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "exception caught: " + e.getMessage, "")
    }
  }

  private def isInsideFolder(folder: File, file: File): Boolean = {
    val folderPath = folder.getCanonicalPath
    // The trailing separator stops a sibling such as "/data/out2" from passing as inside
    // "/data/out".
    val prefix = if (folderPath.endsWith(File.separator)) folderPath else folderPath + File.separator
    val filePath = file.getCanonicalPath
    filePath == folderPath || filePath.startsWith(prefix)
  }

  @throws[FileNotFoundException]
  @throws[IOException]
  def deleteFileAfterThreatment(directory: String, rename: Boolean)
                               (implicit JobLogUtil: JobLogUtil, jobExecutionId: Long): Boolean = {
    if(!new File(directory).exists() ){
      JobLogUtil.log(jobExecutionId, JobState.ERROR, "Directory does not exists. Please correct the job directory path or contact the administrator to create directory : " + directory, "")
      return false
    }
    val testZipFiles = new File(directory).listFiles()
    val zipfilesToProcess = testZipFiles.filter(zipfile => zipfile.getName.toLowerCase.endsWith("zip"))

    if (zipfilesToProcess.length > 0) {
      for (zipfile <- zipfilesToProcess) {
        val zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipfile.getCanonicalFile)))
        // Deletes the extracted files; the loop ends when the last entry is null and the Try catches the failure
        Try {
          var ze: ZipEntry = null
          while (zis != null) {
            ze = zis.getNextEntry()
            // Each entry name is resolved against the directory, the same way unzip built the
            // output path, so the deleted path matches the extracted file.
            val f = new File(new File(directory).getCanonicalPath, ze.getName)
            JobLogUtil.log(jobExecutionId, JobState.INFO, "suppression de " + new File(directory).getCanonicalPath + "/" + ze.getName, "")
            try {
              // Only files inside the directory are deleted, which mirrors the check used during
              // extraction.
              if (f != null && isInsideFolder(new File(directory), f)) {
                if (f.exists()) {
                  val delete = f.delete()
                }
              }
            }
            catch {
              case e: Exception =>
              JobLogUtil.log(jobExecutionId, JobState.ERROR, "exception caught: " + e.getMessage, "")
            }
          }

        }
        zis.close()

        try {
          if (rename) {
            JobLogUtil.log(jobExecutionId, JobState.INFO, "rename " + zipfile.getAbsolutePath, "")
            if (zipfile != null) {
              if (zipfile.exists()) {
                // "data.zip" becomes "data.zip.<current millis>.DONE". That name no longer ends in
                // "zip", so later runs of either method skip the archive.
                val test: Boolean = zipfile.renameTo(new File(zipfile.getAbsolutePath + "." + new DateTime().getMillis.toString + ".DONE"))
              }
            }
          }
        }
        catch {
          case e: IOException =>JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during file rename : " + e.getMessage, "", zipfile.getName)
          case e: NullPointerException =>JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during file rename : " + e, "", zipfile.getName)
          case e: Exception =>JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during file rename : " + e.getMessage, "", zipfile.getName)

        }
      }
    }

    // As in unzipFiles, true only means that the directory existed.
    true
  }
}
