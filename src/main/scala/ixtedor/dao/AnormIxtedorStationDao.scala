/*
 * Reads, updates and inserts rows of the stations_hydro table through Anorm, each call borrowing a
 * connection from the injected Database. get looks a station up by its hydro code. update rewrites
 * the mapped columns of the row keyed by codestation. insert picks the next codestation itself
 * under a table lock inside one transaction. Both writes stamp the row with the user, the current
 * time and the job execution id.
 */
package ixtedor.dao

import javax.inject.Inject

import ixtedor.domain.banqueHydro.BHStation
import ixtedor.model.IxtedorStation
import anorm._
import org.joda.time.DateTime
import play.api.db.Database

class AnormIxtedorStationDao @Inject() (implicit database: Database) extends IxtedorStationDao {
    override def get(code: String): Option[IxtedorStation] = database.withConnection { implicit c =>
        // singleOpt gives None when no row has this code and fails when more than one row does.
        SQL"""select * from stations_hydro where codehydro=$code""".as(IxtedorStation.parser.singleOpt)
    }

    /**
     * Returns the id passed in with the count of changed rows, so a count of 0 means no row had
     * that codestation.
     */
    override def update(id: Int, station: BHStation, user: Option[String], jobExecutionId: Long): (Int, Int) = {
        database.withConnection { implicit c =>
            // Town codes are left-padded to five characters: 1234 becomes "01234", while 12345
            // becomes "012345" and is cut back to "12345".
            val result: Int = SQL"""
                UPDATE stations_hydro SET
                    codehydro=${station.code},
                    nom=${station.name},
                    datecreation=${station.startDate.map { d => d.toDate() }},
                    datefermeture=${station.endDate.map { d => d.toDate() }},
                    x=${station.x},
                    y=${station.y},
                    typeprojection=${station.projection},
                    commentaires=${station.comment},
                    codecommune=${station.townCode.map { t => ("0" + t.toString).takeRight(5) }},
                    loginmaj=$user,
                    datemaj=${new DateTime().toDate},
                    jobexecutionid=$jobExecutionId,
                    typeStation=${station.typeStation}
                WHERE codestation=$id
            """.executeUpdate()

            (id, result)
        }
    }

    /**
     * On an empty table coalesce yields 0, so the first station gets id 1; with a highest id of 17
     * the next is 18. The id is read as a double and truncated to Int in the result.
     */
    override def insert(station: BHStation, user: Option[String], jobExecutionId: Long): (Int, Int) = {
        database.withTransaction { implicit connection =>
            // The exclusive lock lasts until the transaction ends, so concurrent inserts cannot
            // read the same maximum and pick the same id.
            SQL"""LOCK TABLE stations_hydro IN EXCLUSIVE MODE""".execute()
            // next station id: highest existing one plus one
            val id = SQL"""select coalesce(max(codestation),0) from stations_hydro""".as(SqlParser.double("coalesce").single) + 1

            val result: Int =
                SQL"""
                INSERT INTO stations_hydro (
                    codestation,
                    codehydro,
                    nom,
                    datecreation,
                    datefermeture,
                    x,
                    y,
                    typeprojection,
                    commentaires,
                    codecommune,
                    loginmaj,
                    datemaj,
                    jobexecutionid,
                    typeStation
                ) VALUES (
                    $id,
                    ${station.code},
                    ${station.name},
                    ${station.startDate.map { d => d.toDate }},
                    ${station.endDate.map { d => d.toDate }},
                    ${station.x},
                    ${station.y},
                    ${station.projection},
                    ${station.comment},
                    ${station.townCode.map { t => ("0" + t.toString).takeRight(5) }},
                    $user,
                    ${DateTime.now().toDate},
                    $jobExecutionId,
                    ${station.typeStation}
                    )
                """.executeUpdate()

            (id.toInt, result)
        }
    }

}
