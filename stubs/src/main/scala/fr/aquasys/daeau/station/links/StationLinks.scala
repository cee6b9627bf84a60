// Stand-in for the maker's library fr.aquasys (not available): the descriptive links of a station (producers'
// references, functions, hydrogeological entities, locations, measure and reading methods, networks, reference
// periods, water usages, water masses, works), one table each, keyed by station type and station id. Each set…WC
// replaces the station's whole set with the given one, under the id given (links are built before the id is known).
package fr.aquasys.daeau.station.links

package contributor {
  import java.sql.Connection

  import anorm._
  import com.google.inject.ImplementedBy
  import javax.inject.{Inject, Singleton}
  import org.joda.time.DateTime
  import play.api.db.Database

  /** A producer of the station; internalReference: the code it knows the station by. */
  case class StationContributorLink(idStation: Long, idContributor: Option[Long], startDate: Option[DateTime],
                                    endDate: Option[DateTime], internalReference: Option[String], contributorType: Option[Long],
                                    comment: Option[String])

  @ImplementedBy(classOf[AnormStationContributorDao])
  trait StationContributorDao {
    def getContributorLinksWC(stationType: String, idStation: Double)(implicit c: Connection): Seq[StationContributorLink]

    def setContributorLinksWC(stationType: String, idStation: Int, links: Seq[StationContributorLink])(implicit c: Connection): Int

    def setContributorLinks(stationType: String, idStation: Int, links: Seq[StationContributorLink]): Int
  }

  @Singleton
  class AnormStationContributorDao @Inject()(database: Database) extends StationContributorDao {
    private val parser = Macro.parser[StationContributorLink]("codestation", "codeintervenant", "datedebut", "datefin",
      "referenceinterne", "typeintervenant", "commentaire")

    override def getContributorLinksWC(stationType: String, idStation: Double)(implicit c: Connection): Seq[StationContributorLink] =
      SQL"""SELECT codestation, codeintervenant, datedebut, datefin, referenceinterne, typeintervenant, commentaire
            FROM stations_intervenants WHERE typestation = $stationType AND codestation = ${idStation.toLong}""".as(parser.*)

    override def setContributorLinksWC(stationType: String, idStation: Int, links: Seq[StationContributorLink])(implicit c: Connection): Int = {
      SQL"DELETE FROM stations_intervenants WHERE typestation = $stationType AND codestation = $idStation".executeUpdate()
      links.map { l =>
        SQL"""INSERT INTO stations_intervenants (typestation, codestation, codeintervenant, datedebut, datefin, referenceinterne,
                typeintervenant, commentaire)
              VALUES ($stationType, $idStation, ${l.idContributor}, ${l.startDate.map(_.toDate)}, ${l.endDate.map(_.toDate)},
                ${l.internalReference}, ${l.contributorType}, ${l.comment})""".executeUpdate()
      }.sum
    }

    override def setContributorLinks(stationType: String, idStation: Int, links: Seq[StationContributorLink]): Int =
      database.withTransaction(implicit c => setContributorLinksWC(stationType, idStation, links))
  }
}

package despoliationMode {
  import java.sql.Connection

  import anorm._
  import com.google.inject.ImplementedBy
  import javax.inject.Singleton
  import org.joda.time.DateTime

  case class DespoliationMode(idStation: Int, startDate: DateTime, endDate: Option[DateTime], despoliationMode: Option[String],
                              comment: Option[String])

  @ImplementedBy(classOf[AnormStationDespoliationModeDao])
  trait StationDespoliationModeDao {
    def setDespoliationModesWC(stationType: String, idStation: Int, modes: Seq[DespoliationMode])(implicit c: Connection): Int
  }

  @Singleton
  class AnormStationDespoliationModeDao extends StationDespoliationModeDao {
    override def setDespoliationModesWC(stationType: String, idStation: Int, modes: Seq[DespoliationMode])(implicit c: Connection): Int = {
      SQL"DELETE FROM stations_modes_depouillement WHERE typestation = $stationType AND codestation = $idStation".executeUpdate()
      modes.map { m =>
        SQL"""INSERT INTO stations_modes_depouillement (typestation, codestation, datedebut, datefin, mode, commentaire)
              VALUES ($stationType, $idStation, ${m.startDate.toDate}, ${m.endDate.map(_.toDate)}, ${m.despoliationMode},
                ${m.comment})""".executeUpdate()
      }.sum
    }
  }
}

