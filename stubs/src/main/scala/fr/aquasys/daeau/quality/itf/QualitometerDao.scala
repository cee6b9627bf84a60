// Stand-in for the maker's library fr.aquasys (not available): the quality stations (qualitometres, their network
// links in lien_qualito_reseaux, their water bodies in stations_masses_eau, the other BSS codes their producers know them by in stations_intervenants), their
// sampling points (qualitometres_points) and their events (qualitometres_evenements).
package fr.aquasys.daeau.quality.itf

import java.sql.Connection

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.domain.QualitometerWithLinks
import fr.aquasys.daeau.quality.model.{Qualitometer, QualitometerCode, QualitometerEvent, QualitometerPoint}
import fr.aquasys.daeau.station.links.watermass.StationWatermassDao
import fr.aquasys.utils.StationTypeUtil
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

import scala.util.Try

@ImplementedBy(classOf[AnormQualitometerDao])
trait QualitometerDao {
  /** By code (codebss). */
  def get(code: String): Option[Qualitometer]

  /** By one of the other codes its producers know it by. */
  def getInternalReferenceByCode(code: String): Option[Qualitometer]

  /** By internal reference, else by code. */
  def findStation(code: String, internalReference: String): Option[Qualitometer]

  def getAllCodes(): Seq[QualitometerCode]

  def getAllOldOrNewBssCodes(): Seq[QualitometerCode]

  /** The rows inserted and the new station's id. */
  def insert(q: QualitometerWithLinks): Option[(Int, Double)]

  def insertWC(q: QualitometerWithLinks)(implicit c: Connection): Option[(Int, Double)]

  def update(q: QualitometerWithLinks): Int

  def updateWC(q: QualitometerWithLinks)(implicit c: Connection): Int

  /** The station's code (codebss). */
  def getBSSCode(id: Double): Option[String]

  def getWithLinks(id: Int): Option[QualitometerWithLinks]

  def updateLocalisation(user: String, id: Double, x: Double, y: Double, projection: Int): Int
}

@Singleton
class AnormQualitometerDao @Inject()(database: Database, stationWatermassDao: StationWatermassDao) extends QualitometerDao {
  private val columns = "codequalitometre, codebss, nom, nature, datecreation, datefermeture, x, y, typeprojection, altitude, " +
    "commentaire, codecommune, designation, finalite, type_qualitometre, adresse, localisation, typestation, type_fr, jobexecutionid"

  private val parser: RowParser[Qualitometer] = (SqlParser.get[Double]("codequalitometre") ~ SqlParser.get[Option[String]]("codebss") ~
    SqlParser.get[Option[String]]("nom") ~ SqlParser.get[Option[Double]]("nature") ~ SqlParser.get[Option[DateTime]]("datecreation") ~
    SqlParser.get[Option[DateTime]]("datefermeture") ~ SqlParser.get[Option[Double]]("x") ~ SqlParser.get[Option[Double]]("y") ~
    SqlParser.get[Option[Double]]("typeprojection") ~ SqlParser.get[Option[Double]]("altitude") ~ SqlParser.get[Option[String]]("commentaire") ~
    SqlParser.get[Option[String]]("codecommune") ~ SqlParser.get[Option[String]]("designation") ~ SqlParser.get[Option[String]]("finalite") ~
    SqlParser.get[Option[Double]]("type_qualitometre") ~ SqlParser.get[Option[String]]("adresse") ~ SqlParser.get[Option[String]]("localisation") ~
    SqlParser.get[Option[String]]("typestation") ~ SqlParser.get[Option[Double]]("type_fr") ~ SqlParser.get[Option[Int]]("jobexecutionid")).map {
    case id ~ code ~ name ~ nature ~ creation ~ close ~ x ~ y ~ projection ~ altitude ~ comment ~ townCode ~ designation ~
      finality ~ qualitometerType ~ address ~ location ~ stationType ~ frType ~ job =>
      Qualitometer(id, code.getOrElse(""), name, nature, creation, close, x, y, projection, altitude, comment, townCode,
        designation, finality = finality, qualitometerType = qualitometerType, address = address, location = location,
        stationType = stationType, frType = frType, jobExecutionId = job)
  }

  override def get(code: String): Option[Qualitometer] = database.withConnection { implicit c =>
    SQL(s"SELECT $columns FROM qualitometres WHERE codebss = {code} ORDER BY codequalitometre LIMIT 1").on("code" -> code)
      .as(parser.singleOpt)
  }

