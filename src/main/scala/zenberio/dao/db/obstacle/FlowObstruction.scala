/*
 * Turns a database row about an installation's flow obstruction into an immutable record, and
 * converts that record to and from JSON. The id column is required, while the date and six code
 * columns are nullable and become None when null.
 */
package zenberio.dao.db.obstacle

import anorm.SqlParser.get
import anorm.~
import anorm._
import org.joda.time.DateTime
import play.api.libs.json._

case class FlowObstruction
(
  id: Int,
  validityDate: Option[DateTime],
  usageCode: Option[Int],
  typeCode: Option[Int],
  statusCode: Option[Int],
  fallHeightCode: Option[Int],
  validityCode: Option[Int],
  flowDeviceCode: Option[Int]
)

object FlowObstruction  {

  import ai.x.play.json.Jsonx
  import ai.x.play.json.Encoders.encoder
  import fr.aquasys.utils.DateTimeFormatUtil._

  implicit val format: Format[FlowObstruction] = Jsonx.formatCaseClass[FlowObstruction]

  val parser: RowParser[FlowObstruction] = {
    // The installation code column becomes the id, so a row where it is null or absent fails to
    // parse.
    get[Int]("codeinstallation") ~
      get[Option[DateTime]]("datevalidite") ~
      get[Option[Int]]("codeusage") ~
      get[Option[Int]]("codetype") ~
      get[Option[Int]]("codestatut") ~
      get[Option[Int]]("codehauteurchute") ~
      get[Option[Int]]("codevalidite") ~
      get[Option[Int]]("codedispositifecoulement") map {
      // Fields are bound by position in the ~ chain. Six of them share the type Option[Int], so
      // reordering the chain without matching this pattern would silently swap codes.
      case id ~ validityDate ~ usageCode ~ typeCode ~ statusCode ~ fallHeightCode ~ validityCode ~ flowDeviceCode =>
        FlowObstruction(id, validityDate, usageCode, typeCode, statusCode, fallHeightCode, validityCode, flowDeviceCode)
    }
  }
}
