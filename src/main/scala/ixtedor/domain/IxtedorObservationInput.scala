/*
 * Reads one observation from JSON and turns it into a GenericData record for a caller-chosen data
 * type, keeping only the measure date and value plus the codes passed in.
 */
package ixtedor.domain

import fr.aquasys.daeau.job.model.GenericData
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Json, Reads}

case class IxtedorObservationInput(
  date: Option[DateTime],
  measureDate: Option[DateTime],
  measure: Double,
  siteCode: Option[String] = None,
  stationCode: Option[String] = None,
  hydroSize: Option[String] = None,
  serieBeginDate: Option[DateTime] = None,
  serieEndDate: Option[DateTime] = None,
  serieStatus: Option[Int] = None,
  altimetricSystemCode : Option[Int] = None,
  methodCode: Option[Int] = None,
  methodName: Option[String] = None,
  qualificationName: Option[String] = None,
  xCoordinate: Option[Double] = None,
  yCoordinate: Option[Double] = None,
  continuity: Option[Boolean] = None,
  qualificationCode: Option[Int] = None,
  source: Option[String] = None
) {

  /**
   * Needs measureDate to be defined, because .get throws when it is None, even if date is set;
   * that one date fills both leading arguments.
   */
  def toGenericData(
    dt: Int,
    status: Option[Int] = None,
    qualification: Option[Int] = None,
    producer: Option[Int] = None,
    validator: Option[Int] = None,
    manager: Option[Int] = None,
    nature: Option[String] = None,
    obtainingMode: Option[Int] = None
  ): GenericData = GenericData(
    measureDate.get,
    measureDate.get,
    Some(measure),
    dt,
    status,
    qualification,
    obtainingMode,
    producer,
    validator,
    manager,
    nature
  )
}

object IxtedorObservationInput {
  /**
   * Missing or null Option fields read as None, while a missing measure fails the whole read.
   */
  implicit val reads: Reads[IxtedorObservationInput] = Json.reads[IxtedorObservationInput]
}