  override def getInternalReferenceByCode(code: String): Option[Qualitometer] = database.withConnection { implicit c =>
    SQL(s"""SELECT $columns FROM qualitometres WHERE codequalitometre IN (SELECT codestation FROM stations_intervenants
            WHERE typestation = {type} AND referenceinterne = {code}) ORDER BY codequalitometre LIMIT 1""")
      .on("type" -> StationTypeUtil.QUALITY, "code" -> code).as(parser.singleOpt)
  }

  override def findStation(code: String, internalReference: String): Option[Qualitometer] =
    getInternalReferenceByCode(internalReference).orElse(get(code))

  override def getAllCodes(): Seq[QualitometerCode] = database.withConnection { implicit c =>
    SQL"SELECT codequalitometre, codebss FROM qualitometres WHERE codebss IS NOT NULL ORDER BY codequalitometre"
      .as((double(1) ~ str(2)).map { case id ~ code => QualitometerCode(id, code) }.*)
  }

  override def getAllOldOrNewBssCodes(): Seq[QualitometerCode] = database.withConnection { implicit c =>
    SQL"""SELECT DISTINCT codestation, referenceinterne FROM stations_intervenants
          WHERE typestation = ${StationTypeUtil.QUALITY} AND referenceinterne IS NOT NULL ORDER BY codestation"""
      .as((double(1) ~ str(2)).map { case id ~ code => QualitometerCode(id, code) }.*)
  }

  override def insert(q: QualitometerWithLinks): Option[(Int, Double)] = database.withTransaction(implicit c => insertWC(q))

  override def insertWC(q: QualitometerWithLinks)(implicit c: Connection): Option[(Int, Double)] = {
    val id = q.id.getOrElse(SQL"SELECT coalesce(max(codequalitometre), 0) + 1 FROM qualitometres".as(scalar[Double].single))
    val rows = SQL"""INSERT INTO qualitometres (codequalitometre, codebss, nom, nature, datecreation, datefermeture, x, y,
                       typeprojection, altitude, commentaire, codecommune, designation, finalite, type_qualitometre, adresse,
                       localisation, typestation, type_fr, jobexecutionid, loginmaj, datemaj)
                     VALUES ($id, ${q.code}, ${q.name}, ${q.nature}, ${q.creation.map(_.toDate)}, ${q.close.map(_.toDate)},
                       ${q.x}, ${q.y}, ${q.projection}, ${q.altitude}, ${q.comment}, ${q.townCode}, ${q.designation},
                       ${q.finality}, ${q.qualitometerType}, ${q.address}, ${q.location}, ${q.stationType}, ${q.frType},
                       ${q.jobExecutionId}, ${q.updateLogin}, now())""".executeUpdate()
    setLinks(id, q)
    Some((rows, id))
  }

  override def update(q: QualitometerWithLinks): Int = database.withTransaction(implicit c => updateWC(q))

  override def updateWC(q: QualitometerWithLinks)(implicit c: Connection): Int = {
    val id = q.id.orElse(q.code.flatMap(code =>
      SQL"SELECT codequalitometre FROM qualitometres WHERE codebss = $code ORDER BY codequalitometre LIMIT 1".as(scalar[Double].singleOpt)))
    id.map { id =>
      val rows = SQL"""UPDATE qualitometres SET codebss = coalesce(${q.code}, codebss), nom = ${q.name}, nature = ${q.nature},
                         datecreation = ${q.creation.map(_.toDate)}, datefermeture = ${q.close.map(_.toDate)}, x = ${q.x},
                         y = ${q.y}, typeprojection = ${q.projection}, altitude = ${q.altitude}, commentaire = ${q.comment},
                         codecommune = ${q.townCode}, designation = ${q.designation}, finalite = ${q.finality},
                         type_qualitometre = ${q.qualitometerType}, adresse = ${q.address}, localisation = ${q.location},
                         typestation = ${q.stationType}, type_fr = ${q.frType}, jobexecutionid = ${q.jobExecutionId},
                         loginmaj = ${q.updateLogin}, datemaj = now()
                       WHERE codequalitometre = $id""".executeUpdate()
      setLinks(id, q)
      rows
    }.getOrElse(0)
  }

