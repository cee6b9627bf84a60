// Stand-in for the maker's library fr.aquasys (not available): the application's users (utilisateurs) and the
// stations they have rights on (utilisateurs_stations).
package fr.aquasys.daeau.user

package constant {
  /**
   * Users are read by login. getAvailableStation always answers SOME for a known login, with that
   * user's station codes of the type that parse as Long, and drops codes that don't parse. insert
   * skips a link already stored for that login, type and station, and counts only new rows.
   */
  object HabilitationConstants {
    val PIEZO = "piezometry"
    val QUALITO = "quality"
    val FORBIDEN = "FORBIDEN"
    val SOME = "SOME"
    val ALL = "ALL"
  }
}

package model {
  case class User(login: String, contributorCode: Option[Int])

  case class UserStation(login: String, stationType: String, stationId: String, habilitation: Option[String])
}

package itf {
  import anorm.SqlParser._
  import anorm._
  import com.google.inject.ImplementedBy
  import fr.aquasys.daeau.user.constant.HabilitationConstants
  import fr.aquasys.daeau.user.model.{User, UserStation}
  import javax.inject.{Inject, Singleton}
  import play.api.db.Database

  @ImplementedBy(classOf[AnormUserDao])
  trait UserDao {
    def get(login: String): Option[User]
  }

  @Singleton
  class AnormUserDao @Inject()(database: Database) extends UserDao {
    override def get(login: String): Option[User] = database.withConnection { implicit c =>
      SQL"SELECT login, codeintervenant FROM utilisateurs WHERE login = $login"
        .as((str(1) ~ SqlParser.get[Option[Int]](2)).map { case l ~ code => User(l, code) }.singleOpt)
    }
  }

  @ImplementedBy(classOf[AnormUserStationDao])
  trait UserStationDao {
    /** The user's habilitation on that station type and the stations it covers; null for an unknown user (no check). */
    def getAvailableStation(login: String, stationType: String, module: String): (String, Seq[Long])

    def insert(links: Seq[UserStation]): Int
  }

  @Singleton
  class AnormUserStationDao @Inject()(database: Database) extends UserStationDao {
    override def getAvailableStation(login: String, stationType: String, module: String): (String, Seq[Long]) =
      database.withConnection { implicit c =>
        if (SQL"SELECT count(*) FROM utilisateurs WHERE login = $login".as(scalar[Int].single) == 0) null else {
          val ids = SQL"""SELECT codestation FROM utilisateurs_stations WHERE login = $login AND typestation = $stationType"""
            .as(scalar[String].*).flatMap(_.toLongOption)
          (HabilitationConstants.SOME, ids)
        }
      }

    override def insert(links: Seq[UserStation]): Int = database.withConnection { implicit c =>
      links.map(l => SQL"""INSERT INTO utilisateurs_stations (login, typestation, codestation, habilitation)
                           SELECT ${l.login}, ${l.stationType}, ${l.stationId}, ${l.habilitation}
                           WHERE NOT EXISTS (SELECT 1 FROM utilisateurs_stations WHERE login = ${l.login}
                             AND typestation = ${l.stationType} AND codestation = ${l.stationId})""".executeUpdate()).sum
    }
  }
}
