// Stand-in for the maker's library fr.aquasys (not available): the application's users (utilisateurs) and the
// stations each one may see (utilisateurs_stations).
package fr.aquasys.daeau.user

package constant {
  object HabilitationConstants {
    /** Station types of the rights, the same values as StationTypeUtil's. */
    val PIEZO = "piezometry"
    val QUALITO = "quality"

    /** Habilitation levels: every station, some stations, none. */
    val ALL = "ALL"
    val SOME = "SOME"
    val FORBIDEN = "FORBIDEN"
  }
}

package model {
  /** contributorCode: the contributor (intervenants) the user works for. */
  case class User(login: String, contributorCode: Option[Int], admin: Boolean)

  /** habilitation: how the right was given, e.g. SINGLE for a station the user created. */
  case class UserStation(login: String, stationType: String, stationId: String, habilitation: Option[String])
}

package itf {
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

  @ImplementedBy(classOf[AnormUserStationDao])
  trait UserStationDao {
    /** The user's habilitation on this station type and the ids of the stations it covers; null for an unknown
     * user (no rights to check). An administrator has ALL, anyone else SOME: the stations given to them. */
    def getAvailableStation(login: String, stationType: String, module: String): (String, Seq[Long])

    def insert(links: Seq[UserStation]): Int
  }

  @Singleton
  class AnormUserDao @Inject()(database: Database) extends UserDao {
    override def get(login: String): Option[User] = database.withConnection { implicit c =>
      SQL"SELECT login, codeintervenant, coalesce(admin, false) AS admin FROM utilisateurs WHERE login = $login"
        .as(Macro.parser[User]("login", "codeintervenant", "admin").singleOpt)
    }
  }

  @Singleton
  class AnormUserStationDao @Inject()(database: Database, userDao: UserDao) extends UserStationDao {
    override def getAvailableStation(login: String, stationType: String, module: String): (String, Seq[Long]) =
      userDao.get(login) match {
        case None => null
        case Some(user) if user.admin => (HabilitationConstants.ALL, Nil)
        case Some(_) => database.withConnection { implicit c =>
          (HabilitationConstants.SOME, SQL"""SELECT codestation FROM utilisateurs_stations WHERE login = $login
                AND typestation = $stationType ORDER BY codestation""".as(SqlParser.scalar[String].*).flatMap(_.toLongOption))
        }
      }

    override def insert(links: Seq[UserStation]): Int = database.withConnection { implicit c =>
      links.map { l =>
        SQL"""INSERT INTO utilisateurs_stations (login, typestation, codestation, habilitation)
              VALUES (${l.login}, ${l.stationType}, ${l.stationId}, ${l.habilitation})
              ON CONFLICT DO NOTHING""".executeUpdate()
      }.sum
    }
  }
}
