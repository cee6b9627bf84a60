/*
 * Validates an XML node against an XSD file found in the XSD subfolder of the directory named by
 * the MODELS_DIRECTORY environment variable, and returns an HTTP-like status code with a message.
 * analyse finds the schema file and builds a new Validator for it. validate attaches a handler
 * that sorts reports into warnings, errors and fatal errors, validates the node's serialized text,
 * then turns the collected lists into a result. When a job execution id is given, steps and
 * outcomes go to the job log through the implicit JobLogUtil.
 */
package util

import java.io.{File, StringReader}
import javax.xml.transform.stream.StreamSource
import javax.xml.validation.{SchemaFactory, Validator}

import constant.JobState
import fr.aquasys.utils.JobLogUtil
import org.xml.sax.{ErrorHandler, SAXParseException}

import scala.xml.Node

object xsd {
  /**
   * Holds the name of the environment variable to read, not a directory path.
   */
  val modelDirectory: String = "MODELS_DIRECTORY"

  /**
   * A missing schema file gives None, so the caller can answer 404, but an unset environment
   * variable throws.
   */
  def analyse(xsd: String, jobExecutionId: Option[Long])(implicit JobLogUtil: JobLogUtil): Option[Validator] = {
    val schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema")

    sys.env.get(modelDirectory) match {
      case Some(directory) =>
        // For example, MODELS_DIRECTORY=/models and xsd edilabo.xsd resolve to
        // /models/XSD/edilabo.xsd on a Unix-like system.
        val file: File = new File(directory + File.separator + "XSD" + File.separator + xsd)
        if(jobExecutionId.isDefined)JobLogUtil.log(jobExecutionId.get, JobState.INFO, "modèle xsd : " + xsd, " ")
        if (file.exists()) {
          val schema = schemaFactory.newSchema(file)
          Some(schema.newValidator())
        } else {
          None
        }
      case None =>
        throw new Exception("Unknown environment variable")
    }
  }

  /**
   * Returns 200 with the warnings joined, 404 for a missing schema file, 409 with the errors
   * followed by the fatal errors, or 500 if validation throws; analyse runs outside the try, so
   * its exceptions reach the caller.
   */
  def validate(xmlFile: Node, xsd: String, jobExecutionId: Option[Long])(implicit JobLogUtil: JobLogUtil): (Int, String) = {

    // Each handler callback prepends to its list, so messages end up in the reverse of the order
    // they were reported.
    var warningExceptions = List[String]()
    var errorExceptions = List[String]()
    var fatalExceptions = List[String]()
    // Always false, so every println guarded by it is skipped.
    val isDebug = false

    analyse(xsd, jobExecutionId) match {
      case None => (404, "Undefined xsd " + xsd)
      case Some(valid) =>
        try {
          if(isDebug)println(s"validataion with :$xsd")

          valid.setErrorHandler(new ErrorHandler {
            override def warning(exception: SAXParseException) {
              if(isDebug)println(s"warning :$exception")
              val myException: String = s"Warning at the line : ${exception.getLineNumber} and column : ${exception.getColumnNumber} ${exception.getMessage}"
              warningExceptions = myException :: warningExceptions
            }

            override def fatalError(exception: SAXParseException) {
              if(isDebug)println(s"fatal :$exception")
              val myException: String = s"Fatal error at the line : ${exception.getLineNumber} and column : ${exception.getColumnNumber} ${exception.getMessage}"
              fatalExceptions = myException :: fatalExceptions
            }

            override def error(exception: SAXParseException) {
              if(isDebug)println(s"error :$exception")
              val myException: String = s"Error at the line : ${exception.getLineNumber} and column : ${exception.getColumnNumber} ${exception.getMessage}"
              errorExceptions = myException :: errorExceptions
            }
          })
          // The node is validated from its toString text, so reported line and column numbers
          // refer to that text, not to any source file.
          valid.validate(new StreamSource(new StringReader(xmlFile.toString)))

          if (warningExceptions.nonEmpty) {
            if(isDebug)println("------------- list warning -------------")
            if(isDebug)warningExceptions.map(e => println(e))
            if(isDebug)println("------------- list warning -------------")
            if(jobExecutionId.isDefined)JobLogUtil.log(jobExecutionId.get, JobState.INFO, "validation xsd with warning " + warningExceptions, " ")
          }

          if (errorExceptions.nonEmpty) {
            if(isDebug)println("------------- list error -------------")
            if(isDebug)errorExceptions.map(e => println(e))
            if(isDebug)println("------------- list error -------------")
            if(jobExecutionId.isDefined)JobLogUtil.log(jobExecutionId.get, JobState.INFO, "validation xsd with error " + errorExceptions, " ")
          }

          // Only errors and fatal errors decide failure, so a document with just warnings still
          // gets 200.
          if (fatalExceptions.isEmpty && errorExceptions.isEmpty) {
            if(isDebug)println("validation xsd ok")
            if(jobExecutionId.isDefined)JobLogUtil.log(jobExecutionId.get, JobState.INFO, "validation xsd ok", " ")
            (200, warningExceptions.mkString("\n"))
          } else {
            if(isDebug)println("validation xsd ko")
            if(isDebug)println("------------- list fatal error -------------")
            if(isDebug)fatalExceptions.map(e => println(e))
            if(isDebug)println("------------- list fatal error -------------")

            // retry against the alternative edilabo schema when the root element is unknown
            if(errorExceptions.exists(_.endsWith("cvc-elt.1.a: Cannot find the declaration of element 'LABO_DEST'."))
              && xsd.equalsIgnoreCase("edilabo.xsd"))
              // Only that undeclared root element error on edilabo.xsd leads here. The retry uses
              // edilabo2.xsd, which fails the name check, so it recurses at most once.
              validate(xmlFile, "edilabo2.xsd", jobExecutionId)
            else
              (409, errorExceptions.mkString("\n") + fatalExceptions.mkString("\n"))
          }

        } catch {
          // Any exception raised during validation or the edilabo retry is logged at ERROR with
          // its message and becomes a 500 with a generic text.
          case ex: Exception =>
              if(isDebug)println(s"******** $ex")
              if(jobExecutionId.isDefined)JobLogUtil.log(jobExecutionId.get, JobState.ERROR, ex.getMessage, " ")
              (500, "Validation error")
        }
    }
  }
}
