/*
 * Converts one SolviVia XML borehole record into a flat case class of mostly optional fields,
 * tagged with the job execution that imported it. parseSolviVia reads each child element's text
 * through XMLUtil helpers that return Options, merges four descriptive elements into one comment
 * block, and resolves the nature against a supplied Sandre code list. A JSON reader for a
 * department number sits in the companion object beside the XML parsing.
 */
package solviVia.model

import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import org.joda.time.DateTime
import play.api.libs.json.{JsPath, Reads}
import util.{SolviViaUtil, XMLUtil}

import scala.xml.NodeSeq

/**
 * Only code is mandatory; x and y are coordinates in the system named by projection, and
 * jobExecutionId links the record to its import run.
 */
case class SolviViaBorehole(code: String,
                        designation: Option[String],
                        newBSS : Option[String],
                        name : Option[String],
                        x : Option[Double],
                        y : Option[Double],
                        projection : Option[Double],
                        ignMap: Option[String],
                        townCode: Option[String],
                        nature: Option[Int],
                        depth: Option[Double],
                        internalCasingDiameter: Option[Double],
                        creationDate: Option[DateTime],
                        altitude : Option[Double],
                        staticEventDepth : Option[Double],
                        staticEventDate : Option[DateTime],
                        updateDate : Option[DateTime],
                        comments : Option[String],
                        dataOrigin: Option[String],
                        jobExecutionId: Option[Int])

object SolviViaBorehole {
  /**
   * Reads the integer under the "department" key of a JSON object; a missing key or a non-integer
   * value gives a JsError.
   */
  val departmentRead: Reads[Int] = (JsPath \ "department").read[Int]

  /**
   * Builds one borehole from an SolviVia XML record; the projection, nature, comments and data
   * origin are always Some.
   */
  def parseSolviVia(xml : NodeSeq, jobExecutionId : Int, sandreCodes: Seq[SandreCode]) : SolviViaBorehole = {
    // Each present element gets a French label prefix, so a documents value of "3" becomes
    // "Documents: 3".
    val documents = XMLUtil.getStringOption((xml \ "documents").text).map("Documents: " + _)
    val nbMeasures = XMLUtil.getStringOption((xml \ "nb_mesures_piezo").text).map("Mesures Piézo: " + _)
    val nbAnalysis = XMLUtil.getStringOption((xml \ "nb_analyses_eau").text).map("Analyses: " + _)
    val topoMap = XMLUtil.getStringOption((xml \ "carte_topo").text).map("Carte topo: " + _)
    // Absent entries are dropped and the rest joined by newlines in this fixed order; with all
    // four absent, comments is an empty string.
    val comments = List(documents, nbMeasures, nbAnalysis, topoMap)
      .filter(_.isDefined)
      .map(_.get)
      .mkString("\n")

    // Organism and author only feed the data origin text.
    val author = XMLUtil.getStringOption((xml \ "auteur_dossier").text)
    val organism = XMLUtil.getStringOption((xml \ "organisme").text)

    // Nature is matched case-insensitively against the Sandre code names, with a default borehole nature
    val elemNature : String = XMLUtil.getStringOption((xml \ "nature").text).map(_.toLowerCase()).getOrElse("")
    // find keeps the first code whose name matches ignoring case; an absent nature element is
    // compared as an empty string and so normally falls to the default.
    val nature : Int = sandreCodes.find(_.name.toLowerCase == elemNature) match {
      case Some(codeSandre) => codeSandre.code
      case None => SolviViaUtil.BOREHOLE_NATURE
    }

    // The code takes the raw text, unlike the other fields, so it is never None. Longitude goes to
    // x and latitude to y under the fixed WGS84 projection. With no organism or author, the origin
    // reads "SolviVia (, )".
    SolviViaBorehole(
      (xml \ "indice").text,
      XMLUtil.getStringOption((xml \ "designation").text),
      XMLUtil.getStringOption((xml \ "bss_id").text),
      XMLUtil.getStringOption((xml \ "lieu_dit").text),
      XMLUtil.getDoubleOption((xml \ "longitude").text),
      XMLUtil.getDoubleOption((xml \ "latitude").text),
      Some(SolviViaUtil.WGS84_PROJECTION),
      XMLUtil.getStringOption((xml \ "numcart").text),
      XMLUtil.getStringOption((xml \ "insee_commune").text),
      Some(nature),
      XMLUtil.getDoubleOption((xml \ "prof_atteinte").text),
      XMLUtil.getDoubleOption((xml \ "diametre_tubage").text),
      XMLUtil.getDateOption((xml \ "date_realisation").text),
      XMLUtil.getDoubleOption((xml \ "zsol").text),
      XMLUtil.getDoubleOption((xml \ "prof_eau_sol").text),
      XMLUtil.getDateOption((xml \ "date_eau_sol").text),
      XMLUtil.getDateOption((xml \ "date_dossier").text),
      Some(comments),
      Some("SolviVia (" + organism.getOrElse("") + ", " + author.getOrElse("") + ")"),
      Some(jobExecutionId)
    )
  }

}
