package Quality.edilabo.model
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import play.api.libs.json.{Format, Reads}
/*
   Case model of COMMEMORATIF
 */

/**
 *
 * @param cdCommemoratif : Commemoratifs
 * @param lbCommemoratif : Libellé Commemoratifs
 * @param dsCommemoratif : Description relevé Commemoratifs
 * @param valCommoratif  : Valeur Commemoratifs
 */
case class Commemoratif(cdCommemoratif: String
                        , lbCommemoratif: Option[String]
                        , dsCommemoratif: Option[String]
                        , valCommoratif: String)

object Commemoratif {
  /**
   * Must stay declared before reads, which captures it during object initialisation; moved below,
   * Reads.seq would receive null.
   */
  implicit  val read : Reads[Commemoratif] = Jsonx.formatCaseClass[Commemoratif]
  // Built from read: format is declared below and still null at this point
  implicit val reads : Reads[Seq[Commemoratif]] = Reads.seq(read)
  /**
   * Unlike read, this also writes Commemoratif back to JSON.
   */
  implicit val format : Format[Commemoratif] =  Jsonx.formatCaseClass[Commemoratif]// Helper for serializing/deserializing to JSON
}
