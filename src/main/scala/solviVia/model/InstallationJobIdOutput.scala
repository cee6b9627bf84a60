/*
 * Maps a result row's codeinstallation, identifiant, datemaj and jobexecutionid columns to
 * InstallationJobIdOutput through an Anorm row parser, reading datemaj as a Joda DateTime.
 */
package solviVia.model

import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime

case class InstallationJobIdOutput(id: Int,
                                  code: Option[String],
                                  updateDate: Option[DateTime],
                                  jobExecutionId: Option[Int])

object InstallationJobIdOutput{
  val parser: RowParser[InstallationJobIdOutput] =
    // A null codeinstallation fails the parse, while nulls in the three optional columns become
    // None.
    get[Int]("codeinstallation") ~
      get[Option[String]]("identifiant") ~
      get[Option[DateTime]]("datemaj") ~
      get[Option[Int]]("jobexecutionid") map {
      case id ~ code ~ updateDate ~ jobExecutionId=> InstallationJobIdOutput(id, code, updateDate, jobExecutionId)
    }
}
