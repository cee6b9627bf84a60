// Stand-in for the maker's library fr.aquasys (not available): the agricultural referentials: cultures, driving
// modes, indicators (tables agri_cultures, agri_modes_conduites, agri_indicateurs) and the RPG data (table agri_rpg).
package fr.aquasys.daeau.referentials

package cultures {
  package model {
    import org.joda.time.DateTime

    case class Culture(id: Int, name: Option[String])

    /** One line of the RPG (graphic parcel register): a parcel's culture of one year and its area. */
    case class DataRPG(idParcel: Long, year: Int, cultureCode: String, cultureName: String, successionType: Int,
                       area: Double, updateLogin: Option[String] = None, updateDate: Option[DateTime] = None,
                       idIlot: Option[Long] = None)
  }

  package itf {
    import anorm.SqlParser._
    import anorm._
    import com.google.inject.ImplementedBy
    import fr.aquasys.daeau.referentials.cultures.model.{Culture, DataRPG}
    import javax.inject.{Inject, Singleton}
    import play.api.db.Database

    @ImplementedBy(classOf[AnormCulturesDao])
    trait CulturesDao {
      def getAll: Seq[Culture]
    }

    @Singleton
    class AnormCulturesDao @Inject()(database: Database) extends CulturesDao {
      override def getAll: Seq[Culture] = database.withConnection { implicit c =>
        SQL"SELECT id, nom FROM agri_cultures ORDER BY id".as((int("id") ~ get[Option[String]]("nom") map { case id ~ name => Culture(id, name) }).*)
      }
    }

    @ImplementedBy(classOf[AnormRPGDao])
    trait RPGDao {
      /** Updates the line of the same parcel, year and culture, or inserts it; returns the lines written. */
      def insertOrUpdateMultiple(lines: Seq[DataRPG]): Int
    }

    @Singleton
    class AnormRPGDao @Inject()(database: Database) extends RPGDao {
      override def insertOrUpdateMultiple(lines: Seq[DataRPG]): Int = database.withTransaction { implicit c =>
        lines.map { l =>
          val date = l.updateDate.map(_.toDate)
          val updated = SQL"""UPDATE agri_rpg SET libelleculture = ${l.cultureName}, typesuccession = ${l.successionType},
                                surface = ${l.area}, loginmaj = ${l.updateLogin}, datemaj = $date, idilot = ${l.idIlot}
                              WHERE idparcelle = ${l.idParcel} AND annee = ${l.year} AND codeculture = ${l.cultureCode}""".executeUpdate()
          if (updated > 0) updated
          else SQL"""INSERT INTO agri_rpg (idparcelle, annee, codeculture, libelleculture, typesuccession, surface, loginmaj, datemaj, idilot)
                     VALUES (${l.idParcel}, ${l.year}, ${l.cultureCode}, ${l.cultureName}, ${l.successionType}, ${l.area},
                       ${l.updateLogin}, $date, ${l.idIlot})""".executeUpdate()
        }.sum
      }
    }
  }
}

package drivingMode {
  package model {
    case class ModeConduite(id: Int, name: Option[String])
  }

  package itf {
    import anorm.SqlParser._
    import anorm._
    import com.google.inject.ImplementedBy
    import fr.aquasys.daeau.referentials.drivingMode.model.ModeConduite
    import javax.inject.{Inject, Singleton}
    import play.api.db.Database

    @ImplementedBy(classOf[AnormModesConduitesDao])
    trait ModesConduitesDao {
      def getAll: Seq[ModeConduite]
    }

    @Singleton
    class AnormModesConduitesDao @Inject()(database: Database) extends ModesConduitesDao {
      override def getAll: Seq[ModeConduite] = database.withConnection { implicit c =>
        SQL"SELECT id, nom FROM agri_modes_conduites ORDER BY id".as((int("id") ~ get[Option[String]]("nom") map { case id ~ name => ModeConduite(id, name) }).*)
      }
    }
  }
}

package indicator {
  package model {
    case class Indicateur(id: Int, name: Option[String])
  }

  package itf {
    import anorm.SqlParser._
    import anorm._
    import com.google.inject.ImplementedBy
    import fr.aquasys.daeau.referentials.indicator.model.Indicateur
    import javax.inject.{Inject, Singleton}
    import play.api.db.Database

    @ImplementedBy(classOf[AnormIndicateursDao])
    trait IndicateursDao {
      def getAll: Seq[Indicateur]
    }

    @Singleton
    class AnormIndicateursDao @Inject()(database: Database) extends IndicateursDao {
      override def getAll: Seq[Indicateur] = database.withConnection { implicit c =>
        SQL"SELECT id, nom FROM agri_indicateurs ORDER BY id".as((int("id") ~ get[Option[String]]("nom") map { case id ~ name => Indicateur(id, name) }).*)
      }
    }
  }
}