  private def setLinks(id: Double, q: QualitometerWithLinks)(implicit c: Connection): Unit = {
    q.link_networks.foreach { networks =>
      SQL"DELETE FROM lien_qualito_reseaux WHERE codequalitometre = $id".executeUpdate()
      networks.foreach(n => SQL"""INSERT INTO lien_qualito_reseaux (codequalitometre, codereseau, datedebut, datefin)
                                  VALUES ($id, ${n.idNetwork}, ${n.startDate.map(_.toDate)}, ${n.endDate.map(_.toDate)})""".executeUpdate())
    }
    q.link_watermasses.foreach(stationWatermassDao.setWatermassesWC(StationTypeUtil.QUALITY, id.toInt, _))
  }

  override def getBSSCode(id: Double): Option[String] = database.withConnection { implicit c =>
    SQL"SELECT codebss FROM qualitometres WHERE codequalitometre = $id".as(scalar[Option[String]].singleOpt).flatten
  }

  override def getWithLinks(id: Int): Option[QualitometerWithLinks] = database.withConnection { implicit c =>
    SQL(s"SELECT $columns FROM qualitometres WHERE codequalitometre = {id}").on("id" -> id).as(parser.singleOpt)
      .map(QualitometerWithLinks(_))
  }

  override def updateLocalisation(user: String, id: Double, x: Double, y: Double, projection: Int): Int = database.withConnection { implicit c =>
    SQL"""UPDATE qualitometres SET x = $x, y = $y, typeprojection = $projection, loginmaj = $user, datemaj = now()
          WHERE codequalitometre = $id""".executeUpdate()
  }
}

@ImplementedBy(classOf[AnormQualitometerPointDao])
trait QualitometerPointDao {
  /** The station's points of that code or default support, None when it has none. */
  def find(qualitometerId: Double, code: Option[String], identifier: Option[String]): Option[Seq[QualitometerPoint]]

  /** Inserts the point numbered after the station's last one, and returns it with its number. */
  def insert(p: QualitometerPoint): QualitometerPoint

  def insertWC(p: QualitometerPoint)(implicit c: Connection): QualitometerPoint

  def getCountWC(qualitometerId: Double)(implicit c: Connection): Int

  /** Moves the start date of the station's points of that code. */
  def updateDate(qualitometerId: Double, code: Option[String], start: Option[DateTime]): Int

  def get(qualitometerId: Double): Seq[QualitometerPoint]

  /** The station's points of that default support at these coordinates. */
  def getBySupport(qualitometerId: Int, support: Int, x: Option[Double], y: Option[Double]): Seq[QualitometerPoint]

  /** Updates the point of that station and number. */
  def update(p: QualitometerPoint): Int
}

@Singleton
class AnormQualitometerPointDao @Inject()(database: Database) extends QualitometerPointDao {
  private val parser: RowParser[QualitometerPoint] = (SqlParser.get[Double]("codequalitometre") ~ SqlParser.get[Option[Double]]("codepoint") ~
    SqlParser.get[Option[Double]]("profdebut") ~ SqlParser.get[Option[Double]]("proffin") ~ SqlParser.get[Option[DateTime]]("datedebut") ~
    SqlParser.get[Option[DateTime]]("datefin") ~ SqlParser.get[Option[String]]("commentaire") ~ SqlParser.get[Option[Double]]("x") ~ SqlParser.get[Option[Double]]("y") ~
    SqlParser.get[Option[Double]]("codesupportdefaut") ~ SqlParser.get[Option[String]]("nom") ~ SqlParser.get[Option[String]]("code") ~
    SqlParser.get[Option[String]]("identifiant") ~ SqlParser.get[Option[Double]]("typeprojection")).map {
    case q ~ p ~ sd ~ ed ~ s ~ e ~ com ~ x ~ y ~ sup ~ n ~ code ~ ident ~ proj =>
      QualitometerPoint(q, p, sd, ed, s, e, com, x, y, sup, n, code, ident, proj)
  }

  override def find(qualitometerId: Double, code: Option[String], identifier: Option[String]): Option[Seq[QualitometerPoint]] =
    database.withConnection { implicit c =>
      val support = code.flatMap(s => Try(s.toDouble).toOption)
      Some(SQL"""SELECT * FROM qualitometres_points WHERE codequalitometre = $qualitometerId
                 AND ($code IS NULL OR code = $code OR codesupportdefaut = $support)
                 AND ($identifier IS NULL OR identifiant = $identifier) ORDER BY codepoint""".as(parser.*)).filter(_.nonEmpty)
    }

