/*
 * Models one source record keyed by a required code, with every other field optional, and turns it
 * into installation data. The companion object reads single records or JSON arrays of them. Each
 * record then takes one of two paths: toInstallationInput builds a new installation, or
 * update(installation) merges into a stored one. toSTEP or update(step) then builds the linked
 * STEP record, which carries only the nominal capacity.
 */
package zenberio.model.step

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.installation.domain.STEP.STEPWithLinks
import fr.aquasys.daeau.installation.model.InstallationSTEP
import fr.aquasys.utils.DateTimeFormatUtil._
import solviVia.model.{Installation, InstallationInput}
import org.joda.time.DateTime
import play.api.libs.json.Reads

case class A6BO_STEP(
                   code: String,
                   label: Option[String] = None,
                   typeCode: Option[String] = None,
                   natureCode: Option[Int] = None,
                   projectionCode: Option[Int] = None,
                   openDate: Option[DateTime] = None,
                   closeDate: Option[DateTime] = None,
                   majDate: Option[DateTime] = None,
                   selfMonitoredSystemExistCode: Option[String] = None,
                   selfMonitoredSystemComplianceCode: Option[String] = None,
                   xCoordinate: Option[Double] = None,
                   yCoordinate: Option[Double] = None,
                   collectionSystemCode: Option[String] = None,
                   collectionSystemLabel: Option[String] = None,
                   departmentCode: Option[String] = None,
                   sanitationAgglomerationCode: Option[String] = None,
                   sanitationAgglomerationLabel: Option[String] = None,
                   mainCityCode: Option[String] = None,
                   cityCode: Option[String] = None,
                   cityLabel: Option[String] = None,
                   nominalCapacity: Option[Int] = None,
                   sumNominalCapacity: Option[Int] = None,
                   sumMaxLoad: Option[Int] = None,
                   sensitiveAreaCode: Option[String] = None,
                   sensitiveAreaLabel: Option[String] = None,
                   basinDistrictCode: Option[Int] = None,
                   basinDistrictLabel: Option[String] = None,
                   regulation: Option[String] = None,
                   debit: Option[Double] = None,
                   exploiting: Option[String] = None,
                   buildingOwner: Option[String] = None,
                   instructorService : Option[String] = None,
                   requiredTreatment: Option[Seq[String]] = None,
                   treatmentMode: Option[Seq[String]] = None,
                   xOutfall: Option[Double] = None,
                   yOutfall: Option[Double] = None
                 ) {

  /**
   * Fills only the code, name, coordinates, projection, town, end date and audit fields. The
   * installation type is fixed to 2, and updateDate is stamped with the current time. The
   * projection Int is widened, so 2154 becomes 2154.0, and jobExecutionId is narrowed from Long
   * with toInt.
   */
  def toInstallationInput() (implicit jobExecutionId: Long, user: Option[String]) = {
    InstallationInput(
      code = Some(code),
      name = label,
      installationType = Some(2),
      x = xCoordinate,
      y = yCoordinate,
      projection = projectionCode.map(_.toDouble),
      townCode = cityCode,
      endDate = closeDate,
      updateLogin = user,
      updateDate = Some(DateTime.now),
      jobExecutionId = Some(jobExecutionId.toInt))
  }

  /**
   * Keeps identity, creation, address, status and other descriptive fields from the stored
   * installation and overwrites the rest from this record. The overwrite is unconditional, so a
   * None label sets name to None rather than keeping the stored name. cityCode feeds both townCode
   * and declarationTownCode.
   */
  def update(installation: Installation) (implicit jobExecutionId: Long, user: Option[String]) = {
    Installation(
      id = installation.id,
      code = installation.code,
      name = label,
      installationType = Some(2),
      descriptive = installation.descriptive,
      creationDate = installation.creationDate,
      x = xCoordinate,
      y = yCoordinate,
      projection = projectionCode.map(_.toDouble),
      mnemonic = installation.mnemonic,
      townCode = cityCode,
      declarationTownCode = cityCode,
      address = installation.address,
      altitude = installation.altitude,
      comments = installation.comments,
      declarationDate = installation.declarationDate,
      declarationNumber =  installation.declarationNumber,
      endDate = closeDate,
      closeComment = installation.closeComment,
      updateLogin = user,
      updateDate = Some(DateTime.now),
      confidential = installation.confidential,
      executionModeCode = installation.executionModeCode,
      stateCode = installation.stateCode,
      ownerCode = installation.ownerCode,
      dataOrigin = installation.dataOrigin,
      exploitationCode = installation.exploitationCode,
      jobExecutionId = Some(jobExecutionId.toInt),
      manufacturer = installation.manufacturer,
      designation = installation.designation,
      status = installation.status,
      statusLogin = installation.statusLogin,
      statusDate = installation.statusDate)
  }

  // Only the nominal capacity is filled from the source data
  def toSTEP (id: Long): STEPWithLinks = {
    // Arguments are positional: the id comes first, then four Nones, then the capacity in sixth
    // place, then twenty Nones. A capacity of Some(150) is stored as Some(150.0), and None stays
    // None.
    STEPWithLinks(
      InstallationSTEP(
        id,
        None, None, None, None,
        nominalCapacity.map(_.toDouble),
        None, None, None, None, None,
        None, None, None, None, None,
        None, None, None, None, None,
        None, None, None, None, None))
  }

  /**
   * Reuses only step.idStation from the stored record. Every other stored value is replaced by
   * None except the capacity, which comes from this record, so this returns the same shape as
   * toSTEP(step.idStation).
   */
  def update(step: InstallationSTEP): STEPWithLinks = {
    STEPWithLinks(
      InstallationSTEP(
        step.idStation,
        None, None, None, None,
        nominalCapacity.map(_.toDouble),
        None, None, None, None, None,
        None, None, None, None, None,
        None, None, None, None, None,
        None, None, None, None, None))
  }
}

object A6BO_STEP {
  /**
   * formatCaseClass derives a full format, but it is exposed only as a Reads, so the implicit
   * gives no JSON writing for this type.
   */
  implicit val read: Reads[A6BO_STEP] = Jsonx.formatCaseClass[A6BO_STEP]
  /**
   * Lifts the single-record reader to JSON arrays. A failure on any element makes the whole
   * sequence read fail.
   */
  implicit val reads: Reads[Seq[A6BO_STEP]] = Reads.seq[A6BO_STEP](read)
}
