// Stand-in for the maker's library fr.aquasys (not available): the quality data of a station (operations, samples and
// the analyses of analyses_<station code>).
package fr.aquasys.daeau.quality

import java.sql.Connection

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormQualityDao])
trait QualityDao {
  /** Deletes one operation of a station with its samples and their analyses, on the caller's connection. */
  def deleteOperationWC(qualitometerId: Double, operationId: Double)(implicit c: Connection): Int

  /** The date of the station's last operation. */
  def getLastDate(qualitometerId: Double): Option[DateTime]
}

@Singleton
class AnormQualityDao @Inject()(database: Database) extends QualityDao {
  override def deleteOperationWC(qualitometerId: Double, operationId: Double)(implicit c: Connection): Int = {
    SQL"SELECT codebss FROM qualitometres WHERE codequalitometre = $qualitometerId".as(scalar[Option[String]].singleOpt).flatten
      .map(code => "analyses_" + code.replaceAll("[^\\p{L}\\p{N}_]", "_").toLowerCase)
      .filter(table => SQL"SELECT to_regclass($table) IS NOT NULL".as(scalar[Boolean].single))
      .foreach(table => SQL"""DELETE FROM #$table WHERE codequalitometre = $qualitometerId AND numprelevement IN
                             (SELECT numprelevement FROM prelevements WHERE codequalitometre = $qualitometerId
                              AND codeoperation = $operationId)""".executeUpdate())
    SQL"DELETE FROM prelevements WHERE codequalitometre = $qualitometerId AND codeoperation = $operationId".executeUpdate()
    SQL"DELETE FROM qualitometres_listes WHERE codequalitometre = $qualitometerId AND codeoperation = $operationId".executeUpdate()
    SQL"""DELETE FROM qualitometres_operations_resultats WHERE codequalitometre = $qualitometerId
          AND codeoperation = $operationId""".executeUpdate()
    SQL"""DELETE FROM qualitometres_points_operations WHERE codequalitometre = $qualitometerId
          AND codeoperation = $operationId""".executeUpdate()
  }

  override def getLastDate(qualitometerId: Double): Option[DateTime] = database.withConnection { implicit c =>
    SQL"SELECT max(datedebut) FROM qualitometres_points_operations WHERE codequalitometre = $qualitometerId"
      .as(scalar[Option[DateTime]].single)
  }
}
