/*
 * Holds a station's code, name, coordinates, optional altitude and city data, and converts it into
 * a Pluviometer stamped with caller-supplied job metadata. The companion supplies the implicit
 * JSON format.
 */
package rendalix

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.pluviometry.model.Pluviometer
import org.joda.time.DateTime
import play.api.libs.json.Format

case class MFStation(code          : String,
                     name          : String,
                     x             : Double,
                     y             : Double,
                     altitude      : Option[Double],
                     city          : Option[String],
                     cityName      : Option[String]){

  /**
   * The district code is the first five characters of the station code, or the whole code if it is
   * shorter. The creation date also fills the update date.
   */
  def toPluvio(id: Int, creationDate: Option[DateTime], user: String, jobExecutionId: Long): Pluviometer = {
    new Pluviometer(
      id = id,
      rendalixName = Some(this.name),
      x = Some(this.x),
      y = Some(this.y),
      altitude = this.altitude,
      districtCode = Some(this.code.take(5)),
      rendalixCode = Some(this.code),
      executionId = Some(jobExecutionId.toInt),
      creator = Some(user),
      creationDate = creationDate,
      updateDate = creationDate
    )
  }
}

object MFStation {
  /**
   * Reads and writes are derived from the case class fields.
   */
  implicit val format: Format[MFStation] = Jsonx.formatCaseClass[MFStation]
}
