package xsd

import java.io.File
import javax.inject.{Inject, Singleton}

import fr.aquasys.utils.JobLogUtil
import play.api.libs.json.{JsError, JsValue, Json}
import play.api.libs.ws.WSClient
import util.xsd
import scala.util.{Failure, Try}
import scala.xml.XML

@Singleton
class xsdController @Inject()(implicit ws: WSClient, JobLogUtil: JobLogUtil) {

  /**
    * validation of the correctness of an xml file
    *
    * @param message JSON containing the specific information for validation
    * @return JSON result as a string
    */
  def executeJobValidationFichier(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate[xsdParam].fold(
      // Erreur lors du Json transmit
      error => {
        Json.obj(
          "error" -> 400,
          "message" -> ("Error validate Json to execute integration :\n" + JsError.toJson(error).toString())
        ).toString
      },
      param => {
        val baseDir = sys.env.getOrElse("UPLOAD_DIRECTORY", "")

        // Joined by plain concatenation, so the directory needs its own leading separator;
        // otherwise the result falls outside the base and the request ends in 404.
        val dir = baseDir + param.directory

        val filesToProcess =
          if (isInsideBase(baseDir, dir)) getFilesToProcess(dir, param.name)
          else Nil

        // si il y a des fichiers, traitement sur un fichier et retourne 200 pour le run ou le message d'erreur
        val str =
          if (filesToProcess.length > 0) {
            // Only the first case-insensitive match is validated; further matches are ignored.
            val f = filesToProcess.head
            val t = Try {
              val xmlResult = XML.loadFile(f)
              xsd.validate(xmlResult, param.format, None) match {
                // Only a code of 200 from xsd.validate counts as valid.
                case (resultNb, resultString) if resultNb == 200 => Json.obj("success" -> 200).toString
                case (resultNb, resultString) => Json.obj("error" -> 400,
                  "message" -> resultString).toString
              }
            }
            // Failure covers any exception from loading, parsing or validating the file.
            t match {
              case Failure(_) => Json.obj("error" -> 400,
                "message" -> ("Can't read file data, possible corrupted file : " + f.getName)).toString
              case _ => t.get
            }
          }
          // sinon 404 et file not found
          else Json.obj("error" -> 404, "message" -> "File not Found").toString()

        str
      }
    )
  }

  /**
    * Recherche les fichiers portant le nom donne (sans tenir compte de la casse) dans le dossier en parametre
    *
    * @return Tableau de fichier
    */
  def getFilesToProcess(dir: String, name: String): Seq[File] = {
    if (!new File(dir).isDirectory) {
      Nil
    } else {
      val testFiles = new File(dir)
        .listFiles()
      testFiles.filter(_.getName.equalsIgnoreCase(name))
    }
  }

  private def isInsideBase(baseDir: String, dir: String): Boolean = {
    val base = new File(baseDir).getAbsoluteFile.getCanonicalFile.toPath
    val target = new File(dir).getAbsoluteFile.getCanonicalFile.toPath
    // Path.startsWith compares whole name elements, so a base of /up does not contain /upload, and
    // canonical paths resolve ".." and symlinks before comparing.
    target.startsWith(base)
  }
}
