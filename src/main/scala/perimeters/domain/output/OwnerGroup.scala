/*
 * Models an owner group read from SQL rows by an Anorm parser and serialized with a Play JSON
 * format.
 */
package perimeters.domain.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.Format

case class OwnerGroup(
    groupId: Int,
    communalAccount: String,
    cityCode: String,
    ownerId: Option[Int],
    ownerType: Option[Int]
)

object OwnerGroup {
  implicit val format: Format[OwnerGroup] = Jsonx.formatCaseClass[OwnerGroup]
  val parser: RowParser[OwnerGroup] =
    // Owner id and type may be NULL, giving None; a NULL group id, account or city code fails the
    // row.
    get[Int]("idgroupe") ~
      get[String]("comptecommunal") ~
      get[String]("codecommune") ~
      get[Option[Int]]("idproprietaire") ~
      get[Option[Int]]("typeproprietaire") map {
      case groupId ~ communalAccount ~ cityCode ~ ownerId ~ ownerType =>
        OwnerGroup(groupId, communalAccount, cityCode, ownerId, ownerType)
    }
}