package functions {
  import java.sql.Connection

  import anorm._
  import com.google.inject.ImplementedBy
  import javax.inject.Singleton
  import org.joda.time.DateTime

  case class StationFunction(idStation: Int, startDate: Option[DateTime], endDate: Option[DateTime], functionCode: Option[Double],
                             comment: Option[String])

  @ImplementedBy(classOf[AnormStationFunctionDao])
  trait StationFunctionDao {
    def setFunctionsWC(stationType: String, idStation: Int, functions: Seq[StationFunction])(implicit c: Connection): Int
  }

  @Singleton
  class AnormStationFunctionDao extends StationFunctionDao {
    override def setFunctionsWC(stationType: String, idStation: Int, functions: Seq[StationFunction])(implicit c: Connection): Int = {
      SQL"DELETE FROM stations_fonctions WHERE typestation = $stationType AND codestation = $idStation".executeUpdate()
      functions.map { f =>
        SQL"""INSERT INTO stations_fonctions (typestation, codestation, datedebut, datefin, codefonction, commentaire)
              VALUES ($stationType, $idStation, ${f.startDate.map(_.toDate)}, ${f.endDate.map(_.toDate)}, ${f.functionCode},
                ${f.comment})""".executeUpdate()
      }.sum
    }
  }
}

package hydroEntity {
  import java.sql.Connection

  import anorm._
  import com.google.inject.ImplementedBy
  import javax.inject.Singleton
  import org.joda.time.DateTime

  /** The entity's id (entites_hydrogeologiques.codeentitehydro) is named idHydroEntity or idEntiteHydro by callers. */
  case class StationHydroEntity(idStation: Int, id: Option[Int] = None, begin: Option[DateTime], end: Option[DateTime],
                                quality: Option[Int], mapAttributionContributorId: Option[Int], comment: Option[String],
                                idHydroEntity: Option[Int] = None, idEntiteHydro: Option[Int] = None)

  @ImplementedBy(classOf[AnormStationHydroEntityDao])
  trait StationHydroEntityDao {
    def setHydroEntitiesWC(stationType: String, idStation: Int, entities: Seq[StationHydroEntity])(implicit c: Connection): Int
  }

  @Singleton
  class AnormStationHydroEntityDao extends StationHydroEntityDao {
    override def setHydroEntitiesWC(stationType: String, idStation: Int, entities: Seq[StationHydroEntity])(implicit c: Connection): Int = {
      SQL"DELETE FROM stations_entites_hydro WHERE typestation = $stationType AND codestation = $idStation".executeUpdate()
      entities.map { e =>
        SQL"""INSERT INTO stations_entites_hydro (typestation, codestation, codeentitehydro, datedebut, datefin, qualite,
                codeintervenant, commentaire)
              VALUES ($stationType, $idStation, ${e.idHydroEntity.orElse(e.idEntiteHydro)}, ${e.begin.map(_.toDate)},
                ${e.end.map(_.toDate)}, ${e.quality}, ${e.mapAttributionContributorId}, ${e.comment})""".executeUpdate()
      }.sum
    }
  }
}

package locations {
  import java.sql.Connection

  import anorm._
  import com.google.inject.ImplementedBy
  import javax.inject.Singleton
  import org.joda.time.DateTime

  case class StationLocation(idStation: Int, projection: Option[Double], x: Option[Double], y: Option[Double],
                             altitude: Option[Double], startDate: Option[DateTime])

  @ImplementedBy(classOf[AnormStationLocationDao])
  trait StationLocationDao {
    def setLocationsWC(stationType: String, idStation: Int, locations: Seq[StationLocation])(implicit c: Connection): Int
  }

  @Singleton
  class AnormStationLocationDao extends StationLocationDao {
    override def setLocationsWC(stationType: String, idStation: Int, locations: Seq[StationLocation])(implicit c: Connection): Int = {
      SQL"DELETE FROM stations_localisations WHERE typestation = $stationType AND codestation = $idStation".executeUpdate()
      locations.map { l =>
        SQL"""INSERT INTO stations_localisations (typestation, codestation, typeprojection, x, y, altitude, datedebut)
              VALUES ($stationType, $idStation, ${l.projection}, ${l.x}, ${l.y}, ${l.altitude}, ${l.startDate.map(_.toDate)})"""
          .executeUpdate()
      }.sum
    }
  }
}

