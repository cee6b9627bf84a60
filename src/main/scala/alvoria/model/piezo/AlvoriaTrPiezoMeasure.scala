/*
 * A measurement timestamp paired with a water level, with a Play JSON format derived from these
 * two fields.
 */
package alvoria.model.piezo

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time._
import play.api.libs.json.Format

case class AlvoriaTrPiezoMeasure(timestamp_mesure: DateTime,
                                niveau_eau_ngf: Double)

object AlvoriaTrPiezoMeasure {
  /**
   * Jsonx derives reads and writes from the fields, so the JSON keys are timestamp_mesure and
   * niveau_eau_ngf.
   */
  implicit val format: Format[AlvoriaTrPiezoMeasure] = Jsonx.formatCaseClass[AlvoriaTrPiezoMeasure]
}
