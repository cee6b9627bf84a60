/*
 * Maps polluted-soil database rows to a case class through an Anorm parser and derives its Play
 * JSON format.
 */
package zenberio.dao.db.soil

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm._
import play.api.libs.json.Format

case class PollutedSoil(id: Long,
                        icpeCode: Option[String] = None,
                        activityCode: Option[String] = None)

object PollutedSoil {
  val parser: RowParser[PollutedSoil] = {
    // Column codeinstallation fills id; a null codeicpe or codeactivite column becomes None.
    get[Long]("codeinstallation") ~
    get[Option[String]]("codeicpe") ~
    get[Option[String]]("codeactivite") map {
      case id ~ codeICPE ~ codeActivite =>
        PollutedSoil(id, codeICPE, codeActivite)
    }
  }

  implicit val format: Format[PollutedSoil] = Jsonx.formatCaseClass[PollutedSoil]
}
