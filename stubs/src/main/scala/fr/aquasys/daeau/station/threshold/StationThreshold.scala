// Stand-in for the maker's library fr.aquasys (not available): a threshold of a station's measures (seuils_stations).
package fr.aquasys.daeau.station.threshold

import anorm.SqlParser._
import anorm._
import play.api.libs.json.{Format, Json}

/** dataType is the measures' data type (as text), isOverrunThreshold "1" for a threshold that must not be passed. */
case class StationThreshold(name: Option[String] = None, value: Option[Double] = None, dataType: Option[String] = None,
                            isOverrunThreshold: Option[String] = None, status: Option[String] = None,
                            unit: Option[String] = None) {
  def this(label: Option[String], v: Option[Double], dt: Option[String], unit: Option[String]) =
    this(label, v, dt, None, None, unit)
}

object StationThreshold {
  implicit val format: Format[StationThreshold] = Json.format[StationThreshold]

  val parser: RowParser[StationThreshold] = (str("nom").? ~ double("valeur").? ~ str("typedonnee").? ~ str("depassement").? ~
    str("statut").? ~ str("unite").?).map {
    case name ~ value ~ dataType ~ overrun ~ status ~ unit => StationThreshold(name, value, dataType, overrun, status, unit)
  }
}
