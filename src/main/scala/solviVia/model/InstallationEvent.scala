/*
 * Models an event recorded on an installation and converts it between database rows and JSON. The
 * anorm parser fills the case class from the named columns of a result row. The JSON format writes
 * and reads it using the case class field names. The three Reads values decode request bodies: a
 * bare code, an event paired with a user, or an installation and event id pair.
 */
package solviVia.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm._
import anorm.SqlParser._
import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
 * The three audit and type fields default to None, so an event can be built without them.
 */
case class InstallationEvent(code: Int,
                             number: Int,
                             eventDate: Option[DateTime],
                             ns: Option[Double],
                             comment: Option[String],
                             eventHour: Option[DateTime],
                             contactCode: Option[Int],
                             campaignsCode: Option[Int],
                             diagnostic: Option[Boolean],
                             diagnosticDeadline: Option[DateTime],
                             updateLogin: Option[String] = None,
                             updateDate: Option[DateTime] = None,
                             eventType: Option[String] = None)

object InstallationEvent {
  /**
   * JSON keys match the field names, such as "eventDate". DateTime fields rely on the imported
   * implicit date formats being in scope.
   */
  implicit val installationEventWrites: Format[InstallationEvent] = Jsonx.formatCaseClass[InstallationEvent]

  val parser : RowParser[InstallationEvent] = {
    // Optional columns give None for SQL NULL. A NULL in codeinstallation or numero makes the row
    // fail to parse.
    get[Int]("codeinstallation") ~
      get[Int]("numero") ~
      get[Option[DateTime]]("dateevenement") ~
      get[Option[Double]]("ns") ~
      get[Option[String]]("commentaires") ~
      get[Option[DateTime]]("heureevenement") ~
      get[Option[Int]]("codecontact") ~
      get[Option[Int]]("codecampagne") ~
      get[Option[Boolean]]("diagnostique") ~
      get[Option[DateTime]]("dateecheance") ~
      get[Option[String]]("loginmaj") ~
      get[Option[DateTime]]("datemaj") ~
      get[Option[String]]("type") map {
      // The pattern must follow the same order as the chained getters above, or values land in the
      // wrong fields.
      case code~number~eventDate~ns~comment~eventHour~contactCode~campaignsCode~diagnostic~
        diagnosticDeadline~updateLogin~updateDate~eventType =>
        InstallationEvent(code, number, eventDate, ns, comment, eventHour, contactCode, campaignsCode, diagnostic,
          diagnosticDeadline, updateLogin, updateDate, eventType)
    }
  }

  val idRead: Reads[Int] = (__ \ "code").read[Int]
  /**
   * Expects a body like {"event": {...}, "user": "..."}. If either key is missing, the read fails.
   */
  val installationEventUpdateReads: Reads[(InstallationEvent, String)] = (
    (__ \ "event").read[InstallationEvent] and
      (__ \ "user").read[String]
    ).tupled
  /**
   * The result tuple is ordered (installationId, eventId).
   */
  val installationEventReads: Reads[(Int, Int)] = (
    (__ \ "installationId").read[Int] and
      (__ \ "eventId").read[Int]
    ).tupled

}
