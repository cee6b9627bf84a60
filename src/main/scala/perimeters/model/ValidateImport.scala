package perimeters.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * Six integer counts, each field paired as new versus updated for parcels, owner groups and
 * owners.
 */
case class ValidateImport(newParcels: Int,
                          updatedParcels: Int,
                          newOwnersGroups: Int,
                          updatedOwnersGroups: Int,
                          newOwners: Int,
                          updatedOwners: Int)

object ValidateImport {
  /**
   * Jsonx derives both JSON reading and writing, one key per field, named through the imported
   * encoder implicit.
   */
  implicit val format: Format[ValidateImport] = Jsonx.formatCaseClass[ValidateImport]
}
