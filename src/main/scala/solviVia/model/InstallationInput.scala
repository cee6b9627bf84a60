/*
 * Holds installation records that every field leaves optional, reads and writes them as JSON, and
 * builds them from two sources: a borehole record and an establishment record. Each builder sets
 * only the fields its source can supply, so the rest stay None. The establishment builder also
 * needs an implicit job execution id and an optional user in scope.
 */
package solviVia.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.aqua6bo.models.establishment.Establishment
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json._
import _root_.util.SolviViaUtil

/**
 * Every field defaults to None, so callers can pass just the fields they know by name and leave
 * the rest out.
 */
case class InstallationInput(
                          code: Option[String] = None,
                          name: Option[String] = None,
                          installationType: Option[Int] = None,
                          descriptive: Option[String] = None,
                          creationDate: Option[DateTime] = None,
                          x: Option[Double] = None,
                          y: Option[Double] = None,
                          projection: Option[Double] = None,
                          mnemonic: Option[String] = None,
                          townCode: Option[String] = None,
                          declarationTownCode: Option[String] = None,
                          address: Option[String] = None,
                          altitude: Option[Double] = None,
                          comments: Option[String] = None,
                          declarationDate: Option[DateTime] = None,
                          declarationNumber: Option[String] = None,
                          endDate: Option[DateTime] = None,
                          closeComment: Option[String] = None,
                          updateLogin: Option[String] = None,
                          updateDate: Option[DateTime] = None,
                          confidential: Option[String] = None,
                          executionModeCode: Option[Int] = None,
                          stateCode: Option[Int] = None,
                          ownerCode: Option[Int] = None,
                          dataOrigin: Option[String] = None,
                          exploitationCode: Option[Int] = None,
                          jobExecutionId: Option[Int] = None,
                          manufacturer: Option[Int] = None,
                          designation: Option[String] = None,
                          status: Option[Int] = None,
                          statusLogin: Option[String] = None,
                          statusDate: Option[DateTime] = None,
                          postalCode: Option[String] = None
                        )

object InstallationInput {
  /**
   * Jsonx derives the reads and writes for all 33 fields, a case class wider than play-json's
   * usual 22-field macro limit.
   */
  implicit val installationInputFormat: Format[InstallationInput] = Jsonx.formatCaseClass[InstallationInput]

  /**
   * The borehole code is always present, and the installation type is fixed to the borehole
   * constant. Other values are copied unchanged, so an absent borehole value stays None here too.
   */
  def toInstallationInput(solviViaBorehole: SolviViaBorehole): InstallationInput = InstallationInput(
    code = Some(solviViaBorehole.code),
    name = solviViaBorehole.name,
    installationType = Some(SolviViaUtil.INSTALLATION_TYPE_BOREHOLE),
    creationDate = solviViaBorehole.creationDate,
    x = solviViaBorehole.x,
    y = solviViaBorehole.y,
    projection = solviViaBorehole.projection,
    townCode = solviViaBorehole.townCode,
    altitude = solviViaBorehole.altitude,
    comments = solviViaBorehole.comments,
    updateDate = solviViaBorehole.updateDate,
    dataOrigin = solviViaBorehole.dataOrigin,
    jobExecutionId = solviViaBorehole.jobExecutionId,
    designation = solviViaBorehole.designation
  )

  /**
   * The SIRET becomes the code, the type is fixed at 1 and the projection at 16.0. A 150-character
   * name keeps its first 100 characters, while a 40-character one stays whole because min(40, 100)
   * is 40. With no coord, both x and y are None. An empty banner gives no descriptive text. The
   * Long job id is narrowed with toInt, and updateDate is stamped with the time of the call.
   */
  def toInstallationInput(establishment: Establishment, coord: Option[(Double, Double)])(implicit jobExecutionId: Long, user: Option[String]): InstallationInput = InstallationInput(
    code = Some(establishment.siret),
    // name is truncated to 100 characters
    name = establishment.usualDenomination.map(str => str.substring(0, Math.min(str.length, 100))),
    installationType = Some(1),
    descriptive = if (establishment.banner.isEmpty) None else Some(establishment.banner.mkString),
    creationDate = establishment.creationDate,
    x = coord.map(c => c._1),
    y = coord.map(c => c._2),
    projection = Some(16.0),
    townCode = establishment.townCode,
    declarationTownCode = establishment.mainAddress.cityCode,
    address = Some(establishment.mainAddress.toString),
    updateLogin = user,
    updateDate = Some(DateTime.now()),
    jobExecutionId = Some(jobExecutionId.toInt),
    postalCode = establishment.postalCode
  )
}
