// Stand-in for the maker's library fr.aquasys (not available): the watersheds' referential (table bassins_versants).
package fr.aquasys.daeau.referentials.watershed

package model {
  case class Watershed(id: Double, code: Option[String], name: Option[String])
}

package itf {
  import anorm.SqlParser._
  import anorm._
  import com.google.inject.ImplementedBy
  import fr.aquasys.daeau.referentials.watershed.model.Watershed
  import javax.inject.{Inject, Singleton}
  import play.api.db.Database

  @ImplementedBy(classOf[AnormWatershedDao])
  trait WatershedDao {
    def getbyCode(code: String): Option[Watershed]

    /** The new watershed's id. */
    def create(watershed: Watershed): Option[Int]
  }

  @Singleton
  class AnormWatershedDao @Inject()(database: Database) extends WatershedDao {
    override def getbyCode(code: String): Option[Watershed] = database.withConnection { implicit c =>
      SQL"SELECT id, code, nom FROM bassins_versants WHERE code = $code ORDER BY id LIMIT 1"
        .as(Macro.parser[Watershed]("id", "code", "nom").singleOpt)
    }

    override def create(w: Watershed): Option[Int] = database.withConnection { implicit c =>
      val id = SQL"SELECT coalesce(max(id), 0) + 1 FROM bassins_versants".as(scalar[Int].single)
      SQL"INSERT INTO bassins_versants (id, code, nom) VALUES ($id, ${w.code}, ${w.name})".executeUpdate()
      Some(id)
    }
  }
}
