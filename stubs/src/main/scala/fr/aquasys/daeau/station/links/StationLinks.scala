// Stand-in for the maker's library fr.aquasys (not available): more descriptive links of a station (locations, measure
// and reading methods, works), one table each, keyed by station type and station id. Each set…WC
// replaces the station's whole set with the given one, under the id given (links are built before the id is known).
package fr.aquasys.daeau.station.links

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
