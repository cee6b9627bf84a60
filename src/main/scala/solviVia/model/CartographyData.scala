/*
 * Describes an installation's map and location details and converts them three ways: to and from
 * JSON through Jsonx, from database rows through an anorm parser, and from a SolviViaBorehole
 * through toCartographyData.
 */
package solviVia.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.~
import anorm.RowParser
import anorm.SqlParser.get
import play.api.libs.json.Format

/** Map and location of the borehole */
case class CartographyData(
  installationId: Int,
  ignMap: Option[String],
  geologicalMap: Option[String] = None,
  parcel: Option[String] = None,
  section: Option[String] = None
)

object CartographyData {

  implicit val cartographyDataFormat: Format[CartographyData] = Jsonx.formatCaseClass[CartographyData]

  val parser: RowParser[CartographyData] = {
    // The columns are chained in the same order as the constructor fields, so the pattern below
    // binds each one positionally; a NULL codeinstallation fails the row because only it is read
    // as a plain Int.
    get[Int]("codeinstallation") ~
    get[Option[String]]("carteign") ~
    get[Option[String]]("cartegeologique") ~
    get[Option[String]]("parcelle") ~
    get[Option[String]]("section") map {
      case installationId ~ ignMap ~ geologicalMap ~ parcel ~ section =>
        CartographyData(installationId, ignMap, geologicalMap, parcel, section)
    }
  }

  def toCartographyData(
    solviViaBorehole: SolviViaBorehole,
    id: Int
  ): CartographyData =
    // Only the IGN map comes from the borehole, and the id comes from the caller; geologicalMap,
    // parcel and section stay None.
    CartographyData(id, solviViaBorehole.ignMap)
}
