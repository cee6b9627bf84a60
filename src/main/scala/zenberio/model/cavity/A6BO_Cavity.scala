package zenberio.model.cavity

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import solviVia.model.{Installation, InstallationInput}
import play.api.libs.json.Reads
import zenberio.dao.db.cavity.Cavity

/**
  * This class represent the Cavity model from A6BO
  * @param code The cavity code
  * @param name The cavity name
  * @param status The cavity status
  * @param nature The cavity nature
  * @param cavityType The cavity type
  * @param confidentiality If the data are confidential or not
  * @param confidentialityReason The reason of data's confidentiality
  * @param confidentialityCompany The company that asks for data's confidentiality
  * @param positioning The positioning of the cavity
  * @param coordinateSource The source of cavity's coordinates
  * @param precision The coordinate's precision
  * @param validityDate The date of validity for data
  * @param descriptionAuthor The description's author
  * @param updateDate The date of last update
  * @param xCoordinate X coordinate of the cavity
  * @param yCoordinate Y coordinate of the cavity
  * @param altitude The Cavity's altitude
  * @param cityCode The cavity's city code
  * @param comment The cavity's comment
  * @param associatedCavity If the cavity is affiliated to another one
  * @param enteredDate The entered date
  * @param modificationUser The user that make a modification
  * @param validationDiffusionDate The date of diffusion validation
  * @param validationEnteredUser The user that enter the data validation
  * @param validationDiffusionUser The user that enter the diffusion validation
  * @param departmentCode The department code
  */
case class A6BO_Cavity (
  code: String,
  name: Option[String],
  status: Option[String],
  nature: Option[String],
  cavityType: Option[String],
  confidentiality: Option[String],
  confidentialityReason: Option[String],
  confidentialityCompany: Option[String],
  positioning: Option[String],
  coordinateSource: Option[String],
  precision: Option[String],
  validityDate: Option[DateTime],
  descriptionAuthor: Option[String],
  updateDate: Option[DateTime],
  xCoordinate: Option[Double],
  yCoordinate: Option[Double],
  altitude: Option[Double],
  cityCode: Option[String],
  comment: Option[String],
  associatedCavity: Option[String],
  enteredDate: Option[DateTime],
  modificationUser: Option[String],
  validationDiffusionDate: Option[DateTime],
  validationEnteredUser: Option[String],
  validationDiffusionUser: Option[String],
  departmentCode: Option[String]
) {

  /**
    * Produce an InstallationInput from an A6BO cavity
    * @param jobExecutionId The import identifier
    * @param user The user that import the cavities
    * @return The corresponding installation for the cavity
    */
  def insert()(implicit jobExecutionId: Long, user: Option[String]): InstallationInput = {
    // A new installation takes its code from the cavity code; the update below keeps the existing
    // code instead. jobExecutionId is narrowed with toInt, so an id above Int.MaxValue wraps
    // silently.
    InstallationInput(
      Some(code),
      name,
      Some(6),
      descriptionAuthor,
      x = xCoordinate,
      y = yCoordinate,
      townCode = cityCode,
      declarationTownCode = cityCode,
      altitude = altitude,
      comments = comment,
      updateLogin = user,
      updateDate = Some(DateTime.now()),
      jobExecutionId = Some(jobExecutionId.toInt)
    )
  }

  /**
    * Update an installation from Cavity information
    * @param installation The installation to update
    * @param jobExecutionId The import identifier
    * @param user The user that import the cavities
    * @return The corresponding installation for the cavity
    */
  def update(installation: Installation)
            (implicit jobExecutionId: Long, user: Option[String]): Installation = {
    // Arguments are positional, so their order must follow the Installation constructor. Name,
    // coordinates, town codes, altitude and comments are always overwritten from the cavity, so a
    // None here clears the stored value. Identity, creation and status fields are kept from the
    // existing installation. The same Some(6) as in insert must be used.
    Installation(
      installation.id,
      installation.code,
      name,
      Some(6),
      descriptionAuthor,
      installation.creationDate,
      xCoordinate,
      yCoordinate,
      installation.projection,
      installation.mnemonic,
      cityCode,
      cityCode,
      installation.address,
      altitude,
      comment,
      installation.declarationDate,
      installation.declarationNumber,
      installation.endDate,
      installation.closeComment,
      user,
      Some(DateTime.now()),
      installation.confidential,
      installation.executionModeCode,
      installation.stateCode,
      installation.ownerCode,
      installation.dataOrigin,
      installation.exploitationCode,
      Some(jobExecutionId.toInt),
      installation.manufacturer,
      installation.designation,
      installation.status,
      installation.statusLogin,
      installation.statusDate
    )
  }

  /**
    * Produce a Cavity from an A6BO Cavity
    * @param id An identifier
    * @return The corresponding Cavity
    */
  def toCavity(id: Int): Cavity = {
    // Only the id, confidentiality and the entry, validation and author fields come from the
    // cavity; the rest start empty.
    Cavity(
      Some(id),
      None,
      None,
      confidentiality match {
        // The match is exact and case-sensitive: any other text, or no value, gives None rather
        // than false.
        case Some("Public") => Some(false)
        case Some("Confidentiel") => Some(true)
        case _ => None
      },
      None,
      enteredDate,
      descriptionAuthor,
      modificationUser,
      validityDate,
      validationEnteredUser,
      validationDiffusionUser,
      None
    )
  }

  /**
    * Update a cavity from another cavity
    * @param cav The cavity to be updated
    * @return The cavity updated
    */
  def update(cav: Cavity): Cavity = {
    // Type, nature, confidentiality company and location are kept from the stored cavity. The
    // other fields are replaced, and None clears them.
    Cavity(
      cav.id,
      cav.typeCode,
      cav.nature,
      confidentiality match {
        case Some("Public") => Some(false)
        case Some("Confidentiel") => Some(true)
        case _ => None
      },
      cav.confidentialityCompany,
      enteredDate,
      descriptionAuthor,
      modificationUser,
      validityDate,
      validationEnteredUser,
      validationDiffusionUser,
      cav.location
    )
  }
}

object A6BO_Cavity {
  /**
   * Jsonx is needed because the class has more fields than Play's own macros accept. code is the
   * only required field, so an element without it fails to read.
   */
  implicit val read: Reads[A6BO_Cavity] = Jsonx.formatCaseClass[A6BO_Cavity]
  /**
   * Reads a JSON array; if any element fails, the whole sequence fails.
   */
  implicit val reads: Reads[Seq[A6BO_Cavity]] = Reads.seq(read)
}
