/*
 * Imports hydrological measure series for one station into the chroniques_hydro table, and offers
 * deletion and last-date queries on that table. importMeasures gives each measure a sample point,
 * creating a default point for a data type that has none. It rejects measures whose point is
 * unknown, groups the rest by data type and point, and passes each group to importMeasuresByType.
 * That method may purge or filter the group according to ImportOptions, inserts it row by row
 * while skipping keys already stored, and updates the journal with the oldest inserted date.
 * Methods without a Connection parameter open their own connection or transaction; the others run
 * on the caller's connection.
 */
package quavoTro.anorms

import java.sql.Connection
import javax.inject.{Inject, Singleton}

import anorm.SqlParser.scalar
import anorm._
import constant.ImportMode
import fr.aquasys.daeau.export.hydroportail.HydroportailJournalDao
import fr.aquasys.daeau.job.model.{GenericData, JobState}
import fr.aquasys.daeau.station.itf.DataTypeDao
import fr.aquasys.daeau.station.links.pointprel.{PointPrel, PointPrelDao}
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{DateUtil, JobLogUtil, StationTypeUtil}
import quavoTro.model.ImportOptions
import org.joda.time.DateTime
import play.api.db.Database

import scala.language.postfixOps
import scala.util.{Failure, Success, Try}

