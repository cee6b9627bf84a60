/*
 * Maps a result row's codeinstallation, modegisement and codeaquifere columns to
 * InstallationBoreholeAquifer through an Anorm row parser.
 */
package solviVia.model

import anorm.SqlParser._
import anorm._

case class InstallationBoreholeAquifer(installationId: Int,
                                  fieldMode: Option[Double],
                                  aquifer: Option[Int])

object InstallationBoreholeAquifer{
  val parser: RowParser[InstallationBoreholeAquifer] =
    // Only codeinstallation must be non-null; nulls in the other two columns become None rather
    // than failing the row.
    get[Int]("codeinstallation") ~
      get[Option[Double]]("modegisement") ~
      get[Option[Int]]("codeaquifere") map {
      case installationId ~ fieldMode ~ aquifer => InstallationBoreholeAquifer(installationId, fieldMode, aquifer)
    }
}
