/*
 * Filter options decoded from JSON by a Play macro-derived Reads.
 */
package solviVia.domain

import play.api.libs.json.Json

case class SolviviaFilter (
                             updateStation: Option[Boolean] = Some(false),
                             selectStationsMode: Option[String] = Some("DEPT"),
                             departmentCodes: Option[Int] = None,
                             stationCodes: Option[Seq[String]] = None,
                             cityCodes: Option[Seq[String]] = None
                           )
object SolviviaFilter {
  /**
   * The plain Json.reads macro ignores constructor defaults, so an absent field becomes None
   * rather than Some(false) or Some("DEPT").
   */
  implicit val jsonReads = Json.reads[SolviviaFilter]
}
