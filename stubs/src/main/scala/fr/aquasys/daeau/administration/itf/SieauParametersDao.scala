// Stand-in for the maker's library fr.aquasys (not available): the application's settings (parametres_sieau).
package fr.aquasys.daeau.administration.itf

import anorm.SqlParser.scalar
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@ImplementedBy(classOf[AnormSieauParametersDao])
trait SieauParametersDao {
  def getString(name: String, module: String): Option[String]

  def getInt(name: String, module: String): Option[Int]
}

@Singleton
class AnormSieauParametersDao @Inject()(database: Database) extends SieauParametersDao {
  override def getString(name: String, module: String): Option[String] = database.withConnection { implicit c =>
    SQL"SELECT valeur FROM parametres_sieau WHERE parametre = $name AND module = $module".as(scalar[String].singleOpt)
  }

  override def getInt(name: String, module: String): Option[Int] = getString(name, module).flatMap(_.trim.toIntOption)
}
