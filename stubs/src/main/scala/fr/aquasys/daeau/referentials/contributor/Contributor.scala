// Stand-in for the maker's library fr.aquasys (not available): the contributors' referential (table intervenants).
package fr.aquasys.daeau.referentials.contributor

package model {
  import play.api.libs.json._

  case class Contributor(id: Int,
                         name: Option[String] = None,
                         siret: Option[String] = None,
                         sandre: Option[String] = None,
                         mnemonic: Option[String] = None,
                         road: Option[String] = None,
                         addressComplement: Option[String] = None,
                         postalCode: Option[String] = None,
                         city: Option[String] = None,
                         cityCode: Option[String] = None,
                         comments: Option[String] = None)

  case class ContributorLight(id: Option[Int], siret: Option[String], name: Option[String], sandreCode: Option[String],
                              jobExecutionId: Option[Long], user: Option[String] = None)

  /** A contributor of the Sandre referential, as the back office gives it (JSON keys = field names). */
  case class ContributorSandre(code: Option[String] = None,
                               name: Option[String] = None,
                               siret: Option[String] = None,
                               mnemonic: Option[String] = None,
                               road: Option[String] = None,
                               addressComplement: Option[String] = None,
                               codepostal: Option[String] = None,
                               city: Option[String] = None,
                               cityCode: Option[String] = None,
                               status: Option[String] = None)

  object ContributorSandre {
    val interFormat: Format[ContributorSandre] = Json.using[Json.WithDefaultValues].format[ContributorSandre]
  }
}

package domain {
  import org.joda.time.DateTime

  /** A contributor to create (positional callers give up to 46 values). */
  case class ContributorInput(name: Option[String] = None,
                              siret: Option[String] = None,
                              sandreCode: Option[String] = None,
                              mnemonic: Option[String] = None,
                              status: Option[String] = None,
                              creationDate: Option[DateTime] = None,
                              updateDate: Option[DateTime] = None,
                              author: Option[String] = None,
                              postalBox: Option[String] = None,
                              road: Option[String] = None,
                              addressComplement: Option[String] = None,
                              statePlace: Option[String] = None,
                              city: Option[String] = None,
                              department: Option[String] = None,
                              comments: Option[String] = None,
                              domain: Option[Int] = None,
                              email: Option[String] = None,
                              phoneTel: Option[String] = None,
                              fax: Option[String] = None,
                              mobile: Option[String] = None,
                              cityCode: Option[String] = None,
                              cedexCode: Option[String] = None,
                              otherReference: Option[String] = None,
                              x: Option[Double] = None,
                              y: Option[Double] = None,
                              projection: Option[Int] = None,
                              website: Option[String] = None,
                              legalStatus: Option[String] = None,
                              activityCode: Option[String] = None,
                              structureType: Option[Int] = None,
                              parentId: Option[Int] = None,
                              country: Option[String] = None,
                              postalCode: Option[String] = None,
                              contactCode: Option[Int] = None,
                              sandreStatus: Option[String] = None,
                              sandreCreationDate: Option[DateTime] = None,
                              sandreUpdateDate: Option[DateTime] = None,
                              sandreAuthor: Option[String] = None,
                              internalReference: Option[String] = None,
                              oldSandreCode: Option[String] = None,
                              agencyCode: Option[String] = None,
                              dataOrigin: Option[String] = None,
                              confidential: Option[Boolean] = None,
                              endDate: Option[DateTime] = None,
                              closeComment: Option[String] = None,
                              jobExecutionId: Option[Long] = None)
}

