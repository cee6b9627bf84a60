// Stand-in for the maker's library fr.aquasys (not available): the contacts' referential (table contacts).
package fr.aquasys.daeau.referentials.contact

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.contact.input.ContactInput
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

case class Contact(id: Int,
                   name: Option[String] = None,
                   address: Option[String] = None,
                   postalCode: Option[String] = None,
                   additionalAddress: Option[String] = None,
                   cityCode: Option[String] = None,
                   city: Option[String] = None,
                   birthdate: Option[DateTime] = None,
                   placeOfBirth: Option[String] = None,
                   comment: Option[String] = None)

@ImplementedBy(classOf[AnormContactDao])
trait ContactDao {
  def getByName(name: String): Seq[Contact]

  /** Creates the contact; returns (rows inserted, its code). */
  def create(contact: ContactInput): (Int, Int)
}

@Singleton
class AnormContactDao @Inject()(database: Database) extends ContactDao {
  private val parser: RowParser[Contact] =
    SqlParser.get[Int]("codecontact") ~ SqlParser.get[Option[String]]("nom") ~ SqlParser.get[Option[String]]("adresse") ~ SqlParser.get[Option[String]]("codepostal") ~
      SqlParser.get[Option[String]]("complementadresse") ~ SqlParser.get[Option[String]]("codecommune") ~ SqlParser.get[Option[String]]("ville") ~
      SqlParser.get[Option[DateTime]]("datenaissance") ~ SqlParser.get[Option[String]]("lieunaissance") ~ SqlParser.get[Option[String]]("commentaire") map {
      case id ~ name ~ address ~ postalCode ~ complement ~ cityCode ~ city ~ birthdate ~ birthPlace ~ comment =>
        Contact(id, name, address, postalCode, complement, cityCode, city, birthdate, birthPlace, comment)
    }

  override def getByName(name: String): Seq[Contact] = database.withConnection { implicit c =>
    SQL"""SELECT codecontact, nom, adresse, codepostal, complementadresse, codecommune, ville, datenaissance, lieunaissance,
            commentaire FROM contacts WHERE nom = $name ORDER BY codecontact""".as(parser.*)
  }

  override def create(ci: ContactInput): (Int, Int) = database.withConnection { implicit c =>
    val id = SQL"SELECT coalesce(max(codecontact) + 1, 1) FROM contacts".as(scalar[Int].single)
    val n = SQL"""INSERT INTO contacts (codecontact, nom, adresse, codepostal, complementadresse, codecommune, ville,
                   datenaissance, lieunaissance, commentaire, datemaj)
                 VALUES ($id, ${ci.name}, ${ci.address}, ${ci.postalCode}, ${ci.additionalAddress}, ${ci.cityCode}, ${ci.city},
                   ${ci.birthdate.map(_.toDate)}, ${ci.placeOfBirth}, ${ci.comment}, now())""".executeUpdate()
    (n, id)
  }
}