  override def insert(p: QualitometerPoint): QualitometerPoint = database.withConnection(implicit c => insertWC(p))

  override def insertWC(p: QualitometerPoint)(implicit c: Connection): QualitometerPoint = {
    val codepoint = p.codepoint.getOrElse(SQL"""SELECT coalesce(max(codepoint), 0) + 1 FROM qualitometres_points
                                               WHERE codequalitometre = ${p.codequalitometre}""".as(scalar[Double].single))
    SQL"""INSERT INTO qualitometres_points (codequalitometre, codepoint, identifiant, nom, datedebut, datefin, profdebut, proffin,
            code, codesupportdefaut, commentaire, x, y, typeprojection)
          VALUES (${p.codequalitometre}, $codepoint, ${p.identifier}, ${p.name}, ${p.start.map(_.toDate)}, ${p.end.map(_.toDate)},
            ${p.startDepth}, ${p.endDepth}, ${p.code}, ${p.support}, ${p.comment}, ${p.x}, ${p.y}, ${p.projection})""".executeUpdate()
    p.copy(codepoint = Some(codepoint))
  }

  override def getCountWC(qualitometerId: Double)(implicit c: Connection): Int =
    SQL"SELECT count(*) FROM qualitometres_points WHERE codequalitometre = $qualitometerId".as(scalar[Int].single)

  override def updateDate(qualitometerId: Double, code: Option[String], start: Option[DateTime]): Int = database.withConnection { implicit c =>
    SQL"""UPDATE qualitometres_points SET datedebut = ${start.map(_.toDate)} WHERE codequalitometre = $qualitometerId
          AND code = $code""".executeUpdate()
  }

  override def get(qualitometerId: Double): Seq[QualitometerPoint] = database.withConnection { implicit c =>
    SQL"SELECT * FROM qualitometres_points WHERE codequalitometre = $qualitometerId ORDER BY codepoint".as(parser.*)
  }

  override def getBySupport(qualitometerId: Int, support: Int, x: Option[Double], y: Option[Double]): Seq[QualitometerPoint] =
    database.withConnection { implicit c =>
      SQL"""SELECT * FROM qualitometres_points WHERE codequalitometre = $qualitometerId AND codesupportdefaut = $support
            AND x IS NOT DISTINCT FROM $x AND y IS NOT DISTINCT FROM $y ORDER BY codepoint""".as(parser.*)
    }

  override def update(p: QualitometerPoint): Int = database.withConnection { implicit c =>
    SQL"""UPDATE qualitometres_points SET identifiant = ${p.identifier}, nom = ${p.name}, datedebut = ${p.start.map(_.toDate)},
            datefin = ${p.end.map(_.toDate)}, profdebut = ${p.startDepth}, proffin = ${p.endDepth}, code = ${p.code},
            codesupportdefaut = ${p.support}, commentaire = ${p.comment}, x = ${p.x}, y = ${p.y}, typeprojection = ${p.projection}
          WHERE codequalitometre = ${p.codequalitometre} AND codepoint = ${p.codepoint}""".executeUpdate()
  }
}

@ImplementedBy(classOf[AnormQualitometerEventDao])
trait QualitometerEventDao {
  /** Replaces the station's events by these ones. */
  def setQualitometerEventsWC(qualitometerId: Double, events: Seq[QualitometerEvent])(implicit c: Connection): Int
}

@Singleton
class AnormQualitometerEventDao @Inject()() extends QualitometerEventDao {
  override def setQualitometerEventsWC(qualitometerId: Double, events: Seq[QualitometerEvent])(implicit c: Connection): Int = {
    SQL"DELETE FROM qualitometres_evenements WHERE codequalitometre = $qualitometerId".executeUpdate()
    events.zipWithIndex.map { case (e, i) =>
      SQL"""INSERT INTO qualitometres_evenements (codequalitometre, codeevenement, dateevenement, commentaire, typeevenement)
            VALUES ($qualitometerId, ${i + 1}, ${e.date.map(_.toDate)}, ${e.comment}, ${e.eventType})""".executeUpdate()
    }.sum
  }
}
