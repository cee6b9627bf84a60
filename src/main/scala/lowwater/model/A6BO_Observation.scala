/*
 * Reads site observation records from JSON and turns each one into two modality observations that
 * share the caller's id and the record's date, one for the national result and one for the
 * departmental result.
 */
package lowwater.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil
import org.joda.time.DateTime
import play.api.libs.json._

case class A6BO_Observation(
  siteCode: String,
  year: Option[Int] = None,
  campagnType: Option[String] = None,
  date: Option[DateTime] = None,
  resultDepartment: Option[String] = None,
  codeResultDepartment: Option[String] = None,
  resultNat: Option[String] = None,
  codeResultNat: Option[Int] = None
) {
  def toObservations(id : Double, user : Option[String]) : Seq[IxtedorModalityObservation] = {
    // The national result becomes modality 1, with its Int code turned into a string; datemaj is
    // stamped with the time of this call.
    val modality4 = IxtedorModalityObservation(id, date, Some(1), codeResultNat.map(_.toString), resultNat, loginmaj = None, datemaj = Some(DateTime.now()))
    // The departmental result becomes modality 2, with its code passed as is.
    val modality5 = IxtedorModalityObservation(id, date, Some(2), codeResultDepartment, resultDepartment, loginmaj = None, datemaj = Some(DateTime.now()))
    Seq(modality4, modality5)
  }
}

object A6BO_Observation {
  import DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}
  /**
   * The derived reader parses the date field using the imported datetime formats.
   */
  implicit val read: Reads[A6BO_Observation] = Jsonx.formatCaseClass[A6BO_Observation]
  /**
   * Reads a JSON array of records.
   */
  implicit val reads = Reads.seq(read)
}
