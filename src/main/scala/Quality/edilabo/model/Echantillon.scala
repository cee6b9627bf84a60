/*
 * Models one laboratory sample as a case class, with Play JSON readers and a format derived by the
 * Jsonx macro, including a reader for a sequence of samples.
 */
package Quality.edilabo.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.{Format, Reads}

case class Echantillon(
                        refEchantillonCommanditaire: Option[String],
                        cdGroupeParametres: Option[Seq[String]],
                        laboratoire: Interlocuteur,
                        analyse: Option[Seq[Analyse]],
                        commemoratif: Option[Seq[Commemoratif]]
                      )

object Echantillon{
  /**
   * Only the laboratory field is required; the four Option fields may be absent from the JSON.
   */
  implicit val read: Reads[Echantillon] = Jsonx.formatCaseClass[Echantillon]
  // built from `read`, which is already initialized at this point
  implicit val reads: Reads[Seq[Echantillon]] = Reads.seq(read)
  /**
   * A second derivation of the same case class that also writes JSON.
   */
  implicit val format: Format[Echantillon] = Jsonx.formatCaseClass[Echantillon]
}
