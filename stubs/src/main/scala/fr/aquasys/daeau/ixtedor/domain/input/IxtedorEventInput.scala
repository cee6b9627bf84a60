// Stand-in for the maker's library fr.aquasys (not available): an event of a hydrometric station as the back office
// gives it (the station's code, the event's date and text).
package fr.aquasys.daeau.ixtedor.domain.input

import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}
import org.joda.time.DateTime
import play.api.libs.json.{Json, Reads}

case class IxtedorEventInput(stationCode: String, date: DateTime, comment: Option[String] = None,
                             endDate: Option[DateTime] = None)

object IxtedorEventInput {
  implicit val reads: Reads[IxtedorEventInput] = Json.reads[IxtedorEventInput]
}
