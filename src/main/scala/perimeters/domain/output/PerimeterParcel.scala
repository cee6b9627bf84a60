/*
 * Represents one parcel attached to a perimeter within a folder, built from a database row by an
 * Anorm row parser and sent to the front end as JSON through a format derived from the case class.
 * Only the folder and perimeter ids are required, and every other column may be SQL null, which
 * becomes None.
 */
package perimeters.domain.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime

/*
 * Perimeter Parcel Entity Bean (BackEnd -> FrontEnd)
 */
case class PerimeterParcel (
  folderId: Int,
  perimeterId: Int,
  parcelId: Option[Int],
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

/*
 * Companion object
 */
object PerimeterParcel {
  /**
   * JSON keys follow the Scala field names, such as folderId, not the French column names the
   * parser reads.
   */
  implicit val format = Jsonx.formatCaseClass[PerimeterParcel]

  val parser: RowParser[PerimeterParcel] = {
    // Columns are looked up by name, so their order in the query doesn't matter, but a missing
    // column fails the row, and so does a null in iddossier or idperimetre.
    get[Int]("iddossier") ~
    get[Int]("idperimetre") ~
    get[Option[Int]]("idparcelle") ~
    get[Option[String]]("parcelle") ~
    get[Option[String]]("section") ~
    get[Option[Float]]("surface") ~
    get[Option[Boolean]]("indemniteproprietaire") ~
    get[Option[Boolean]]("indemniteexploitant") ~
    get[Option[DateTime]]("datemaj") ~
    get[Option[String]]("loginmaj") ~
    get[Option[String]]("subdivision") ~
    get[Option[String]]("classeterre") ~
    get[Option[Int]]("idgroupe") ~
    get[Option[String]]("codecommune") ~
    get[Option[String]]("adresse") ~
    get[Option[Int]]("idhypotheque") map {
      // Values are matched positionally in the order of the chained getters, so swapping two
      // fields of the same type, such as two Option[String] entries, still compiles but stores
      // data in the wrong field.
      case folderId ~ perimeterId ~ parcelId ~ parcel ~ section ~ area ~ ownerIndemnity ~ operatorIndemnity ~
        updateDate ~ updateLogin ~ subdivision ~ classOfDirt ~ groupId ~ cityCode ~ address ~ hypothecary =>
        PerimeterParcel(folderId, perimeterId, parcelId, parcel, section, area, ownerIndemnity, operatorIndemnity,
          updateDate, updateLogin, subdivision, classOfDirt, groupId, cityCode, address, hypothecary)
    }
  }
}