package itf {
  import anorm.SqlParser._
  import anorm._
  import com.google.inject.ImplementedBy
  import fr.aquasys.daeau.referentials.contributor.domain.ContributorInput
  import fr.aquasys.daeau.referentials.contributor.model.{Contributor, ContributorLight, ContributorSandre}
  import javax.inject.{Inject, Singleton}
  import play.api.db.Database

  @ImplementedBy(classOf[AnormContributorsDao])
  trait ContributorsDao {
    /** By id, siret or Sandre code. */
    def get(code: String): Option[Contributor]

    def getByNom(name: String): Option[Int]

    def insert(contributor: ContributorInput, user: Option[String]): Option[Int]

    def getAll(): Seq[Contributor]

    def getAllWithSandreCode(): Seq[ContributorLight]

    /** Updates the contributors known by Sandre code or siret, inserts the others when createMissing; empty
     * entries are skipped. Returns (updated, inserted). */
    def synchro(contributors: Seq[ContributorSandre], createMissing: Boolean, user: Option[String]): (Int, Int)

    def updateLocalisation(user: String, siret: String, x: Double, y: Double, projection: Int): Int

    /** setClause: a SQL SET clause the caller built, values escaped. */
    def updateAdres(setClause: String, siret: String): Int

    def getWithId(id: Int): Option[Contributor]

    def getContributorWithSiret(siret: String): Seq[ContributorLight]

    /** Each contributor found by siret, else by Sandre code, else inserted; returned with its id. */
    def createContributors(contributors: Seq[ContributorLight], user: Option[String]): Seq[ContributorLight]
  }

  @Singleton
  class AnormContributorsDao @Inject()(database: Database) extends ContributorsDao {
    private val columns = "codeintervenant, nom, siret, codesandre, sigle, rue, complementrue, codepostal, ville, codecommune, commentaire"

    private val parser: RowParser[Contributor] =
      SqlParser.get[Int]("codeintervenant") ~ SqlParser.get[Option[String]]("nom") ~ SqlParser.get[Option[String]]("siret") ~ SqlParser.get[Option[String]]("codesandre") ~
        SqlParser.get[Option[String]]("sigle") ~ SqlParser.get[Option[String]]("rue") ~ SqlParser.get[Option[String]]("complementrue") ~
        SqlParser.get[Option[String]]("codepostal") ~ SqlParser.get[Option[String]]("ville") ~ SqlParser.get[Option[String]]("codecommune") ~
        SqlParser.get[Option[String]]("commentaire") map {
        case id ~ name ~ siret ~ sandre ~ mnemonic ~ road ~ complement ~ postalCode ~ city ~ cityCode ~ comments =>
          Contributor(id, name, siret, sandre, mnemonic, road, complement, postalCode, city, cityCode, comments)
      }

    override def get(code: String): Option[Contributor] = database.withConnection { implicit c =>
      SQL(s"SELECT $columns FROM intervenants WHERE codeintervenant::text = {code} OR siret = {code} OR codesandre = {code} ORDER BY codeintervenant LIMIT 1")
        .on("code" -> code).as(parser.singleOpt)
    }

    override def getByNom(name: String): Option[Int] = database.withConnection { implicit c =>
      SQL"SELECT codeintervenant FROM intervenants WHERE upper(nom) = upper($name) ORDER BY codeintervenant LIMIT 1".as(scalar[Int].singleOpt)
    }

    private def newId()(implicit c: java.sql.Connection): Int =
      SQL"SELECT coalesce(max(codeintervenant) + 1, 1) FROM intervenants".as(scalar[Int].single)

    override def insert(ci: ContributorInput, user: Option[String]): Option[Int] = database.withConnection { implicit c =>
      val id = newId()
      SQL"""INSERT INTO intervenants (codeintervenant, nom, siret, codesandre, sigle, rue, complementrue, codepostal, ville,
              codecommune, commentaire, x, y, typeprojection, datecreation, datemaj, loginmaj, jobexecutionid)
            VALUES ($id, ${ci.name}, ${ci.siret}, ${ci.sandreCode}, ${ci.mnemonic}, ${ci.road}, ${ci.addressComplement},
              ${ci.postalCode}, ${ci.city}, ${ci.cityCode}, ${ci.comments}, ${ci.x}, ${ci.y}, ${ci.projection}, now(), now(),
              $user, ${ci.jobExecutionId})""".executeUpdate()
      Some(id)
    }

    override def getAll(): Seq[Contributor] = database.withConnection { implicit c =>
      SQL(s"SELECT $columns FROM intervenants ORDER BY codeintervenant").as(parser.*)
    }

    override def getAllWithSandreCode(): Seq[ContributorLight] = database.withConnection { implicit c =>
      SQL"SELECT codeintervenant, siret, nom, codesandre FROM intervenants WHERE codesandre IS NOT NULL ORDER BY codeintervenant"
        .as((SqlParser.get[Int]("codeintervenant") ~ SqlParser.get[Option[String]]("siret") ~ SqlParser.get[Option[String]]("nom") ~ SqlParser.get[Option[String]]("codesandre") map {
          case id ~ siret ~ name ~ sandre => ContributorLight(Some(id), siret, name, sandre, None)
        }).*)
    }

    override def synchro(contributors: Seq[ContributorSandre], createMissing: Boolean, user: Option[String]): (Int, Int) =
      database.withTransaction { implicit c =>
        contributors.filter(cs => cs.code.exists(_.trim.nonEmpty) || cs.siret.exists(_.trim.nonEmpty))
          .foldLeft((0, 0)) { case ((updated, inserted), cs) =>
            val existing = cs.code.filter(_.trim.nonEmpty).flatMap(code =>
              SQL"SELECT codeintervenant FROM intervenants WHERE codesandre = $code ORDER BY codeintervenant LIMIT 1".as(scalar[Int].singleOpt))
              .orElse(cs.siret.filter(_.trim.nonEmpty).flatMap(siret =>
                SQL"SELECT codeintervenant FROM intervenants WHERE siret = $siret ORDER BY codeintervenant LIMIT 1".as(scalar[Int].singleOpt)))
            existing match {
              case Some(id) =>
                SQL"""UPDATE intervenants SET nom = coalesce(${cs.name}, nom), siret = coalesce(${cs.siret}, siret),
                        codesandre = coalesce(${cs.code}, codesandre), sigle = coalesce(${cs.mnemonic}, sigle),
                        rue = coalesce(${cs.road}, rue), complementrue = coalesce(${cs.addressComplement}, complementrue),
                        codepostal = coalesce(${cs.codepostal}, codepostal), ville = coalesce(${cs.city}, ville),
                        codecommune = coalesce(${cs.cityCode}, codecommune), statut = coalesce(${cs.status}, statut),
                        datemaj = now(), loginmaj = $user
                      WHERE codeintervenant = $id""".executeUpdate()
                (updated + 1, inserted)
              case None if createMissing =>
                val id = newId()
                SQL"""INSERT INTO intervenants (codeintervenant, nom, siret, codesandre, sigle, rue, complementrue, codepostal,
                        ville, codecommune, statut, datecreation, datemaj, loginmaj)
                      VALUES ($id, ${cs.name}, ${cs.siret}, ${cs.code}, ${cs.mnemonic}, ${cs.road}, ${cs.addressComplement},
                        ${cs.codepostal}, ${cs.city}, ${cs.cityCode}, ${cs.status}, now(), now(), $user)""".executeUpdate()
                (updated, inserted + 1)
              case None => (updated, inserted)
            }
          }
      }

    override def updateLocalisation(user: String, siret: String, x: Double, y: Double, projection: Int): Int =
      database.withConnection { implicit c =>
        SQL"""UPDATE intervenants SET x = $x, y = $y, typeprojection = $projection, datemaj = now(), loginmaj = $user
              WHERE siret = $siret""".executeUpdate()
      }

    override def updateAdres(setClause: String, siret: String): Int = database.withConnection { implicit c =>
      SQL("UPDATE intervenants" + setClause + " WHERE siret = {siret}").on("siret" -> siret).executeUpdate()
    }

    override def getWithId(id: Int): Option[Contributor] = database.withConnection { implicit c =>
      SQL(s"SELECT $columns FROM intervenants WHERE codeintervenant = {id}").on("id" -> id).as(parser.singleOpt)
    }

    override def getContributorWithSiret(siret: String): Seq[ContributorLight] =
      getAll().filter(_.siret.contains(siret)).map(ct => ContributorLight(Some(ct.id), ct.siret, ct.name, ct.sandre, None))

    override def createContributors(contributors: Seq[ContributorLight], user: Option[String]): Seq[ContributorLight] =
      database.withTransaction { implicit c =>
        contributors.map { cl =>
          val existing = cl.siret.filter(_.trim.nonEmpty).flatMap(siret =>
            SQL"SELECT codeintervenant FROM intervenants WHERE siret = $siret ORDER BY codeintervenant LIMIT 1".as(scalar[Int].singleOpt))
            .orElse(cl.sandreCode.filter(_.trim.nonEmpty).flatMap(code =>
              SQL"SELECT codeintervenant FROM intervenants WHERE codesandre = $code ORDER BY codeintervenant LIMIT 1".as(scalar[Int].singleOpt)))
          existing match {
            case Some(id) => cl.copy(id = Some(id))
            case None =>
              val id = newId()
              SQL"""INSERT INTO intervenants (codeintervenant, nom, siret, codesandre, datecreation, datemaj, loginmaj, jobexecutionid)
                    VALUES ($id, ${cl.name}, ${cl.siret.filter(_.trim.nonEmpty)}, ${cl.sandreCode.filter(_.trim.nonEmpty)}, now(), now(),
                      ${user.orElse(cl.user)}, ${cl.jobExecutionId})""".executeUpdate()
              cl.copy(id = Some(id))
          }
        }
      }
  }
}
