/*
 * Turns an ADES XML contributor node into a name plus an optional SIRET or SANDRE code, and
 * derives play-json formats for the resulting case class.
 */
package ades.model

import scala.xml.Node

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Writes
import play.api.libs.json.Format

case class ContributorXmlInput(name: String, siret: Option[String] = None, sandre: Option[String] = None)
object ContributorXmlInput {
    implicit val readContributorXmlInput: Format[ContributorXmlInput] = Jsonx.formatCaseClass
    implicit val writeContributorXmlInput: Writes[ContributorXmlInput] = Jsonx.formatCaseClass

    def parseAdes(xml: Node): ContributorXmlInput = {
        val cdIntervenant = xml \ "CdIntervenant"
        // The scheme agency decides whether the code is a SIRET or a SANDRE identifier
        val siretSandre = (cdIntervenant \ "@schemeAgencyID").text match {
            // Any other agency value, or a missing attribute, falls through the match and throws a
            // MatchError.
            case "SANDRE" => (None, Some(cdIntervenant.text))
            case "SIRET" => (Some(cdIntervenant.text), None)
        }
        // A missing NomIntervenant element gives an empty name rather than an error.
        ContributorXmlInput((xml \ "NomIntervenant").text, siretSandre._1, siretSandre._2)
    }
}
