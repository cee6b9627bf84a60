package Quality.edilabo.model

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import play.api.libs.json.{Format, Reads}

  // Field names serve as JSON keys, so renaming one changes the JSON read and written.
  case class GroupeParametres(CdGroupeParametres:String,LbGroupeParametres:String,Payeur:Option[Interlocuteur],Analyse:Seq[Analyse])
  object GroupeParametres {
    implicit val read: Reads[GroupeParametres] = Jsonx.formatCaseClass[GroupeParametres]
    // built on read, which is already initialized at this point (format is not yet)
    implicit val reads: Reads[Seq[GroupeParametres]] = Reads.seq(read)
    implicit val format: Format[GroupeParametres] = Jsonx.formatCaseClass[GroupeParametres]
  }
