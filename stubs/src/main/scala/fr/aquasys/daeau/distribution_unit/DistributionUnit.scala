// Stand-in for the maker's library fr.aquasys (not available): the drinking water distribution units (table
// aep_unites_distribution) and the towns they serve (aep_unites_distribution_communes).
package fr.aquasys.daeau.distribution_unit

package domain {
  case class DistributionUnitWithLinks(id: Option[Int], code: Option[String], name: Option[String])
}

package itf {
  import anorm.SqlParser._
  import anorm._
  import com.google.inject.ImplementedBy
  import fr.aquasys.daeau.distribution_unit.domain.DistributionUnitWithLinks
  import javax.inject.{Inject, Singleton}
  import play.api.db.Database

  @ImplementedBy(classOf[AnormDistributionUnitDao])
  trait DistributionUnitDao {
    def get(code: String): Option[DistributionUnitWithLinks]

    /** Updates the unit of that code, or creates it (new id max + 1); gives the rows written and the unit's id. */
    def update(unit: DistributionUnitWithLinks): (Int, Int)
  }

  @Singleton
  class AnormDistributionUnitDao @Inject()(database: Database) extends DistributionUnitDao {
    override def get(code: String): Option[DistributionUnitWithLinks] = database.withConnection { implicit c =>
      SQL"SELECT id, code, nom FROM aep_unites_distribution WHERE code = $code ORDER BY id LIMIT 1"
        .as((int(1) ~ SqlParser.get[Option[String]](2) ~ SqlParser.get[Option[String]](3)).map {
          case id ~ code ~ name => DistributionUnitWithLinks(Some(id), code, name)
        }.singleOpt)
    }

    override def update(unit: DistributionUnitWithLinks): (Int, Int) = database.withTransaction { implicit c =>
      val id = unit.id.orElse(unit.code.flatMap(code =>
        SQL"SELECT id FROM aep_unites_distribution WHERE code = $code ORDER BY id LIMIT 1".as(scalar[Int].singleOpt)))
      id match {
        case Some(i) =>
          (SQL"UPDATE aep_unites_distribution SET code = ${unit.code}, nom = ${unit.name} WHERE id = $i".executeUpdate(), i)
        case None =>
          val i = SQL"SELECT coalesce(max(id) + 1, 1) FROM aep_unites_distribution".as(scalar[Int].single)
          (SQL"INSERT INTO aep_unites_distribution (id, code, nom) VALUES ($i, ${unit.code}, ${unit.name})".executeUpdate(), i)
      }
    }
  }
}

package links.associatedTown {
  import java.sql.Connection

  import anorm._
  import com.google.inject.ImplementedBy
  import javax.inject.Singleton

  case class DistributionAssociatedTown(idUnit: Option[Long], townCode: Option[String], p3: Option[String],
                                        p4: Option[String])

  @ImplementedBy(classOf[AnormDistributionAssociatedTownDao])
  trait DistributionAssociatedTownDao {
    /** Adds the towns not yet linked to the unit. */
    def insertIfNotDefined(idUnit: Int, towns: Seq[DistributionAssociatedTown])(implicit c: Connection): Int
  }

  @Singleton
  class AnormDistributionAssociatedTownDao extends DistributionAssociatedTownDao {
    override def insertIfNotDefined(idUnit: Int, towns: Seq[DistributionAssociatedTown])(implicit c: Connection): Int =
      towns.map(town =>
        SQL"""INSERT INTO aep_unites_distribution_communes (idunite, codecommune)
              SELECT $idUnit, ${town.townCode} WHERE NOT EXISTS (SELECT 1 FROM aep_unites_distribution_communes
                WHERE idunite = $idUnit AND codecommune = ${town.townCode})""".executeUpdate()).sum
  }
}
