/*
 * Converts a station record read from JSON into the installation model, either as a new
 * InstallationInput or by rebuilding an existing Installation. Both paths set installation type 5
 * and stamp the implicit job execution id, narrowed to Int, with the station's coordinates and
 * localisation.
 */
package zenberio.model.fish

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import solviVia.model.{Installation, InstallationInput}
import play.api.libs.json.Reads

case class A6BO_FishStation(
    stationCode: String,
    xCoordinate: Option[Double],
    yCoordinate: Option[Double],
    watercourseCode: Option[String],
    watercourseName: Option[String],
    localisation: Option[String],
    numberOperation: Option[Int]
) {
  /**
   * The station code becomes the installation code and the localisation its name; toInt keeps only
   * the low 32 bits of the job id.
   */
  def toInstallationInput()(implicit jobExecutionId: Long): InstallationInput = {
    InstallationInput(
      code = Some(stationCode),
      name = localisation,
      installationType = Some(5),
      x = xCoordinate,
      y = yCoordinate,
      jobExecutionId = Some(jobExecutionId.toInt))
  }
  /**
   * Keeps the existing code and every other field, replacing only name, type, x, y and job id;
   * arguments are positional, so their order must match Installation's constructor.
   */
  def update(installation: Installation)(implicit jobExecutionId: Long): Installation = {
    Installation(
      installation.id,
      installation.code,
      localisation,
      Some(5),
      installation.descriptive,
      installation.creationDate,
      xCoordinate,
      yCoordinate,
      installation.projection,
      installation.mnemonic,
      installation.townCode,
      installation.declarationTownCode,
      installation.address,
      installation.altitude,
      installation.comments,
      installation.declarationDate,
      installation.declarationNumber,
      installation.endDate,
      installation.closeComment,
      installation.updateLogin,
      installation.updateDate,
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

}

object A6BO_FishStation {
  implicit val read: Reads[A6BO_FishStation] = Jsonx.formatCaseClass[A6BO_FishStation]
  /**
   * Reads a JSON array of stations by applying the single-station reader to each element.
   */
  implicit val reads = Reads.seq(read)
}
