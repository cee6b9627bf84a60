/*
 * Holds an installation event with a JSON format, readers that pull either the top-level code or a
 * nested event out of a body, and a builder that makes an event from a borehole's static
 * measurement.
 */
package solviVia.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{ Format, JsPath, Reads }

/**
 * Only code, eventDate and ns must be given; every other field defaults to None.
 */
case class InstallationEventInput(code: Int,
                                  eventDate: Option[DateTime],
                                  ns: Option[Double],
                                  eventType: Option[String] = None,
                                  comment: Option[String] = None,
                                  eventHour: Option[DateTime] = None,
                                  contactCode: Option[Int] = None,
                                  campaignsCode: Option[Int] = None,
                                  diagnostic: Option[Boolean] = None,
                                  diagnosticDeadline: Option[DateTime] = None,
                                  updateLogin: Option[String] = None,
                                  updateDate: Option[DateTime] = None)

object InstallationEventInput {

  /**
   * Derives both reading and writing, so the nested event reader below uses it implicitly.
   */
  implicit val installationEventWrites: Format[InstallationEventInput] = Jsonx.formatCaseClass[InstallationEventInput]

  val idRead: Reads[Int] = (JsPath \ "code").read[Int]
  /**
   * Expects the event wrapped in an event key, e.g. {"event": {"code": 3}}.
   */
  val installationEventCreateReads: Reads[InstallationEventInput] = (JsPath \ "event").read[InstallationEventInput]

  /**
   * Maps the borehole's static date to eventDate and its depth to ns, sets eventType to "P" and
   * leaves the other fields None.
   */
  def toInstallationEvent(solviViaBorehole: SolviViaBorehole, id: Int): InstallationEventInput =
    InstallationEventInput(
      id,
      solviViaBorehole.staticEventDate,
      solviViaBorehole.staticEventDepth,
      Some("P")
    )
}
