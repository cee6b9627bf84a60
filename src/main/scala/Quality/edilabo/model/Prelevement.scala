/*
 * Models one sampling record as a case class and gives it JSON conversion through its companion
 * object. The companion derives a Reads and a Format for the record with Jsonx. It also builds a
 * reader for a sequence of records from that Reads, so one field layout drives both single-record
 * and list parsing.
 */
package Quality.edilabo.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.{Format, Reads}

case class Prelevement(
                        cdPrelevement: String,
                        referencePrel: Option[String],
                        datePrel: String,
                        heurePrel: Option[String],
                        delaiPrel: Int,
                        dureePel: Option[String],
                        finalitePrel: Option[String],
                        risqueProduit: Option[String],
                        stationPrel: String,
                        localPrel: String,
                        localExactPrel: Option[String],
                        profPrel: Option[String],
                        zoneverticalProspecte: Option[String],
                        cdSupport: Int,
                        lblSupport: Option[String],
                        natureProduit: Option[String],
                        usageProduit: Option[String],
                        normeProduit: Option[String],
                        preleveur: Option[Interlocuteur],
                        payeur: Option[Interlocuteur],
                        mesureEnvironnementale: Option[Seq[MesureEnvironnementale]],
                        echantilllon: Seq[Echantillon],
                        commemoratif: Option[Seq[Commemoratif]]
                      )
object Prelevement {
  /**
   * Jsonx is used here because the standard play-json macro stops at 22 fields and this record has
   * 23. Derivation needs implicit formats in scope for Interlocuteur, MesureEnvironnementale,
   * Echantillon and Commemoratif.
   */
  implicit val read: Reads[Prelevement] = Jsonx.formatCaseClass[Prelevement]
  // built from `read`, which is already initialised at this point
  implicit val reads: Reads[Seq[Prelevement]]         = Reads.seq(read)
  /**
   * Derived separately from read with the same macro, so it uses the same field names (the case
   * class parameter names) for both reading and writing.
   */
  implicit val format: Format[Prelevement] = Jsonx.formatCaseClass[Prelevement]
}
