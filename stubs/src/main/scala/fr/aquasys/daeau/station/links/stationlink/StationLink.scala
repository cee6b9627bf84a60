// Stand-in for the maker's library fr.aquasys (not available): the links between stations of different types (an
// installation or a distribution unit and its quality points), table stations_liens.
package fr.aquasys.daeau.station.links.stationlink

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.{Inject, Singleton}
import play.api.db.Database

/** Station types: 3 quality point, 6 distribution unit, 7 installation. */
case class StationLink(stationCode: String, stationType: Int, stationLinkedCode: String, stationLinkedType: Int,
                       linkType: Option[Int])

@ImplementedBy(classOf[AnormStationLinkDao])
trait StationLinkDao {
  /** The links of a station. */
  def get(stationCode: String, stationType: Int): Seq[StationLink]

  def add(link: StationLink): Int
}

@Singleton
class AnormStationLinkDao @Inject()(database: Database) extends StationLinkDao {
  override def get(stationCode: String, stationType: Int): Seq[StationLink] = database.withConnection { implicit c =>
    SQL"""SELECT codestation, typestation, codestationlie, typestationlie, typelien FROM stations_liens
          WHERE codestation = $stationCode AND typestation = $stationType ORDER BY typestationlie, codestationlie"""
      .as((str(1) ~ int(2) ~ str(3) ~ int(4) ~ SqlParser.get[Option[Int]](5)).map {
        case code ~ typ ~ linked ~ linkedType ~ linkType => StationLink(code, typ, linked, linkedType, linkType)
      }.*)
  }

  override def add(link: StationLink): Int = database.withConnection { implicit c =>
    SQL"""INSERT INTO stations_liens (codestation, typestation, codestationlie, typestationlie, typelien)
          VALUES (${link.stationCode}, ${link.stationType}, ${link.stationLinkedCode}, ${link.stationLinkedType}, ${link.linkType})"""
      .executeUpdate()
  }
}