package measureMethod {
  import java.sql.Connection

  import anorm._
  import com.google.inject.ImplementedBy
  import javax.inject.Singleton
  import org.joda.time.DateTime

  /** periodicite: a code of the sandre list MODES_MESURES.PERIODICITE. */
  case class MeasureMethod(idStation: Int, startDate: Option[DateTime], dateFin: Option[DateTime], measureMethod: Option[Double],
                           periodicite: Option[Int], comment: Option[String], periodiciteAcquisition: Option[Int],
                           precision: Option[Int])

  @ImplementedBy(classOf[AnormStationMeasureMethodDao])
  trait StationMeasureMethodDao {
    def setMeasureMethodsWC(stationType: String, idStation: Int, methods: Seq[MeasureMethod])(implicit c: Connection): Int
  }

  @Singleton
  class AnormStationMeasureMethodDao extends StationMeasureMethodDao {
    override def setMeasureMethodsWC(stationType: String, idStation: Int, methods: Seq[MeasureMethod])(implicit c: Connection): Int = {
      SQL"DELETE FROM stations_modes_mesure WHERE typestation = $stationType AND codestation = $idStation".executeUpdate()
      methods.map { m =>
        SQL"""INSERT INTO stations_modes_mesure (typestation, codestation, datedebut, datefin, methode, periodicite, commentaire,
                periodiciteacquisition, precision)
              VALUES ($stationType, $idStation, ${m.startDate.map(_.toDate)}, ${m.dateFin.map(_.toDate)}, ${m.measureMethod},
                ${m.periodicite}, ${m.comment}, ${m.periodiciteAcquisition}, ${m.precision})""".executeUpdate()
      }.sum
    }
  }
}

package network {
  import anorm._
  import com.google.inject.ImplementedBy
  import fr.aquasys.utils.StationTypeUtil
  import javax.inject.{Inject, Singleton}
  import org.joda.time.DateTime
  import play.api.db.Database

  case class StationNetwork(idStation: Int, idNetwork: Option[Int], startDate: Option[DateTime], endDate: Option[DateTime])

  @ImplementedBy(classOf[AnormStationNetworkDao])
  trait StationNetworkDao {
    /** The station links of one network (lien_piezo_reseaux or lien_qualito_reseaux). */
    def getStations(stationType: String, idNetwork: Int): Seq[StationNetwork]
  }

  @Singleton
  class AnormStationNetworkDao @Inject()(database: Database) extends StationNetworkDao {
    override def getStations(stationType: String, idNetwork: Int): Seq[StationNetwork] = database.withConnection { implicit c =>
      val (table, column) = if (stationType == StationTypeUtil.QUALITY) ("lien_qualito_reseaux", "codequalitometre")
        else ("lien_piezo_reseaux", "codepiezometre")
      SQL(s"SELECT $column, codereseau, datedebut, datefin FROM $table WHERE codereseau = {network} ORDER BY $column")
        .on("network" -> idNetwork).as(Macro.parser[StationNetwork](column, "codereseau", "datedebut", "datefin").*)
    }
  }
}

