/*
 * Maps a record of optional contact and address strings to and from JSON, with a companion that
 * gives play-json readers for one record or a sequence, plus a two-way format.
 */
package Quality.edilabo.model

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import play.api.libs.json._

/**
 * Each field is an Option of String, so an absent value is held as None.
 */
case class Interlocuteur(
                        siret: Option[String],
                        sandre: Option[String],
                        momIntervenant: Option[String],
                        nomService: Option[String],
                        nomContact: Option[String],
                        mnIntervenant: Option[String],
                        rueIntervenant: Option[String],
                        villeIntervenant: Option[String],
                        depIntervenant: Option[String],
                        cPIntervenant: Option[String]
                        )

object Interlocuteur {

  /**
   * Must stay above reads, since object vals are set up in declaration order.
   */
  implicit val read: Reads[Interlocuteur] = Jsonx.formatCaseClass[Interlocuteur]
  // `format` is declared below and is still null here, so the element reader is passed explicitly
  implicit val reads: Reads[Seq[Interlocuteur]] = Reads.seq[Interlocuteur](read)
  /**
   * Of the three implicits, only this one can also write JSON.
   */
  implicit val format: Format[Interlocuteur] = Jsonx.formatCaseClass[Interlocuteur]

}
