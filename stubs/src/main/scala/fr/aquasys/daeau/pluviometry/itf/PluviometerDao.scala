// Stand-in for the maker's library fr.aquasys (not available): the pluviometers (pluviometres).
package fr.aquasys.daeau.pluviometry.itf

import java.sql.Connection

import anorm.SqlParser.scalar
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.pluviometry.domain.PluviometerWithLinks
import fr.aquasys.daeau.pluviometry.model.Pluviometer
import fr.aquasys.daeau.station.model.StationCode
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@ImplementedBy(classOf[AnormPluviometerDao])
trait PluviometerDao {
  def getCodes(): Seq[StationCode]

  def getAll(): Seq[Pluviometer]

  /** The pluviometer of that code (identifiant). */
  def get(code: String): Option[Pluviometer]

  /** Creates the pluviometer under a new id (its own id is not used): (rows written, new id). */
  def create(p: PluviometerWithLinks): (Int, Int)

  def createWC(p: PluviometerWithLinks)(implicit c: Connection): (Int, Int)

  /** Rewrites the pluviometer of p.id. */
  def updateWC(p: PluviometerWithLinks)(implicit c: Connection): Int
}

@Singleton
class AnormPluviometerDao @Inject()(database: Database) extends PluviometerDao {
  private val columns = "codepluviometre, nom, datecreation, x, y, typeid, codecommune, identifiant, jobexecutionid, loginmaj, datemaj, altitude"

  override def getCodes(): Seq[StationCode] = database.withConnection { implicit c =>
    SQL"SELECT codepluviometre, identifiant, nom FROM pluviometres WHERE identifiant IS NOT NULL ORDER BY codepluviometre"
      .as(StationCode.parser.*)
  }

  override def getAll(): Seq[Pluviometer] = database.withConnection { implicit c =>
    SQL"SELECT #$columns FROM pluviometres ORDER BY codepluviometre".as(Pluviometer.parser.*)
  }

  override def get(code: String): Option[Pluviometer] = database.withConnection { implicit c =>
    SQL"SELECT #$columns FROM pluviometres WHERE identifiant = $code ORDER BY codepluviometre".as(Pluviometer.parser.*).headOption
  }

  override def create(p: PluviometerWithLinks): (Int, Int) = database.withTransaction(implicit c => createWC(p))

  override def createWC(p: PluviometerWithLinks)(implicit c: Connection): (Int, Int) = {
    val id = SQL"SELECT coalesce(max(codepluviometre), 0) + 1 FROM pluviometres".as(scalar[Int].single)
    val rows = SQL"""INSERT INTO pluviometres (#$columns) VALUES ($id, ${p.name}, ${p.creationDate.map(_.toDate)}, ${p.x},
                       ${p.y}, ${p.typeId}, ${p.townCode}, ${p.code}, ${p.jobExecutionId}, ${p.user}, ${p.updateDate.map(_.toDate)},
                       ${p.altitude})""".executeUpdate()
    (rows, id)
  }

  override def updateWC(p: PluviometerWithLinks)(implicit c: Connection): Int =
    SQL"""UPDATE pluviometres SET nom = ${p.name}, datecreation = ${p.creationDate.map(_.toDate)}, x = ${p.x}, y = ${p.y},
            typeid = ${p.typeId}, codecommune = ${p.townCode}, identifiant = ${p.code}, jobexecutionid = ${p.jobExecutionId},
            loginmaj = ${p.user}, datemaj = ${p.updateDate.map(_.toDate)}, altitude = ${p.altitude}
          WHERE codepluviometre = ${p.id}""".executeUpdate()
}
