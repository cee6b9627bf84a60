/*
 * Converts a surface-water station record, read from JSON, into a Qualitometer. The companion
 * derives a JSON Format from the case-class fields and uses it inside a Reads that takes the
 * record from the first GeoJSON feature's properties. toQualitometer then parses the string
 * fields: the date, coordinates, projection and altitude.
 */
package Quality.surfaceQualitometer.domain.callSandre

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.quality.model.Qualitometer
import org.joda.time.format.DateTimeFormat
import play.api.libs.json.{Format, JsPath, Reads}

/**
 * Every field is kept as the raw string from JSON, and only the station code is required.
 */
case class SurfaceQualitometerSandre(// Identification du point de mesure ou d'observation - Identifier of point data or observation
                                     CdStationMesureEauxSurface: String, // Champ obligatoire - Mandatory field
                                     LbStationMesureEauxSurface: Option[String],
                                     DateCreationStationMesureEauxSurface: Option[String],
                                     FinaliteStationMesureEauxSurface: Option[String],
                                     LocPreciseStationMesureEauxSurface: Option[String],
                                     AltitudePointCaracteritisque: Option[String],
                                     CdCommune: Option[String],
                                     CoordXStationMesureEauxSurface: Option[String],
                                     CoordYStationMesureEauxSurface: Option[String],
                                     ProjStationMesureEauxSurface: Option[String]
) {
    def toQualitometer(id: Double, jobExecutionId: Long): Qualitometer = {
      // parseDateTime turns "2010-03-15" into midnight of that day in the default time zone, and
      // throws IllegalArgumentException on any other layout.
      val dtf = DateTimeFormat.forPattern("YYYY-MM-dd")
      // The arguments are positional until stationType, so they must follow the Qualitometer
      // constructor order.
      Qualitometer(
        id,
        CdStationMesureEauxSurface,
        LbStationMesureEauxSurface,
        None,
        DateCreationStationMesureEauxSurface.map(d => dtf.parseDateTime(d)),
        None,
        CoordXStationMesureEauxSurface.map(coord => coord.toDouble),
        CoordYStationMesureEauxSurface.map(coord => coord.toDouble),
        ProjStationMesureEauxSurface.map(p => p.toDouble),
        AltitudePointCaracteritisque.map(a => a.toDouble),
        None,
        CdCommune,
        None,
        None,
        None,
        None,
        FinaliteStationMesureEauxSurface,
        Some(1d),
        None,
        LocPreciseStationMesureEauxSurface,
        None,
        None,
        stationType = Some("1"),
        status = None,
        jobExecutionId = Some(jobExecutionId.toInt)
      )
    }
}

object SurfaceQualitometerSandre {
  /**
   * Because the Format is derived from the field names, the JSON keys must match them exactly, for
   * example "CdStationMesureEauxSurface".
   */
  implicit val format: Format[SurfaceQualitometerSandre] = Jsonx.formatCaseClass[SurfaceQualitometerSandre]
  // The station is read from the properties of the first GeoJSON feature
  val readsWS: Reads[SurfaceQualitometerSandre] = ((JsPath \ "features")(0) \ "properties").read[SurfaceQualitometerSandre]
}
