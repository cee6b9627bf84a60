/*
 * Imports pluviometry measures for one station into the chroniques_pluvio table. importMeasures
 * gives each measure a sample point, creating a default point for a data type when none exists. It
 * rejects measures with unknown points, then splits the rest by data type and point. Each group
 * goes to importMeasuresByType, which may purge, applies the import mode through
 * getFilteredMeasures, drops empty or NaN values and inserts row by row through insertOnTable. All
 * queries use the caller's implicit connection except purgeNonValidatedMeasures, which opens its
 * own.
 */
package quavoTro.anorms

import java.sql.Connection
import javax.inject.{Inject, Singleton}

import anorm.SqlParser._
import anorm._
import constant.ImportMode
import fr.aquasys.daeau.job.model.GenericData
import fr.aquasys.daeau.station.itf.DataTypeDao
import fr.aquasys.daeau.station.links.pointprel.{PointPrel, PointPrelDao}
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{DateUtil, JobLogUtil, StationTypeUtil}
import quavoTro.model.ImportOptions
import org.joda.time.DateTime
import play.api.db.Database

import scala.util.{Failure, Success, Try}

/**
  * Loader for pluviometry data
  */
@Singleton
class AnormPluvioChronicImportDao @Inject() (implicit database: Database, LogUtil: LogUtil,
                                             PointPrelDao: PointPrelDao, dataTypeDao: DataTypeDao,
                                             JobLogUtil: JobLogUtil) {

  def importMeasures(stationId: Int, user: String, jobExecutionId: Long, measures : Seq[GenericData],
                     options: Option[ImportOptions] = None)(implicit  c : Connection) : Int = {
    // Checks for an abort request before any query or point creation happens.
    JobLogUtil.checkExecutionAbort(jobExecutionId)
    val dataTypes = dataTypeDao.getDataTypesByProject("SIP")
    // Declared var because the closure below appends newly created points; the stable sort keeps
    // the first listed point of each type ahead, so distinctBy picks it as that type's default.
    var allPoints = PointPrelDao.getPointsWC(StationTypeUtil.PLUVIOMETRY, stationId).sortBy(_.typeId)
    var defaultPoints = allPoints.distinctBy(_.typeId).map(v => v.typeId -> v.point).toMap
    // measures without a sample point get the default point of their type, created if missing
    val measuresWithPoints = measures.map(m => m.copy(codepoint = Some(m.codepoint.getOrElse(
      defaultPoints.getOrElse(m.dataType, {
        // New point id is one above the highest existing id, e.g. points 1 and 4 give 5; with no
        // points the leading 0 gives 1.
        val newId = (0 +: allPoints.map(_.point)).max + 1
        // Throws if the measure's data type is not among the SIP project data types.
        val name = "Point " + dataTypes.find(_.id == m.dataType).get.name.getOrElse("Inconnu")
        val newPoint = PointPrel(stationId, newId, m.dataType, newId.toString, name, None, None, None, None, None, None, None, 1)
        allPoints = allPoints :+ newPoint
        // Rebuilding the defaults makes later measures of the same type reuse this point instead
        // of creating another one.
        defaultPoints = allPoints.distinctBy(_.typeId).map(v => v.typeId -> v.point).toMap
        // Persists the whole point list each time a point is created.
        PointPrelDao.setPointsWC(StationTypeUtil.PLUVIOMETRY, stationId, allPoints)
        newId
      })))))

    val allPointsInt = allPoints.map(_.point)
    // A measure carrying an explicit point the station does not have aborts the whole import
    // before any row is written.
    measuresWithPoints.find(m => !allPointsInt.contains(m.codepoint.get)).foreach{ measureError =>
      throw new Exception("Error during pluvio measures import : measure found with unknown sample point : " +
        DateUtil.getDate(measureError.date) + ", typeId " + measureError.dataType + ", codepoint " + measureError.codepoint.get)
    }

    // Keys look like "3:2" for type 3 and point 2, so each group holds one type and one point;
    // importMeasuresByType relies on this when it reads only the head.
    val grouped = measuresWithPoints.groupBy(m => m.dataType + ":" + m.codepoint.get)
    grouped.keys.toSeq.map(dataType => importMeasuresByType(stationId, user, jobExecutionId, grouped(dataType), options)).sum
  }

  def importMeasuresByType(stationId: Int, user: String, jobExecutionId: Long, measures : Seq[GenericData],
                    options: Option[ImportOptions] = None)(implicit  c : Connection) : Int = {

    options.foreach(option => {
      // Purging before filtering uses the group's single type and point taken from its first
      // measure.
      if(option.purgeTable.isDefined && option.purgeTable.get && measures.nonEmpty)
        purgeTables(stationId, measures.head.dataType, measures.head.codepoint.get)
    })

    // Missing and NaN values are dropped after the import mode runs, so deletions made by a mode
    // still cover the full date range of the file.
    val filteredMeasures = (if (options.isDefined && options.get.importMode.isDefined)
      getFilteredMeasures(measures, stationId, options.get.importMode.get)
    else measures).filter(m => m.value.isDefined && !m.value.exists(_.isNaN))

    val inserted = filteredMeasures.flatMap {
      // Only measures whose insert reported a written row are counted.
      measure => if(insertOnTable(stationId, user, jobExecutionId, measure) >= 1) Some(measure) else None
    }

    inserted.length
  }

  def purgeTables(stationId: Int, dataType: Int, codepoint: Int)(implicit c: Connection): Int = {
    SQL"DELETE FROM chroniques_pluvio WHERE codepluviometre=$stationId AND typeid=$dataType and codepoint=$codepoint".executeUpdate()
  }

  def deleteMeasures(stationId: Int, dataType: Int, codepoint: Int, start: DateTime, end: DateTime)(implicit c: Connection): Int = {
    SQL"DELETE FROM chroniques_pluvio WHERE codepluviometre=$stationId AND typeid=$dataType and datemesure >= ${start.toDate} and datemesure <= ${end.toDate} and codepoint=$codepoint".executeUpdate()
  }

  def insertOnTable(stationId : Int, user : String, jobExecutionId : Long, measure: GenericData)
                           (implicit c: Connection): Int = {
    // An existing row for the same station, type, date and point makes the method return 0, so
    // stored values are never overwritten.
    val exists = SQL"select count(*) from chroniques_pluvio where codepluviometre = $stationId and typeid = ${measure.dataType} and datemesure = ${measure.date.toDate} and codepoint=${measure.codepoint.get}"
      .as(scalar[Int].single) > 0
    if (exists) {
      return 0
    }

    Try {
      SQL"""INSERT INTO chroniques_pluvio (codepluviometre,typeid,datemesure,valeurmesure,modemesure,statutmesure,
                      qualificationmesure,naturemesure,pointinitial,coderesponsablevalidation,codegestionnaire,codeproducteur,jobexecutionid,datecreation,datemaj,loginmaj,codepoint)
                    VALUES (
                     $stationId,
                     ${measure.dataType},
                     ${measure.date.toDate},
                     ${measure.value},
                     ${measure.obtainingMode},
                     ${measure.status},
                     ${measure.qualification},
                     ${measure.nature},
                     ${measure.initialPoint},
                     ${measure.validator},
                     ${measure.manager},
                     ${measure.producer},
                     $jobExecutionId,
                     ${new DateTime().toDate},
                     ${new DateTime().toDate},
                     $user,
                     ${measure.codepoint.get}
                    )""".executeUpdate()
    } match {
      // The error is logged and rethrown, ending the whole importMeasures call.
      case Failure(err) =>
        LogUtil.printError(err)
        throw err
      case Success(res) => res
    }
  }

  def getLastDate(stationId: Int, dataType: Int, codepoint: Option[Int] = None)(implicit c: Connection): Option[DateTime] = {
    // Without a codepoint the maximum date is taken over all points of the type.
    val point = codepoint.map(" and codepoint=" + _).getOrElse("")
    SQL"SELECT max(datemesure) FROM chroniques_pluvio WHERE typeId = $dataType and codepluviometre=$stationId #$point"
      .as(scalar[DateTime].singleOpt)
  }

  def getFilteredMeasures(measures: Seq[GenericData], stationId: Int, importMode: String)
                         (implicit c: Connection) : Seq[GenericData] = {
    if(measures.nonEmpty) {
      importMode match {
        // NOTHING returns an empty list, so no row is inserted.
        case ImportMode.NOTHING => Seq() // Do Nothing
        case ImportMode.ADD_LAST_DATA =>
          // Keeps only measures strictly after the stored maximum, e.g. a stored 10:00 drops a
          // 10:00 measure; with no stored data all measures are kept.
          getLastDate(stationId, measures.head.dataType, measures.head.codepoint)
            .map(lastDate => measures.filter(m => m.date.getMillis > lastDate.getMillis))
            .getOrElse(measures)

        // Delete all historical data and add new data from file
        case ImportMode.REPLACE_HISTO =>
          purgeTables(stationId, measures.head.dataType, measures.head.codepoint.get)
          measures

        // Only add new data
        case ImportMode.ADD_NEW_DATA =>
          // Existing rows are still skipped by the duplicate check in insertOnTable.
          measures

        // Delete data from data start in file to data end in file and add new data
        case ImportMode.REPLACE_DATA =>
          // Deletes between the file's earliest and latest dates, both ends included.
          val startMeasure = measures.minBy(m => m.date.getMillis)
          val endMeasure = measures.maxBy(m => m.date.getMillis)
          deleteMeasures(stationId, measures.head.dataType, measures.head.codepoint.get, startMeasure.date, endMeasure.date)
          measures
        // Unrecognised modes import every measure unchanged.
        case _ => measures
      }
    } else measures
  }

  /**
   * Runs on its own connection and removes rows with a null status for every point of the type.
   */
  def purgeNonValidatedMeasures(stationId: Int, dataType: Int): Int = {
    database.withConnection{ implicit c => {
      SQL"DELETE FROM chroniques_pluvio WHERE codepluviometre=$stationId AND typeid = $dataType AND statutmesure IS NULL".executeUpdate()
    }}
  }
}
