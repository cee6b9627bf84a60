/*
 * Holds one timestamped measure with its level, status and qualification, plus optional producer
 * and continuity fields, and the JSON format that converts it.
 */
package alvoria.model.piezo

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

case class AlvoriaPiezoMeasure(
  timestamp_mesure : DateTime,
  niveau_nappe_eau : Double,
  mode_obtention : Option[String],
  statut : String,
  qualification : String,
  code_continuite : Option[String],
  code_producteur : Option[String],
  nom_producteur : Option[String]
)

object AlvoriaPiezoMeasure {
  /**
   * JSON keys are the snake_case field names, so renaming a field changes the JSON it reads and
   * writes.
   */
  implicit val format: Format[AlvoriaPiezoMeasure] = Jsonx.formatCaseClass[AlvoriaPiezoMeasure]
}
