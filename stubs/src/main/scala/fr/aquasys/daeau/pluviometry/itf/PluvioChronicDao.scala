// Stand-in for the maker's library fr.aquasys (not available): reading the pluviometers' chronicles (chroniques_pluvio).
package fr.aquasys.daeau.pluviometry.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.pluviometry.model.PluvioChronicMeasure
import fr.aquasys.daeau.station.model.ChronicMeasure
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@ImplementedBy(classOf[AnormPluvioChronicDao])
trait PluvioChronicDao {
  /** The last measure of each of these pluviometers for each of these types. */
  def getLastMeasure(stationIds: Seq[Int], typeIds: Seq[Int]): Seq[PluvioChronicMeasure]

  /** A station's measures of this type by date, validated ones only if onlyValid, without those written by the
   * excluded job executions. */
  def getMeasures(stationId: Int, typeId: Int, onlyValid: Boolean, excludedExecutions: Seq[Long]): Seq[ChronicMeasure]
}

@Singleton
class AnormPluvioChronicDao @Inject()(database: Database) extends PluvioChronicDao {
  override def getLastMeasure(stationIds: Seq[Int], typeIds: Seq[Int]): Seq[PluvioChronicMeasure] = database.withConnection { implicit c =>
    SQL"""SELECT DISTINCT ON (codepluviometre, typeid) codepluviometre, typeid, datemesure, valeurmesure FROM chroniques_pluvio
          WHERE codepluviometre IN ($stationIds) AND typeid IN ($typeIds)
          ORDER BY codepluviometre, typeid, datemesure DESC""".as(PluvioChronicMeasure.parser.*)
  }

  override def getMeasures(stationId: Int, typeId: Int, onlyValid: Boolean, excludedExecutions: Seq[Long]): Seq[ChronicMeasure] =
    database.withConnection(implicit c => ChronicMeasure.read("chroniques_pluvio", "codepluviometre", "NULL::double precision", stationId, typeId, onlyValid, excludedExecutions))
}