@Singleton
class AnormHydroChronicImportDao @Inject()(implicit database: Database, LogUtil: LogUtil, JobLogUtil: JobLogUtil,
                                           PointPrelDao: PointPrelDao, dataTypeDao: DataTypeDao, HydroportailJournalDao: HydroportailJournalDao) {

  /**
   * Runs the whole import in one transaction, so an exception from any group, such as an unknown
   * point or a failed insert, rolls back every write, including newly created points.
   */
  def importMeasuresConnect(stationId: Int, user: String, jobExecutionId: Long,
                     measures: Seq[GenericData], options : Option[ImportOptions] = None): Int = {
    database.withTransaction { implicit c =>
      importMeasures(stationId,user, jobExecutionId, measures, options)
    }
  }

  def importMeasures(stationId: Int, user: String, jobExecutionId: Long,
                     measures: Seq[GenericData], options : Option[ImportOptions] = None)(implicit c : Connection): Int = {
    // The abort check runs before any lookup or write.
    JobLogUtil.checkExecutionAbort(jobExecutionId: Long)
    val dataTypes = dataTypeDao.getDataTypesByProject("SIH")
    // A var, because points created below are appended to it during the mapping.
    var allPoints = PointPrelDao.getPointsWC(StationTypeUtil.IXTEDOR, stationId).sortBy(_.typeId)
    // distinctBy keeps the first point listed for each type, so that point becomes the type's
    // default.
    var defaultPoints = allPoints.distinctBy(_.typeId).map(v => v.typeId -> v.point).toMap
    // get sample point by type and set as default point if not existing
    val measuresWithPoints = measures.map(m => {
      val codepoint = m.codepoint.getOrElse({
        defaultPoints.getOrElse(m.dataType,{
          //No point set as default point for this type, set it with id = maxId + 1
          val newId = ((0 +: allPoints.map(_.point)).max + 1)
          val newPoint = PointPrel(stationId, newId, m.dataType, newId toString, "Point " +
            dataTypes.find(_.id.toInt == m.dataType).get.name.getOrElse("Inconnu"), active = 1)
          // The defaults are rebuilt and the full list is saved, so later measures of the same
          // type reuse this point instead of creating another.
          allPoints = allPoints :+ newPoint
          defaultPoints = allPoints.distinctBy(_.typeId).map(v => v.typeId -> v.point).toMap
          PointPrelDao.setPointsWC(StationTypeUtil.IXTEDOR, stationId, allPoints)
          newId
        })
      })
      m.copy(codepoint = Some(codepoint))
    })
    val allPointsInt = allPoints.map(_.point)
    // Every measure now has a codepoint, so this only catches explicit codepoints that are not
    // among the station's points. The first such measure aborts the whole import.
    val measuresError = measuresWithPoints.find(m => {
      !allPointsInt.contains(m.codepoint.get)
    })
    measuresError.foreach(m => {
      throw new Exception("Error during hydro measures import : measure found with unknown sample point : " + DateUtil.getDate(m.date) + ", typeId " + m.dataType + ", codepoint " + m.codepoint.get)
    })
    // Keys look like "4:2" for type 4 and point 2. Each group therefore holds a single type and
    // point, which is why importMeasuresByType may read both from measures.head.
    val measuresGroup = measuresWithPoints.groupBy(m => m.dataType + ":" + m.codepoint.get)
    val nbMeasures = measuresGroup.keys.toSeq.map(dataType => {
      importMeasuresByType(stationId, user, jobExecutionId, measuresGroup(dataType), options)
    }) sum;
    nbMeasures
  }

  def importMeasuresByType(stationId: Int, user: String, jobExecutionId: Long,
                     measures: Seq[GenericData], options : Option[ImportOptions] = None)(implicit c : Connection): Int = {
    options.foreach(option => {
      // The purge removes every stored date for this station, type and point. It runs before mode
      // filtering, so ADD_LAST_DATA then finds no last date and keeps everything.
      if (option.purgeTable.isDefined && option.purgeTable.get && measures.nonEmpty) {
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Purge data", stationId.toString)
        purgeTables(stationId, measures.head.dataType, measures.head.codepoint.get)
      }
    })

    // Mode filtering may itself delete rows (REPLACE_HISTO, REPLACE_DATA). Measures with no value
    // or a NaN value are dropped afterwards.
    val filteredMeasures = (if(options.isDefined && options.get.importMode.isDefined){
      getFilteredMeasures(measures, stationId, options.get.importMode.get)
    }
    else{
      measures
    }).filter(measure => measure.value.isDefined && !measure.value.exists(_.isNaN))

    val inserted = filteredMeasures.flatMap(measure => {
      // insertOnTable returns 0 for a key already stored, so only newly written measures are
      // counted and journaled.
      if (insertOnTable(stationId, user, jobExecutionId, measure) >= 1) {
        Some(measure)
      }
      else{
        None
      }
    })

    //Update journal
    if(inserted.nonEmpty){
      // The journal gets the earliest inserted date and the type of the first inserted measure.
      val oldestDate = inserted.minBy(_.date.getMillis).date
      HydroportailJournalDao.updateJournalWC(oldestDate, stationId, user, "import mesures from AnormHydroChronicImportDao",
        Some(jobExecutionId), inserted.head.dataType)
    }
    inserted.length
  }

  def purgeTables(stationId: Int, dataType: Int, codepoint : Int)(implicit c : Connection): Int = {
    // Deletes all dates for the station, type and point.
    SQL"DELETE FROM chroniques_hydro WHERE codestation=$stationId AND typeid=$dataType and codepoint=$codepoint".executeUpdate()
  }

  def deleteMeasures(stationId: Int, dataType: Int, codepoint: Int, start : DateTime, end : DateTime) : Int = {
    database.withTransaction { implicit c =>
      deleteMeasuresWC(stationId, dataType, codepoint, start, end)
    }
  }

  private def deleteMeasuresWC(stationId: Int, dataType: Int, codepoint: Int, start : DateTime, end : DateTime)(implicit c : Connection) : Int = {
    // Both bounds are inclusive.
    SQL"DELETE FROM chroniques_hydro WHERE codestation=$stationId AND typeid=$dataType and datemesure >= ${start.toDate} and datemesure <= ${end.toDate} and codepoint=$codepoint".executeUpdate()
  }

  def insertOnTable(stationId: Int, user: String, jobExecutionId: Long, measure : GenericData) (implicit c : Connection) : Int = {
    // A row counts as existing when station, type, measure date and point all match. A second
    // measure with the same key is skipped, not updated.
    val exists = SQL"select count(*) from chroniques_hydro where codestation = $stationId and typeid = ${measure.dataType} and datemesure = ${measure.date.toDate} and codepoint=${measure.codepoint.get}".as(scalar[Int].single) > 0
    if (!exists) {

      Try(
        SQL"""INSERT INTO chroniques_hydro (codestation,typeid,datemesure,valeurmesure,modemesure,statutmesure,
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
      ) match {
        // Logs the error, then rethrows it so the surrounding transaction fails.
        case Failure(err) => LogUtil.printError(err)
            throw err
        case Success(res) => res

      }
    }
    else{
      0
    }
  }

  def valueExists(tableName: String, measure : GenericData) (implicit c : Connection) : Boolean = {
    // The table name is spliced into the SQL text, not bound. The measure date is compared against
    // datecreation together with its type.
    return SQL"Select count(*) FROM #$tableName WHERE datecreation=${measure.date.toDate} and typeid=${measure.dataType}".as(scalar[Long].single) >= 1
  }

  def getLastDateConnect(stationId: Int, dataType : Int, codepoint : Option[Int] = None): Option[DateTime] = {
    database.withConnection { implicit c =>
      getLastDate(stationId, dataType, codepoint)
    }
  }

  def getLastDate(stationId: Int, dataType : Int, codepoint : Option[Int] = None)(implicit c : Connection): Option[DateTime] = {
    // With a point, the clause restricts the maximum to that point. With None, the maximum spans
    // all points of the type.
    val point = codepoint.map(p => {
      s" and codepoint=$p"
    }).getOrElse("")
    SQL"SELECT max(datemesure) FROM chroniques_hydro WHERE typeId = $dataType and codestation=$stationId #$point".as(scalar[DateTime].singleOpt)
  }

  def getFilteredMeasures(measures: Seq[GenericData], stationId: Int, importMode : String)(implicit c : Connection) : Seq[GenericData] = {
    // Empty input returns at once, without queries or deletions.
    if(measures.nonEmpty){
      importMode match {
        case ImportMode.NOTHING =>
          Seq[GenericData]()
        case ImportMode.ADD_LAST_DATA =>
          val lastDate = getLastDate(stationId, measures.head.dataType, measures.head.codepoint)
          if(lastDate.isDefined){
            // Only measures strictly later than the stored maximum are kept; one at exactly that
            // date is dropped.
            measures.filter(_.date.getMillis > lastDate.get.getMillis)
          }
          else {
            measures
          }
        case ImportMode.REPLACE_HISTO =>
          // Deletes the whole stored history for this type and point, then keeps every incoming
          // measure.
          purgeTables(stationId, measures.head.dataType, measures.head.codepoint.get)
          measures
        case ImportMode.ADD_NEW_DATA =>
          measures
        case ImportMode.REPLACE_DATA =>
          // Deletes stored rows between the earliest and latest incoming dates. Measures on the
          // 3rd and the 10th clear every stored row from the 3rd to the 10th, even dates with no
          // incoming replacement.
          val startMeasure = measures.minBy(_.date.getMillis)
          val endMeasure = measures.maxBy(_.date.getMillis)
          deleteMeasuresWC(stationId, measures.head.dataType, measures.head.codepoint.get, startMeasure.date, endMeasure.date)
          measures
        // Unrecognised modes keep every measure, like ADD_NEW_DATA.
        case _ =>
          measures
      }
    }
    else{
      measures
    }
  }

  /**
   * Runs on its own connection and deletes rows with no status for every point of the type.
   */
  def purgeNonValidatedMeasures(stationId: Int, dataType: Int) : Int = {
    database.withConnection { implicit c =>
      SQL"DELETE FROM chroniques_hydro WHERE codestation=$stationId AND typeid = $dataType AND statutmesure IS NULL".executeUpdate()
    }
  }

}
