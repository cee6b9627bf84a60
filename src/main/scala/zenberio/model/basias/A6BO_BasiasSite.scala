/*
 * A6BO_BasiasSite holds one site record decoded from JSON and turns it into the installation and
 * industrial-site models. insert builds a new InstallationInput from the record.
 * update(Installation) rebuilds an existing installation, keeping its identity and administrative
 * fields while taking name, coordinates, town, address and comments from the record.
 * toIndustrialSite and update(IndustrialSite) map the textual state and up to four NAF codes onto
 * an IndustrialSite. The companion object supplies the implicit JSON readers for single records
 * and sequences.
 */
package zenberio.model.basias

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.installation.model.industrialSite.IndustrialSite
import solviVia.model.{Installation, InstallationInput}
import org.joda.time.DateTime
import play.api.libs.json.{Reads, Writes}

case class A6BO_BasiasSite(
                            siteCode: String,
                            siteName: Option[String],
                            siteNameSecond: Option[String],
                            nafCodes: Seq[NafCode],
                            comment: Option[String],
                            address: Option[String],
                            streetNumber: Option[String],
                            streetType: Option[String],
                            streetName: Option[String],
                            cityInsee: Option[String],
                            cityName: Option[String],
                            localisationComment: Option[String],
                            xCoordinate: Option[Double],
                            yCoordinate: Option[Double],
                            localisationSite: Option[Int],
                            state: Option[String],
                            activityComment: Option[String],
                            refurbishedSite: Boolean,
                            redevelopmentSite: Boolean,
                            redevelopmentType: Option[String],
                            area: Option[Double],
                            lastAddress: Option[String]
                          ) {
  /**
   * Builds a fresh input with installation type fixed to 1 and projection to 16, stamped with the
   * implicit user and the current time; the Long job execution id is narrowed to Int with toInt.
   */
  def insert()(implicit jobExecutionId : Long, user : Option[String]): InstallationInput = InstallationInput(
    code = Some(siteCode),
    name = siteName,
    installationType = Some(1),
    descriptive = siteNameSecond,
    x = xCoordinate,
    y = yCoordinate,
    projection = Some(16),
    townCode = cityInsee,
    address = address,
    comments = comment,
    updateLogin = user,
    updateDate = Some(DateTime.now),
    jobExecutionId = Some(jobExecutionId.toInt)
  )

  /**
   * Keeps the stored id and code, so siteCode is never written here, and copies creation date,
   * mnemonic, status and the other administrative fields unchanged; cityInsee fills both townCode
   * and declarationTownCode.
   */
  def update(installation: Installation)(implicit jobExecutionId : Long, user : Option[String]): Installation = {
    Installation(
      id = installation.id,
      code = installation.code,
      name = siteName,
      installationType = Some(1),
      descriptive = siteNameSecond,
      creationDate = installation.creationDate,
      x = xCoordinate,
      y = yCoordinate,
      projection = Some(16),
      mnemonic = installation.mnemonic,
      townCode = cityInsee,
      declarationTownCode = cityInsee,
      address = address,
      altitude = installation.altitude,
      comments = comment,
      declarationDate = installation.declarationDate,
      declarationNumber = installation.declarationNumber,
      endDate = installation.endDate,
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
      statusDate = installation.statusDate
    )
  }

  def toIndustrialSite(id: Int): IndustrialSite = {
    // Maps the seven known state labels to integer codes, and None stays None; any other label is
    // matched by no case and raises a MatchError.
    val industrialState = state match {
      case Some("Ne sait pas") => Some(6)
      case Some("Inconnu") => Some(0)
      case Some("Activité terminée") => Some(2)
      case Some("En activité") => Some(3)
      case Some("En activité et partiellement réaménagé") => Some(5)
      case Some("En activité et partiellement en friche") => Some(4)
      case Some("Partiellement réaménagé et partiellement en friche") => Some(1)
      case None => None
    }

    // Arguments are positional: the first NAF code fills the fourth field, and lift(1) to lift(3)
    // fill the eighth to tenth, yielding None when the index is out of range, so a record with two
    // NAF codes fills two slots and leaves two empty, and codes beyond the fourth are dropped. The
    // fifteenth field, icpe in update's order, is set to false.
    IndustrialSite(
      Some(id),
      None,
      None,
      nafCodes.headOption.map(_.code),
      None,
      None,
      industrialState,
      nafCodes.lift(1).map(_.code),
      nafCodes.lift(2).map(_.code),
      nafCodes.lift(3).map(_.code),
      None,
      None,
      None,
      None,
      Some(false),
      None,
      None,
      None
    )
  }

  /**
   * Repeats the state mapping of toIndustrialSite, so a new label has to be added in both places.
   */
  def update(site: IndustrialSite): IndustrialSite = {
    val industrialState = state match {
      case Some("Ne sait pas") => Some(6)
      case Some("Inconnu") => Some(0)
      case Some("Activité terminée") => Some(2)
      case Some("En activité") => Some(3)
      case Some("En activité et partiellement réaménagé") => Some(5)
      case Some("En activité et partiellement en friche") => Some(4)
      case Some("Partiellement réaménagé et partiellement en friche") => Some(1)
      case None => None
    }
    // Only the four NAF slots and the state come from this record; every other field, including id
    // and the refurbished and redeveloped flags, is copied from the given site.
    IndustrialSite (
      site.id,
      site.familyCode,
      site.sevesoCode,
      nafCodes.headOption.map(_.code),
      site.refurbishedSite,
      site.redevelopedSite,
      industrialState,
      nafCodes.lift(1).map(_.code),
      nafCodes.lift(2).map(_.code),
      nafCodes.lift(3).map(_.code),
      site.staff,
      site.effectiveTranche,
      site.siret,
      site.categoryActivity,
      site.icpe,
      site.dischargeAgreement,
      site.agreementStartDate,
      site.agreementEndDate
    )
  }
}

/**
 * The NafCode format is exposed only as a Writes, while the site record gets a Reads.
 */
object A6BO_BasiasSite {
  implicit val readNaf: Writes[NafCode] = Jsonx.formatCaseClass[NafCode]
  implicit val readNafs: Writes[Seq[NafCode]] = Writes.seq(readNaf)
  implicit val read: Reads[A6BO_BasiasSite] = Jsonx.formatCaseClass[A6BO_BasiasSite]
  /**
   * Decodes a JSON array of site records by applying read to each element.
   */
  implicit val reads: Reads[Seq[A6BO_BasiasSite]] = Reads.seq(read)
}
