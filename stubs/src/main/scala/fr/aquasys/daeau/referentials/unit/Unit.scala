// Stand-in for the maker's library fr.aquasys (not available): the units' referential (table unites).
package fr.aquasys.daeau.referentials.unit

package model {
  import org.joda.time.DateTime

  /** A unit; callers build it with 12 positional values or with the named extras, which are not stored. */
  case class UnitInput(code: String,
                       name: Option[String] = None,
                       symbol: Option[String] = None,
                       comment: Option[String] = None,
                       creationDate: Option[DateTime] = None,
                       updateDate: Option[DateTime] = None,
                       updateLogin: Option[String] = None,
                       internationalName: Option[String] = None,
                       internationalSymbol: Option[String] = None,
                       validity: Option[String] = None,
                       author: Option[String] = None,
                       jobExecutionId: Option[Long] = None,
                       groupeId: Option[String] = None,
                       companyId: Option[String] = None,
                       microFicheCodeFichierTechnique: Option[String] = None,
                       microFicheRefUrl: Option[String] = None,
                       refMicroFiche: Option[String] = None,
                       institutionId: Option[String] = None,
                       ugbCode: Option[String] = None,
                       networkManagerId: Option[String] = None,
                       servicePrincipalCode: Option[String] = None)
}

package itf {
  import java.sql.Connection

  import anorm.SqlParser._
  import anorm._
  import com.google.inject.ImplementedBy
  import fr.aquasys.daeau.referentials.unit.model.UnitInput
  import javax.inject.{Inject, Singleton}
  import org.joda.time.DateTime
  import play.api.db.Database

  @ImplementedBy(classOf[AnormUnitDao])
  trait UnitDao {
    def getUnitWC(code: String)(implicit c: Connection): Option[UnitInput]

    def updateWC(unit: UnitInput)(implicit c: Connection): Int

    def createWC(unit: UnitInput)(implicit c: Connection): Int

    /** The unit of that symbol. */
    def getUnit(symbol: String): Option[UnitInput]

    /** The code of the unit of that symbol or name. */
    def getCodeUnite(symbol: String, name: String): Option[String]

    /** Creates the unit; its code and the rows inserted. */
    def create(unit: UnitInput): (String, Int)
  }

  @Singleton
  class AnormUnitDao @Inject()(database: Database) extends UnitDao {
    private val parser = (str("code") ~ str("nom").? ~ str("symbole").? ~ str("commentaire").? ~ get[Option[DateTime]]("datecreation") ~
      get[Option[DateTime]]("datemaj") ~ str("loginmaj").? ~ str("validite").? ~ get[Option[Long]]("jobexecutionid")).map {
      case code ~ name ~ symbol ~ comment ~ creation ~ update ~ login ~ validity ~ job =>
        UnitInput(code, name, symbol, comment, creation, update, login, validity = validity, jobExecutionId = job)
    }

    override def getUnitWC(code: String)(implicit c: Connection): Option[UnitInput] =
      SQL"SELECT * FROM unites WHERE code = $code".as(parser.singleOpt)

    override def updateWC(u: UnitInput)(implicit c: Connection): Int =
      SQL"""UPDATE unites SET nom = ${u.name}, symbole = ${u.symbol}, commentaire = ${u.comment}, datemaj = ${u.updateDate.map(_.toDate)},
            loginmaj = ${u.updateLogin}, validite = ${u.validity}, jobexecutionid = ${u.jobExecutionId} WHERE code = ${u.code}""".executeUpdate()

    override def createWC(u: UnitInput)(implicit c: Connection): Int =
      SQL"""INSERT INTO unites (code, nom, symbole, commentaire, datecreation, datemaj, loginmaj, validite, jobexecutionid)
            VALUES (${u.code}, ${u.name}, ${u.symbol}, ${u.comment}, ${u.creationDate.map(_.toDate)}, ${u.updateDate.map(_.toDate)},
            ${u.updateLogin}, ${u.validity}, ${u.jobExecutionId})""".executeUpdate()

    override def getUnit(symbol: String): Option[UnitInput] = database.withConnection { implicit c =>
      SQL"SELECT * FROM unites WHERE symbole = $symbol ORDER BY code LIMIT 1".as(parser.singleOpt)
    }

    override def getCodeUnite(symbol: String, name: String): Option[String] = database.withConnection { implicit c =>
      SQL"SELECT code FROM unites WHERE symbole = $symbol OR nom = $name ORDER BY code LIMIT 1".as(scalar[String].singleOpt)
    }

    override def create(unit: UnitInput): (String, Int) = database.withConnection(implicit c => (unit.code, createWC(unit)))
  }
}
