/*
 * Turns a polluted-soil record read from JSON into installation data for persistence. Companion
 * readers parse one record or a JSON array of them. A record can build a new InstallationInput or
 * merge into an existing Installation. Both paths place the site at the centroid of the bounding
 * box's first ring. The code falls back to codeMetier when identifiantBasol is absent. The address
 * is assembled from number, street and optional complement.
 */
package zenberio.model.soil

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import zenberio.dao.db.soil.PollutedSoil
import solviVia.model.{Installation, InstallationInput}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Reads
import util.CoordinatesUtils

case class A6BO_PollutedSoil (
  codeMetier: String,
  commune: A6BO_City,
  nomUsuel: String,
  adresse: A6BO_Address,
  identifiantBasol: Option[String],
  bboxInstruction: Option[A6BO_BBOX],
  dateMaj: DateTime
) {
  /**
   * The jobExecutionId is narrowed with toInt, so values past the Int range wrap. An address of
   * numero "12", rue "Grand Rue" and complement Some("B") gives "12 Grand Rue, B", and with no
   * complement gives "12 Grand Rue".
   */
  def toInstallationInput(jobExecutionId: Long, user: Option[String]) = {
    // centroid of the first ring, converted from EPSG:3857 to WGS84
    val (x, y, projection) = bboxInstruction match {
      case Some(bbox) =>
        // This guard stops head from being called on an empty ring list, which would throw. An
        // empty list yields no position, as with no box.
        if(bbox.coordinates.nonEmpty) {
          val (xEPSG, yEPSG) = CoordinatesUtils.centroid(bbox.coordinates.head)
          val (xW, yW) = CoordinatesUtils.convertEPSG3857ToWgs84(xEPSG, yEPSG)

          (Some(xW), Some(yW), Some(16d))
        } else (None, None, None)
      case None => (None, None, None)
    }

    InstallationInput(
      code = Some(identifiantBasol.getOrElse(codeMetier)),
      name = Some(nomUsuel),
      installationType = Some(4),
      x = x,
      y = y,
      projection = projection,
      townCode = Some(commune.code),
      declarationTownCode = Some(commune.code),
      address = Some(adresse.numero + " " + adresse.rue + adresse.complementAdresse.map(", " + _).getOrElse("")),
      updateLogin = user,
      updateDate = Some(DateTime.now()),
      jobExecutionId = Some(jobExecutionId.toInt)
    )
  }

  /**
   * The existing id, code and most descriptive fields are kept. Name, type, position, town codes,
   * address, update stamp and job id come from this record.
   */
  def update(installation: Installation, jobExecutionId: Long, user: Option[String]) = {
    // centroid of the first ring, converted from EPSG:3857 to WGS84
    val (x, y, projection) = bboxInstruction match {
      case Some(bbox) =>
        if(bbox.coordinates.nonEmpty) {
          val (xEPSG, yEPSG) = CoordinatesUtils.centroid(bbox.coordinates.head)
          val (xW, yW) = CoordinatesUtils.convertEPSG3857ToWgs84(xEPSG, yEPSG)

          (Some(xW), Some(yW), Some(16d))
        } else (None, None, None)
      // Without a box, x, y and projection become None, clearing any position the installation
      // already had.
      case None => (None, None, None)
    }

    Installation(
      id = installation.id,
      code = installation.code,
      name = Some(nomUsuel),
      installationType = Some(4),
      descriptive = installation.descriptive,
      creationDate = installation.creationDate,
      x = x,
      y = y,
      projection = projection,
      mnemonic = installation.mnemonic,
      townCode = Some(commune.code),
      declarationTownCode = Some(commune.code),
      address = Some(adresse.numero + " " + adresse.rue + adresse.complementAdresse.map(", " + _).getOrElse("")),
      altitude = installation.altitude,
      comments = installation.comments,
      declarationDate = installation.declarationDate,
      declarationNumber = installation.declarationNumber,
      endDate = installation.endDate,
      closeComment = installation.closeComment,
      updateLogin = user,
      updateDate = Some(DateTime.now()),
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

  def toPollutedSoil(id: Long) = PollutedSoil(id)

  /**
   * Only the existing id is carried over; no field of this record reaches the result.
   */
  def update(soil: PollutedSoil) = PollutedSoil(soil.id)
}

object A6BO_PollutedSoil {
  /**
   * The format maps JSON keys to the case-class field names.
   */
  implicit val read: Reads[A6BO_PollutedSoil] = Jsonx.formatCaseClass[A6BO_PollutedSoil]
  /**
   * Parses a JSON array into a Seq and fails as a whole if any element fails.
   */
  val reads = play.api.libs.json.Reads.seq(read)
}
