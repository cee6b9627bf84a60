/*
 * Holds one sampling location record with JSON conversion derived by Jsonx from its fields, so
 * JSON keys match the field names.
 */
package Quality.edilabo.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.{Format, Reads}

object LocalPrelevement {
  /**
   * The Reads and the Format come from the same case class derivation, so either one parses the
   * same way.
   */
  implicit val read: Reads[LocalPrelevement] = Jsonx.formatCaseClass[LocalPrelevement]
  implicit val format: Format[LocalPrelevement] = Jsonx.formatCaseClass[LocalPrelevement]
  /**
   * Decodes a JSON array element by element and fails as a whole if any element fails.
   */
  implicit val reads: Reads[Seq[LocalPrelevement]] = Reads.seq(format)

}
/**
 * Only the first three fields are required; the rest default to None.
 */
case class LocalPrelevement(
                             CdLocalPrelevement: String,
                             schemeAgencyID: Int,
                             LbLocalPrelevement: String,

                             TypeLocalPrelevement: Option[String] = None,
                             CoordXLocalPrelevement: Option[String] = None,
                             CoordYLocalPrelevement: Option[String] = None,
                             ProjLocalPrelevement: Option[String] = None,
                             AltMinLocalPrelevement: Option[String] = None,
                             AltMaxLocalPrelevement: Option[String] = None,
                             ProjAltiLocalPrelevement: Option[String] = None,
                             CdCommune: Option[String] = None,
                             LbCommune: Option[String] = None
                           )
