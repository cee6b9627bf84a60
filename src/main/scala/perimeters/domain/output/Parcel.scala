/*
 * Describes a land parcel that is read from database rows and exchanged as JSON. The Anorm parser
 * reads French-named columns, and the JSON format uses the English field names. Optional fields
 * hold absent values, and updateDate uses the shared datetime formats.
 */
package perimeters.domain.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormatOpt
import org.joda.time.DateTime
import ai.x.play.json.implicits.optionWithNull
import play.api.libs.json.Format

case class Parcel(id: Int, codification: Option[String], address: Option[String], cityCode: Option[String],
                  parcel: Option[String], section: Option[String], area: Option[Double], ownerCode: Option[Int],
                  status: Option[Int], updateLogin: Option[String], updateDate: Option[DateTime], x: Option[Double],
                  y: Option[Double], projection: Option[Int])

object Parcel {
  /**
   * The keys come from the case class field names, so renaming a field changes the JSON contract
   * but not the database mapping.
   */
  implicit val format: Format[Parcel] = Jsonx.formatCaseClass[Parcel]

  /**
   * Only "identifiant" is required: a NULL there fails the row, while a NULL in any other column
   * becomes None.
   */
  val parser: RowParser[Parcel] = {
    get[Int]("identifiant") ~
      get[Option[String]]("codification") ~
      get[Option[String]]("adresse") ~
      get[Option[String]]("codecommune") ~
      get[Option[String]]("parcelle") ~
      get[Option[String]]("section") ~
      get[Option[Double]]("surface") ~
      get[Option[Int]]("codeproprietaire") ~
      get[Option[Int]]("codestatut") ~
      get[Option[String]]("loginmaj") ~
      get[Option[DateTime]]("datemaj") ~
      get[Option[Double]]("x") ~
      get[Option[Double]]("y") ~
      get[Option[Int]]("projection") map {
      // The bindings follow the order of the get calls. x and y are both Option[Double], so
      // swapping them would still compile.
      case id ~ codification ~ address ~ cityCode ~ parcel ~ section ~ area ~ ownerCode ~ status ~
        updateLogin ~ updateDate ~ x ~ y ~ projection=>
        Parcel(id, codification, address, cityCode, parcel, section, area, ownerCode,
          status, updateLogin, updateDate, x, y, projection)
    }
  }
}
