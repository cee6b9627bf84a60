/*
 * A timestamp paired with three Double values, with a Play JSON format so the record can be read
 * from and written to JSON.
 */
package ixtedor.domain.vigicruesPred

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import org.joda.time.DateTime
import play.api.libs.json.Format
import fr.aquasys.utils.DateTimeFormatUtil._

case class VigicruePredMeasure(
                        DtPrev : DateTime,
                        ResMinPrev : Double,
                        ResMoyPrev : Double,
                        ResMaxPrev : Double
)

object VigicruePredMeasure {
  /**
   * Jsonx derives reads and writes from the field names, so JSON keys are exactly DtPrev,
   * ResMinPrev, ResMoyPrev and ResMaxPrev, and a DateTime format must be in implicit scope.
   */
  implicit val format: Format[VigicruePredMeasure] = Jsonx.formatCaseClass[VigicruePredMeasure]
}
