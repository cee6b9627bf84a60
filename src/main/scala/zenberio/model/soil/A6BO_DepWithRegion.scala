package zenberio.model.soil

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * The department of a polluted soil's commune, with its region.
 */
case class A6BO_DepWithRegion(code: String, nom: String, coderegion: Option[String] = None, nomregion: Option[String] = None)

object A6BO_DepWithRegion {
  implicit val read: Format[A6BO_DepWithRegion] = Jsonx.formatCaseClass[A6BO_DepWithRegion]
}
