// Stand-in for the maker's library fr.aquasys (not available): the supports' referential (table supports), the
// support of each fraction (fractions.codesupport). The
// positions the callers leave None and whose meaning they don't show are named pN.
package fr.aquasys.daeau.referentials.support

package domain {
  import org.joda.time.DateTime

  case class SupportInput(code: String, name: Option[String] = None, p3: Option[String] = None, dateCreation: Option[DateTime] = None,
                          dateMaj: Option[DateTime] = None, p6: Option[String] = None, p7: Option[String] = None,
                          p8: Option[String] = None, sandreCdTypeSupport: Option[String] = None, codeExecMaj: Option[Long] = None)
}

package itf {
  import java.sql.Connection

  import anorm.SqlParser._
  import anorm._
  import com.google.inject.ImplementedBy
  import fr.aquasys.daeau.referentials.support.domain.SupportInput
  import javax.inject.{Inject, Singleton}
  import org.joda.time.DateTime
  import play.api.db.Database

  @ImplementedBy(classOf[AnormSupportDao])
  trait SupportDao {
    def get(code: String)(implicit c: Connection): Option[SupportInput]

    def updateWithConnection(support: SupportInput)(implicit c: Connection): Int

    def createWC(support: SupportInput)(implicit c: Connection): Int

    /** Fraction code -> code of the support it is a fraction of (fractions.codesupport). */
    def getFractionSupportMap(): Map[String, String]
  }

  @Singleton
  class AnormSupportDao @Inject()(database: Database) extends SupportDao {
    override def get(code: String)(implicit c: Connection): Option[SupportInput] =
      SQL"SELECT code, nom, datecreation, datemaj, statut, jobexecutionid FROM supports WHERE code = $code"
        .as((str(1) ~ str(2).? ~ SqlParser.get[Option[DateTime]](3) ~ SqlParser.get[Option[DateTime]](4) ~ str(5).? ~ SqlParser.get[Option[Long]](6)).map {
          case code ~ name ~ creation ~ update ~ status ~ job => SupportInput(code, name, None, creation, update, sandreCdTypeSupport = status, codeExecMaj = job)
        }.singleOpt)

    override def updateWithConnection(s: SupportInput)(implicit c: Connection): Int =
      SQL"""UPDATE supports SET nom = ${s.name}, datemaj = ${s.dateMaj.map(_.toDate)}, statut = ${s.sandreCdTypeSupport},
            jobexecutionid = ${s.codeExecMaj} WHERE code = ${s.code}""".executeUpdate()

    override def createWC(s: SupportInput)(implicit c: Connection): Int =
      SQL"""INSERT INTO supports (code, nom, datecreation, datemaj, statut, jobexecutionid)
            VALUES (${s.code}, ${s.name}, ${s.dateCreation.map(_.toDate)}, ${s.dateMaj.map(_.toDate)}, ${s.sandreCdTypeSupport},
              ${s.codeExecMaj})""".executeUpdate()

    override def getFractionSupportMap(): Map[String, String] = database.withConnection { implicit c =>
      SQL"SELECT code, codesupport FROM fractions WHERE codesupport IS NOT NULL".as((str(1) ~ str(2)).map { case f ~ s => f -> s }.*).toMap
    }
  }
}
