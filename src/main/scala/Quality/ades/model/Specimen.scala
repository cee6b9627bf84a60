/*
 * Builds a Specimen from an optional ADES XML node, taking the sample id and qualitometer from the
 * caller rather than the XML. Date and hour are parsed with formatters from util.DateUtil, and a
 * missing node yields None.
 */
package Quality.ades.model

import org.joda.time.DateTime

import scala.xml.Node
import scala.util.Try
import scala.language.postfixOps
import util.DateUtil._

/**
 * Specimen from ADES format
 */
case class Specimen(
    id: Double,
    sampleId: Double,
    startDate: Option[DateTime],
    startHour: Option[DateTime],
    reference: String,
    comment: Option[String],
    preservationMethod: Option[String],
    qualitometerId: Double) {

}

/**
 * Specimen companion object
 */
object Specimen {
  def parseAdes(xml: Option[Node], sample: Sample, sampleId: Double): Option[Specimen] = {
    xml match {
      case Some(specimen) => {
        // Any parse exception is caught by Try and becomes None, so a bad date never fails the
        // whole specimen.
        val startDate = Try(dateFormater.parseDateTime(specimen \ "DateConstitutionEchantillonEau" text)).toOption
        val startHour = Try(hourFormater.parseDateTime(specimen \ "HeureConstitutionEchantillonEau" text)).toOption
        val reference = Try(specimen \ "RefEchantillonEauPreleveur" text).toOption getOrElse ("")
        // Only the first matching element is read; an absent element gives None.
        val comment = specimen \ "ComEchantillonEau" headOption match {
          case Some(echantillon) => Some(echantillon.text)
          case _                 => None
        }
        val preservationMethod = specimen \ "MetConsAna" \ "CdMethode" headOption match {
          case Some(preservationMethod) => Some(preservationMethod.text)
          case _                        => None
        }

        // The id is always 0 here; the qualitometer comes from the sample argument.
        Some(new Specimen(0, sampleId, startDate, startHour, reference, comment, preservationMethod, sample.qualitometer))
      }
      case _ => None
    }
  }
}
