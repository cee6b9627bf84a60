// Stand-in for the maker's library fr.aquasys (not available): the contributors of a station and the references they
// know it by (stations_intervenants).
package fr.aquasys.daeau.station.links.contributor

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

/**
 * Reads a station's contributor links by station type and code, with the Double id cut by toInt.
 * It replaces them by deleting the station's rows, then inserting each link, and the count
 * returned is the number of inserted rows only. Only setContributorLinks opens its own
 * transaction.
 */
case class StationContributorLink(idStation: Long, idContributor: Option[Long], startDate: Option[DateTime],
                                  endDate: Option[DateTime], internalReference: Option[String], contributorType: Option[Long],
                                  comment: Option[String])

@ImplementedBy(classOf[AnormStationContributorDao])
trait StationContributorDao {
  def getContributorLinksWC(stationType: String, idStation: Double)(implicit c: Connection): Seq[StationContributorLink]

  /** Replaces the station's contributor links by these ones. */
  def setContributorLinksWC(stationType: String, idStation: Int, links: Seq[StationContributorLink])(implicit c: Connection): Int

  def setContributorLinks(stationType: String, idStation: Int, links: Seq[StationContributorLink]): Int
}

@Singleton
class AnormStationContributorDao @Inject()(database: Database) extends StationContributorDao {
  private val parser: RowParser[StationContributorLink] = Macro.parser[StationContributorLink]("codestation", "codeintervenant",
    "datedebut", "datefin", "referenceinterne", "typeintervenant", "commentaire")

  override def getContributorLinksWC(stationType: String, idStation: Double)(implicit c: Connection): Seq[StationContributorLink] =
    SQL"""SELECT codestation, codeintervenant, datedebut, datefin, referenceinterne, typeintervenant, commentaire
          FROM stations_intervenants WHERE typestation = $stationType AND codestation = ${idStation.toInt}""".as(parser.*)

  override def setContributorLinksWC(stationType: String, idStation: Int, links: Seq[StationContributorLink])(implicit c: Connection): Int = {
    SQL"DELETE FROM stations_intervenants WHERE typestation = $stationType AND codestation = $idStation".executeUpdate()
    links.map(l => SQL"""INSERT INTO stations_intervenants (typestation, codestation, codeintervenant, datedebut, datefin,
                           referenceinterne, typeintervenant, commentaire)
                         VALUES ($stationType, $idStation, ${l.idContributor}, ${l.startDate.map(_.toDate)},
                           ${l.endDate.map(_.toDate)}, ${l.internalReference}, ${l.contributorType}, ${l.comment})""".executeUpdate()).sum
  }

  override def setContributorLinks(stationType: String, idStation: Int, links: Seq[StationContributorLink]): Int =
    database.withTransaction(implicit c => setContributorLinksWC(stationType, idStation, links))
}
