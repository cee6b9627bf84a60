/*
 * Models one laboratory analysis record and derives play-json readers and a writer for it.
 */
package Quality.edilabo.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.{Format, Reads}

/**
 * Codes and InsituAna are required; a JSON object lacking any of them fails to read.
 */
case class Analyse(InsituAna: Int,
                   CommentairesAna: Option[String],
                   CdParametre: String,
                   NomParametre: Option[String],
                   CdFractionAnalysee: String,
                   LbFractionAnalysee: Option[String],
                   CdMethode: Option[String],
                   NomMethode: Option[String],
                   CdUniteReference: String,
                   LbUniteReference: Option[String],
                   SymUniteReference: Option[String]
                  )

object Analyse {
  implicit val read: Reads[Analyse] = Jsonx.formatCaseClass[Analyse]
  // built from `read`, which is already initialized at this point
  implicit val reads: Reads[Seq[Analyse]] = Reads.seq(read)
  /**
   * Same derivation as read, exposed as a Format so records can also be written back to JSON.
   */
  implicit val format: Format[Analyse] = Jsonx.formatCaseClass[Analyse]
}