package tempRef {
  import java.sql.Connection

  import anorm._
  import com.google.inject.ImplementedBy
  import javax.inject.Singleton
  import org.joda.time.DateTime

  case class StationTempRef(idStation: Int, startDate: Option[DateTime], endDate: Option[DateTime], tempRefCode: Option[Long],
                            comment: Option[String])

  @ImplementedBy(classOf[AnormStationTempRefDao])
  trait StationTempRefDao {
    def setTempRefsWC(stationType: String, idStation: Int, refs: Seq[StationTempRef])(implicit c: Connection): Int
  }

  @Singleton
  class AnormStationTempRefDao extends StationTempRefDao {
    override def setTempRefsWC(stationType: String, idStation: Int, refs: Seq[StationTempRef])(implicit c: Connection): Int = {
      SQL"DELETE FROM stations_refs_temporelles WHERE typestation = $stationType AND codestation = $idStation".executeUpdate()
      refs.map { r =>
        SQL"""INSERT INTO stations_refs_temporelles (typestation, codestation, datedebut, datefin, coderef, commentaire)
              VALUES ($stationType, $idStation, ${r.startDate.map(_.toDate)}, ${r.endDate.map(_.toDate)}, ${r.tempRefCode},
                ${r.comment})""".executeUpdate()
      }.sum
    }
  }
}

package usages {
  import java.sql.Connection

  import anorm._
  import com.google.inject.ImplementedBy
  import javax.inject.Singleton
  import org.joda.time.DateTime

  /** usageCode: a code of the sandre list of water usages. */
  case class Usage(idStation: Int, startDate: Option[DateTime], endDate: Option[DateTime], usageCode: Option[Int],
                   comment: Option[String])

  @ImplementedBy(classOf[AnormStationUsageDao])
  trait StationUsageDao {
    def setUsagesWC(stationType: String, idStation: Int, usages: Seq[Usage])(implicit c: Connection): Int
  }

  @Singleton
  class AnormStationUsageDao extends StationUsageDao {
    override def setUsagesWC(stationType: String, idStation: Int, usages: Seq[Usage])(implicit c: Connection): Int = {
      SQL"DELETE FROM stations_usages WHERE typestation = $stationType AND codestation = $idStation".executeUpdate()
      usages.map { u =>
        SQL"""INSERT INTO stations_usages (typestation, codestation, datedebut, datefin, codeusage, commentaire)
              VALUES ($stationType, $idStation, ${u.startDate.map(_.toDate)}, ${u.endDate.map(_.toDate)}, ${u.usageCode},
                ${u.comment})""".executeUpdate()
      }.sum
    }
  }
}

package watermass {
  import java.sql.Connection

  import anorm._
  import com.google.inject.ImplementedBy
  import javax.inject.Singleton
  import org.joda.time.DateTime

  case class StationWatermass(idStation: Double, watermassCode: String, comment: Option[String], startDate: Option[DateTime],
                              endDate: Option[DateTime])

  @ImplementedBy(classOf[AnormStationWatermassDao])
  trait StationWatermassDao {
    def setWatermassesWC(stationType: String, idStation: Int, links: Seq[StationWatermass])(implicit c: Connection): Int
  }

  @Singleton
  class AnormStationWatermassDao extends StationWatermassDao {
    override def setWatermassesWC(stationType: String, idStation: Int, links: Seq[StationWatermass])(implicit c: Connection): Int = {
      SQL"DELETE FROM stations_masses_eau WHERE typestation = $stationType AND codestation = $idStation".executeUpdate()
      links.map { w =>
        SQL"""INSERT INTO stations_masses_eau (typestation, codestation, codemasseeau, commentaire, datedebut, datefin)
              VALUES ($stationType, $idStation, ${w.watermassCode}, ${w.comment}, ${w.startDate.map(_.toDate)},
                ${w.endDate.map(_.toDate)})""".executeUpdate()
      }.sum
    }
  }
}

package work {
  import java.sql.Connection

  import anorm._
  import com.google.inject.ImplementedBy
  import javax.inject.Singleton

  /** The work (ouvrage) of a piezometer. */
  @ImplementedBy(classOf[AnormStationWorkDao])
  trait StationWorkDao {
    def setDepth(idStation: Int, depth: Double)(implicit c: Connection): Int
  }

  @Singleton
  class AnormStationWorkDao extends StationWorkDao {
    override def setDepth(idStation: Int, depth: Double)(implicit c: Connection): Int =
      SQL"""INSERT INTO piezometres_ouvrages (codepiezometre, profondeur) VALUES ($idStation, $depth)
            ON CONFLICT (codepiezometre) DO UPDATE SET profondeur = EXCLUDED.profondeur""".executeUpdate()
  }
}
