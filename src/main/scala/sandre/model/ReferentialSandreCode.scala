package sandre.model

import anorm.SqlParser._
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/**
 * The state of one Sandre referential held locally (e.g. the contributors): when and by whom it was last
 * synchronised, and the referential's version number.
 */
case class ReferentialSandreCode(field: String,
                                 updateDate: Option[DateTime] = None,
                                 updateUser: Option[String] = None,
                                 referentialNumber: Option[String] = None)

object ReferentialSandreCode {
  val parser: RowParser[ReferentialSandreCode] =
    get[String]("champ") ~
      get[Option[DateTime]]("datemaj") ~
      get[Option[String]]("loginmaj") ~
      get[Option[String]]("numeroreferentiel") map {
      case field ~ updateDate ~ updateUser ~ referentialNumber =>
        ReferentialSandreCode(field, updateDate, updateUser, referentialNumber)
    }
}
