/*
 * Describes one land parcel inside a perimeter of a folder, with only the folder and perimeter ids
 * required and every other field optional. A Play JSON Format generated for the class converts it
 * to and from JSON.
 */
package perimeters.domain.input

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json._

// Case class PerimeterParcelInput with optional fields
case class PerimeterParcelInput(folderId: Int,
                           perimeterId: Int,
                           parcel: Option[String],
                           section: Option[String],
                           area: Option[Float],
                           ownerIndemnity: Option[Boolean],
                           operatorIndemnity: Option[Boolean],
                           updateDate: Option[DateTime],
                           updateLogin: Option[String],
                           subdivision: Option[String],
                           classOfDirt: Option[String],
                           groupId: Option[Int],
                           cityCode: Option[String],
                           address: Option[String],
                           hypothecary: Option[Int]
                          )

object PerimeterParcelInput {
  /**
   * The macro needs an implicit Format for each field type, including DateTime, found among the
   * imports. Reading fails when folderId or perimeterId is missing.
   */
  implicit val format: Format[PerimeterParcelInput] = Jsonx.formatCaseClass[PerimeterParcelInput]
}
