// Stand-in for the maker's library fr.aquasys (not available): the Sandre codes' referential (table codes_sandre:
// one label per field and code), and the fields the imports create codes in.
package fr.aquasys.daeau.referentials.sandreCode

package model {
  import org.joda.time.DateTime

  case class SandreCode(field: String,
                        code: Int,
                        name: String,
                        mnemonique: Option[String] = None,
                        comment: Option[String] = None,
                        reference: Option[String] = None,
                        parentCode: Option[String] = None,
                        status: Option[String] = None,
                        startDate: Option[DateTime] = None,
                        endDate: Option[DateTime] = None,
                        updateDate: Option[DateTime] = None,
                        jobExecutionId: Option[Long] = None,
                        createdBy: Option[String] = None,
                        creationDate: Option[DateTime] = None)
}

package dao {
  import anorm.SqlParser._
  import anorm._
  import com.google.inject.ImplementedBy
  import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
  import javax.inject.{Inject, Singleton}
  import play.api.db.Database

  @ImplementedBy(classOf[AnormSandreCodeDao])
  trait SandreCodeDao {
    def getAll(): Seq[SandreCode]

    /** The codes of one field, by code. */
    def getSandreList(field: String): Seq[SandreCode]

    /** Creates the code unless the field already has it; returns the rows inserted. */
    def createSandreCode(sandreCode: SandreCode): Int

    /** The code of that field and label. */
    def findByLibelle(field: String, label: String): Option[SandreCode]

    /** The code whose referential code (reference) is this one. */
    def findByCodeReferencial(reference: String): Option[SandreCode]

    /** Inserts the code when its field has no code of that number yet. */
    def createSandreCodeWC(sandreCode: SandreCode)(implicit c: java.sql.Connection): Int

    /** Adds the label to its field under the field's next code; that code. */
    def createSandreCodeFromLabel(sandreCode: SandreCode, user: Option[String]): Int
  }

  @Singleton
  class AnormSandreCodeDao @Inject()(database: Database) extends SandreCodeDao {
    private val parser: RowParser[SandreCode] =
      get[String]("champ") ~ get[Int]("code") ~ get[Option[String]]("libelle") ~ get[Option[String]]("mnemonique") map {
        case field ~ code ~ name ~ mnemonique => SandreCode(field, code, name.getOrElse(""), mnemonique)
      }

    override def getAll(): Seq[SandreCode] = database.withConnection { implicit c =>
      SQL"SELECT champ, code, libelle, mnemonique FROM codes_sandre ORDER BY champ, code".as(parser.*)
    }

    override def getSandreList(field: String): Seq[SandreCode] = database.withConnection { implicit c =>
      SQL"SELECT champ, code, libelle, mnemonique FROM codes_sandre WHERE champ = $field ORDER BY code".as(parser.*)
    }

    override def createSandreCode(sandreCode: SandreCode): Int = database.withConnection(implicit c => createSandreCodeWC(sandreCode))

    override def findByLibelle(field: String, label: String): Option[SandreCode] = database.withConnection { implicit c =>
      SQL"SELECT champ, code, libelle, mnemonique FROM codes_sandre WHERE champ = $field AND libelle = $label ORDER BY code LIMIT 1"
        .as(parser.singleOpt)
    }

    override def findByCodeReferencial(reference: String): Option[SandreCode] = database.withConnection { implicit c =>
      SQL"SELECT champ, code, libelle, mnemonique FROM codes_sandre WHERE reference = $reference ORDER BY champ, code LIMIT 1"
        .as(parser.singleOpt).map(_.copy(reference = Some(reference)))
    }

    override def createSandreCodeWC(s: SandreCode)(implicit c: java.sql.Connection): Int =
      SQL"""INSERT INTO codes_sandre (champ, code, libelle, mnemonique, reference) VALUES (${s.field}, ${s.code}, ${s.name},
            ${s.mnemonique}, ${s.reference}) ON CONFLICT (champ, code) DO NOTHING""".executeUpdate()

    override def createSandreCodeFromLabel(s: SandreCode, user: Option[String]): Int = database.withTransaction { implicit c =>
      val code = SQL"SELECT coalesce(max(code), 0) + 1 FROM codes_sandre WHERE champ = ${s.field}".as(scalar[Int].single)
      createSandreCodeWC(s.copy(code = code))
      code
    }
  }
}

package constants {
  /** Fields (champ) of the codes the imports create. */
  object SandreConstants {
    val PROJECTION = "PROJECTION"
    val USAGES_GENERAL = "USAGES"
  }
}
