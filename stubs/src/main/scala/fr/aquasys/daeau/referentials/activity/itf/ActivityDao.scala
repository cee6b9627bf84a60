// Stand-in for the maker's library fr.aquasys (not available): the activities of the referential (table activites).
package fr.aquasys.daeau.referentials.activity.itf

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.activity.model.Activity
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@ImplementedBy(classOf[AnormActivityDao])
trait ActivityDao {
  /** Deletes every activity and returns them. */
  def purge(): Seq[Activity]

  def get(code: String): Option[Activity]

  /** The activity of this code, looked up in the current codes, then in the former ones. */
  def getWithHistoric(code: String): Option[Activity]

  def getAll: Seq[Activity]

  def insert(activity: Activity): Int

  def update(activity: Activity): Int
}

@Singleton
class AnormActivityDao @Inject()(database: Database) extends ActivityDao {
  private val parser = (str("codeactivite") ~ SqlParser.get[Option[Int]]("categorieactivite") ~ SqlParser.get[Option[String]]("libelle") ~
    SqlParser.get[Option[String]]("codeactivitehisto") ~ SqlParser.get[Option[String]]("libellehisto")).map {
    case code ~ category ~ label ~ historicCode ~ historicLabel => Activity(code, category, label, historicCode, historicLabel)
  }

  override def purge(): Seq[Activity] = database.withConnection { implicit c =>
    SQL"DELETE FROM activites RETURNING *".as(parser.*)
  }

  override def get(code: String): Option[Activity] = database.withConnection { implicit c =>
    SQL"SELECT * FROM activites WHERE codeactivite = $code".as(parser.singleOpt)
  }

  override def getWithHistoric(code: String): Option[Activity] = database.withConnection { implicit c =>
    SQL"SELECT * FROM activites WHERE codeactivite = $code OR codeactivitehisto = $code ORDER BY codeactivite <> $code LIMIT 1"
      .as(parser.singleOpt)
  }

  override def getAll: Seq[Activity] = database.withConnection { implicit c =>
    SQL"SELECT * FROM activites ORDER BY codeactivite".as(parser.*)
  }

  override def insert(a: Activity): Int = database.withConnection { implicit c =>
    SQL"""INSERT INTO activites (codeactivite, categorieactivite, libelle, codeactivitehisto, libellehisto)
          VALUES (${a.codeactivite}, ${a.categorieactivite}, ${a.libelle}, ${a.codeactivitehisto}, ${a.libellehisto})""".executeUpdate()
  }

  override def update(a: Activity): Int = database.withConnection { implicit c =>
    SQL"""UPDATE activites SET categorieactivite = ${a.categorieactivite}, libelle = ${a.libelle},
          codeactivitehisto = ${a.codeactivitehisto}, libellehisto = ${a.libellehisto} WHERE codeactivite = ${a.codeactivite}""".executeUpdate()
  }
}
