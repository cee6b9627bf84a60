/*
 * Maps an obstacle record parsed from JSON onto two stored shapes: an installation, built through
 * InstallationInput or refreshed from an existing Installation, and a FlowObstruction. The
 * installation methods take the job execution id and user implicitly and stamp them with the
 * current time. The obstruction methods need no such context. Each target has a create variant and
 * an update variant. The update variants keep the existing record's identity and overwrite the
 * rest with this obstacle's values.
 */
package zenberio.model.flow

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import zenberio.dao.db.obstacle.FlowObstruction
import fr.aquasys.utils.DateTimeFormatUtil._
import solviVia.model.{Installation, InstallationInput}
import org.joda.time.DateTime
import play.api.libs.json.Reads

/**
 * Only code lacks a default, so every other field may be absent. grenelle, state,
 * estimatedFallHeight, departmentCode, pk and the hydro identifiers are not used by any conversion
 * here.
 */
case class A6BO_ObstacleFlow(
    code: String,
    status: Option[String] = None,
    validityMode:  Option[Int] = None,
    `type`: Option[String] = None,
    name: Option[String] = None,
    validityDate: Option[DateTime] = None,
    grenelle: Option[String] = None, // pas repris
    state: Option[Int] = None,
    x: Option[Double] = None,
    y: Option[Double] = None,
    projection: Option[Int] = None,
    altitude: Option[Double] = None,
    movingPart: Option[Int] = None,
    usage: Option[Int] = None,
    estimatedFallHeight: Option[Double] = None,
    codeFallHeight: Option[Int] = None,
    codeHydroEntity: Option[String] = None,
    codeHydroArea : Option[String] = None,
    departmentCode : Option[String] = None,
    cityCode : Option[String] = None,
    numCircAdminBassin : Option[String] = None,
    codeHydroSection : Option[String] = None,
    idHydroSectionELT : Option[String] = None,
    idHydroSectionBDTOPO  : Option[String] = None,
    pk: Option[String] = None
)
    {
  /**
   * cityCode fills both the town and the declaration town. The projection number is widened to
   * Double. The Long job id is narrowed with toInt, so ids beyond Int range wrap around.
   */
  def toInstallationInput()(implicit jobExecutionId: Long, user: Option[String]): InstallationInput = InstallationInput(
    code = Some(code),
    name = name,
    installationType = Some(3), // COD_TTI ??
    x = x,
    y = y,
    projection = projection.map(_.toDouble),
    townCode = cityCode,
    declarationTownCode = cityCode,
    altitude = altitude,
    updateLogin = user,
    updateDate = Some(DateTime.now()),
    jobExecutionId = Some(jobExecutionId.toInt)
  )

  /**
    * Updates the given installation with the data of this obstacle
    */
  def update(installation: Installation)(
      implicit jobExecutionId: Long, user: Option[String]): Installation =
    // Arguments are positional. Id and code come from the existing installation, while name,
    // coordinates, projection, town codes and altitude take this obstacle's values even when they
    // are None. For example, an obstacle without a name clears the installation's name.
    Installation(
      installation.id,
      installation.code,
      name,
      Some(3), // COD_TTI ??
      installation.descriptive,
      installation.creationDate,
      x,
      y,
      projection.map(_.toDouble),
      installation.mnemonic,
      cityCode,
      cityCode,
      installation.address,
      altitude,
      installation.comments,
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

  def toFlowObstruction(id: Int): FlowObstruction =
    // The new obstruction takes the caller's id, and the remaining values come straight from the
    // obstacle.
    FlowObstruction(
      id,
      validityDate,
      usage,
      `type` match {
        case Some(_) => None // siph
        case None => None
      },
      status match {
        case Some(_) => None // organ
        case None => None
      },
      codeFallHeight,
      validityMode,
      movingPart
    )

  /**
    * Builds the flow obstruction of the given id from the data of this obstacle
    */
  def update(flow: FlowObstruction): FlowObstruction =
    // Only flow.id is kept from the existing obstruction, and each other argument is taken from
    // this obstacle.
    FlowObstruction(
      flow.id,
      validityDate,
      usage,
      `type` match {
        case Some(_) => None // siph
        case None => None
      },
      status match {
        case Some(_) => None // organ
        case None => None
      },
      codeFallHeight,
      validityMode,
      movingPart
    )
}

object A6BO_ObstacleFlow {
  /**
   * Jsonx is used because the case class has 25 fields, more than Play's built-in macros handle.
   */
  implicit val read: Reads[A6BO_ObstacleFlow] = Jsonx.formatCaseClass[A6BO_ObstacleFlow]
  /**
   * Reads a JSON array by applying read to each element, and yields an error if any element fails.
   */
  implicit val reads: Reads[Seq[A6BO_ObstacleFlow]] = Reads.seq[A6BO_ObstacleFlow](A6BO_ObstacleFlow.read)
}
