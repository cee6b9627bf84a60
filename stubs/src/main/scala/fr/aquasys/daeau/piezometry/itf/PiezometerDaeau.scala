// Stand-in for the maker's library fr.aquasys (not available): the piezometers (piezometres) and the other BSS codes
// their producers know them by (stations_intervenants.referenceinterne); the piezometers' descriptions.
package fr.aquasys.daeau.piezometry.itf

import java.sql.Connection

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.piezometry.domain.PiezometerWithLinks
import fr.aquasys.daeau.piezometry.model.PiezometerCode
import fr.aquasys.utils.StationTypeUtil
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormPiezometerDaeau])
trait PiezometerDaeau {
  def getAllCodes(): Seq[PiezometerCode]

  def getAllOldOrNewBssCodes(): Seq[PiezometerCode]

  /** By BSS code. */
  def getWithLinks(code: String): Option[PiezometerWithLinks]

  def update(piezometer: PiezometerWithLinks, user: String): Int

  def updateWC(piezometer: PiezometerWithLinks, user: String)(implicit c: Connection): Int

  /** Creates the piezometer (a new id, its own is ignored); returns the rows inserted and the new id. */
  def insert(piezometer: PiezometerWithLinks, user: String): Option[(Int, Int)]

  def insertWC(piezometer: PiezometerWithLinks, user: String)(implicit c: Connection): Option[(Int, Int)]
  /** By code (codebss). */
  def find(code: String): Option[PiezometerCode]
}

@Singleton
class AnormPiezometerDaeau @Inject()(database: Database) extends PiezometerDaeau {
  override def getAllCodes(): Seq[PiezometerCode] = database.withConnection { implicit c =>
    SQL"SELECT codepiezometre, codebss FROM piezometres WHERE codebss IS NOT NULL ORDER BY codepiezometre".as(PiezometerCode.parser.*)
  }

  override def getAllOldOrNewBssCodes(): Seq[PiezometerCode] = database.withConnection { implicit c =>
    SQL"""SELECT DISTINCT codestation, referenceinterne FROM stations_intervenants
          WHERE typestation = ${StationTypeUtil.PIEZOMETRY} AND referenceinterne IS NOT NULL ORDER BY codestation"""
      .as(PiezometerCode.parser.*)
  }

  private val parser: RowParser[PiezometerWithLinks] =
    get[Option[String]]("codebss") ~ get[Int]("codepiezometre") ~ get[Option[String]]("nom") ~ get[Option[Int]]("codenature") ~
      get[Option[DateTime]]("datecreation") ~ get[Option[DateTime]]("datefin") ~ get[Option[Double]]("x") ~ get[Option[Double]]("y") ~
      get[Option[Int]]("typeprojection") ~ get[Option[Double]]("altitude") ~ get[Option[String]]("commentaire") ~
      get[Option[String]]("codecommune") ~ get[Option[String]]("designation") ~ get[Option[String]]("typepointeau") ~
      get[Option[String]]("adresse") ~ get[Option[Int]]("modegisement") ~ get[Option[Int]]("cotechronique") ~
      get[Option[Int]]("jobexecutionid") map {
      case code ~ id ~ name ~ nature ~ creation ~ close ~ x ~ y ~ projection ~ altitude ~ comments ~ town ~ designation ~ pointType ~
        address ~ fieldMode ~ cote ~ job =>
        PiezometerWithLinks(code, Some(id), name, nature, creation, close, x, y, projection, altitude, comments, town, designation,
          pointType, address, fieldMode, cote, job)
    }

  override def getWithLinks(code: String): Option[PiezometerWithLinks] = database.withConnection { implicit c =>
    SQL"""SELECT codebss, codepiezometre, nom, codenature, datecreation, datefin, x, y, typeprojection, altitude, commentaire,
            codecommune, designation, typepointeau, adresse, modegisement, cotechronique, jobexecutionid
          FROM piezometres WHERE codebss = $code ORDER BY codepiezometre LIMIT 1""".as(parser.singleOpt)
  }

  override def update(piezometer: PiezometerWithLinks, user: String): Int = database.withConnection(implicit c => updateWC(piezometer, user))

  override def updateWC(p: PiezometerWithLinks, user: String)(implicit c: Connection): Int =
    SQL"""UPDATE piezometres SET codebss = ${p.code}, nom = ${p.name}, codenature = ${p.nature},
            datecreation = ${p.creationDate.map(_.toDate)}, datefin = ${p.closeDate.map(_.toDate)}, x = ${p.x}, y = ${p.y},
            typeprojection = ${p.projection}, altitude = ${p.altitude}, commentaire = ${p.comments}, codecommune = ${p.townCode},
            designation = ${p.designation}, typepointeau = ${p.waterPointType}, adresse = ${p.address},
            modegisement = ${p.fieldMode}, cotechronique = ${p.measureCote}, jobexecutionid = ${p.jobExecutionId},
            loginmaj = $user, datemaj = now()
          WHERE codepiezometre = ${p.id}""".executeUpdate()

  override def insert(piezometer: PiezometerWithLinks, user: String): Option[(Int, Int)] =
    database.withConnection(implicit c => insertWC(piezometer, user))

  override def insertWC(p: PiezometerWithLinks, user: String)(implicit c: Connection): Option[(Int, Int)] = {
    val id = SQL"SELECT coalesce(max(codepiezometre), 0) + 1 FROM piezometres".as(scalar[Int].single)
    val inserted = SQL"""INSERT INTO piezometres (codepiezometre, codebss, nom, codenature, datecreation, datefin, x, y,
            typeprojection, altitude, commentaire, codecommune, designation, typepointeau, adresse, modegisement, cotechronique,
            jobexecutionid, loginmaj, datemaj)
          VALUES ($id, ${p.code}, ${p.name}, ${p.nature}, ${p.creationDate.map(_.toDate)}, ${p.closeDate.map(_.toDate)}, ${p.x},
            ${p.y}, ${p.projection}, ${p.altitude}, ${p.comments}, ${p.townCode}, ${p.designation}, ${p.waterPointType},
            ${p.address}, ${p.fieldMode}, ${p.measureCote}, ${p.jobExecutionId}, $user, now())""".executeUpdate()
    Some((inserted, id))
  }

  override def find(code: String): Option[PiezometerCode] = database.withConnection { implicit c =>
    SQL"SELECT codepiezometre, codebss FROM piezometres WHERE codebss = $code ORDER BY codepiezometre LIMIT 1".as(PiezometerCode.parser.singleOpt)
  }
}
