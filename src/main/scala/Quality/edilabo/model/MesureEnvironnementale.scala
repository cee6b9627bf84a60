/*
 * Maps a JSON record of one environmental measurement, with parameter, method and reference-unit
 * codes and labels, to a case class. Play JSON readers and a format are derived for it with Jsonx
 * macros. Only CdParametre and CdUniteReference are non-optional.
 */
package Quality.edilabo.model

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import play.api.libs.json.{Format, Reads}

//{"CdParametre":"1449","NomParametre":"Anthracène","CdMethode":"M342","NomMethode":"XLD/CPG/SM ","CdUniteReference":"µg/kgMs","LbUniteReference":"microgramme par kilogramme de matière sèche","SymUniteReference":"µg/kg Ms"}

case class MesureEnvironnementale(
                                   CdParametre: String,
                                   NomParametre: Option[String],
                                   CdMethode: Option[String],
                                   NomMethode: Option[String],
                                   CdUniteReference: String,
                                   LbUniteReference: Option[String],
                                   SymUniteReference: Option[String]
                                 )

/**
 * The companion holds the implicit JSON codecs, so they are found wherever the case class is in
 * scope.
 */
object MesureEnvironnementale {
  /**
   * Declared before reads because that val uses it as the reader for each element.
   */
  implicit val read: Reads[MesureEnvironnementale] = Jsonx.formatCaseClass[MesureEnvironnementale]
  // format is not yet initialized here, so the element reader is passed explicitly
  implicit val reads: Reads[Seq[MesureEnvironnementale]] = Reads.seq(read)
  /**
   * Adds writing as well as reading, generated again by the same macro.
   */
  implicit val format: Format[MesureEnvironnementale] = Jsonx.formatCaseClass[MesureEnvironnementale]
}
