/*
 * Builds contributor records from XML contributor elements and converts them to and from JSON.
 * parseAdes reads the name and one code element, and the code's scheme attribute decides which
 * identifier field receives it. All other fields keep their None defaults.
 */
package ades.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Format, Writes}

import scala.xml._

case class Contributor(
    id: Int
    , name: String
    , siret: Option[String] = None
    , sandre: Option[String] = None
    , creationDate: Option[DateTime] = None
    , status: Option[String] = None
    , updateDate: Option[DateTime] = None
    , auteur: Option[String] = None
    , mnemonique: Option[String] = None
    , postalBox: Option[String] = None
    , addressComplement: Option[String] = None
    , road: Option[String] = None
    , statePlace: Option[String] = None
    , city: Option[String] = None
    , department: Option[String] = None
    , comments: Option[String] = None
    , domain: Option[Int] = None
    , email: Option[String] = None
    , phoneTel: Option[String] = None
    , fax: Option[String] = None
    , mobile: Option[String] = None
    , cityCode: Option[String] = None
    , cedexCode: Option[Double] = None
    , otherReference: Option[String] = None
    , jobExecutionId: Option[Long] = None
)

object Contributor {
  /**
   * Both implicits come from the same macro-derived case-class format, so reading and writing use
   * the same field names.
   */
  implicit val readContributor: Format[Contributor] = Jsonx.formatCaseClass[Contributor]
  implicit val writeContributor: Writes[Contributor] = Jsonx.formatCaseClass[Contributor]

  def parseAdes(xml: Node): Contributor = {
    val cdIntervenant = xml \ "CdIntervenant"
    // For example, a code element with scheme SIRET and text 123 gives (Some("123"), None). Any
    // other scheme value throws a MatchError.
    val siretSandre = (cdIntervenant \ "@schemeAgencyID").text match {
      case "SIRET"  => (Some(cdIntervenant.text), None)
      case "SANDRE" => (None, Some(cdIntervenant.text))
    }
    // The id is always 0 here, whatever the XML holds.
    Contributor(
      id = 0,
      name = (xml \ "NomIntervenant").text,
      siret = siretSandre._1,
      sandre = siretSandre._2
    )
  }
}
