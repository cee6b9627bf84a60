package ades.dao.rpc

import javax.inject.{Inject, Singleton}

import Quality.ades.model.{QualitometerPointInput, StationInput}
import anorm.SqlParser.scalar
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.itf.QualitometerPointDao
import fr.aquasys.daeau.quality.model.QualitometerPoint
import fr.aquasys.utils.StationTypeUtil
import play.api.db.Database

/**
 * Creates and deletes the stations that the file imports need, and the sampling points of quality stations.
 */
@ImplementedBy(classOf[AnormStationDao])
trait StationDao {
  /** Inserts the point numbered after the station's last one. */
  def createQualitometerPoints(point: QualitometerPointInput): Option[QualitometerPoint]

  /** Deletes the piezometer with its measures and its links. */
  def deletePiezometerStation(id: Int): Int

  /** Creates a station of that type ("piezometry" or "quality") carrying the code (a piezometer's part before the first
   * "/", as it is looked up); the id of the new station. */
  def createAdesStation(code: String, stationType: String): StationInput
}

@Singleton
class AnormStationDao @Inject()(database: Database, qualitometerPointDao: QualitometerPointDao) extends StationDao {

  override def createQualitometerPoints(point: QualitometerPointInput): Option[QualitometerPoint] =
    Some(qualitometerPointDao.insert(QualitometerPoint(point.codequalitometre, point.codepoint, point.startDepth, point.endDepth,
      point.start, point.end, point.comment)))

  override def deletePiezometerStation(id: Int): Int = database.withTransaction { implicit c =>
    SQL"DELETE FROM chroniques_brutes WHERE codepiezometre = $id".executeUpdate()
    SQL"DELETE FROM stations_intervenants WHERE typestation = ${StationTypeUtil.PIEZOMETRY} AND codestation = $id".executeUpdate()
    SQL"DELETE FROM piezometres WHERE codepiezometre = $id".executeUpdate()
  }

  override def createAdesStation(code: String, stationType: String): StationInput = database.withTransaction { implicit c =>
    StationTypeUtil.StationType(stationType) match {
      case StationTypeUtil.PIEZOMETRY =>
        val id = SQL"SELECT coalesce(max(codepiezometre), 0) + 1 FROM piezometres".as(scalar[Int].single)
        SQL"INSERT INTO piezometres (codepiezometre, codebss, nom) VALUES ($id, ${code.split("/").head}, ${code.split("/").head})".executeUpdate()
        StationInput(None, Some(id))
      case StationTypeUtil.QUALITY =>
        val id = SQL"SELECT coalesce(max(codequalitometre), 0) + 1 FROM qualitometres".as(scalar[Int].single)
        SQL"INSERT INTO qualitometres (codequalitometre, codebss, nom, datemaj) VALUES ($id, $code, $code, now())".executeUpdate()
        StationInput(Some(id), None)
      case _ => StationInput(None, None)
    }
  }
}
