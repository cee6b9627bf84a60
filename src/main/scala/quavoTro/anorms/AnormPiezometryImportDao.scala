/*
 * Imports piezometry measures for one station into the chroniques_brutes table. importMeasures
 * first gives every measure a sample point, creating and saving a new point for a data type that
 * has none. It then groups the measures by type and point and passes each group to
 * importMeasuresByType. That method applies the purge and import-mode options, checks landmarks,
 * and sends each measure to one of three inserters, each of which skips a row already stored for
 * the same station, type, date and point. Once inserts are done, the earliest inserted date is
 * written to both journals. Every method except purgeNonValidatedMeasures runs on a Connection
 * supplied by the caller.
 */
package quavoTro.anorms

import java.sql.Connection
import javax.inject.{Inject, Singleton}

import anorm.SqlParser.scalar
import anorm._
import constant.ImportMode
import fr.aquasys.daeau.administration.itf.JournalDao
import fr.aquasys.daeau.export.qesout.BradalorJournalDao
import fr.aquasys.daeau.job.model.{GenericData, JobState}
import fr.aquasys.daeau.station.itf.DataTypeDao
import fr.aquasys.daeau.station.links.altimetrySystem.{AltimetrySystem, StationAltimetrySystemDao}
import fr.aquasys.daeau.station.links.landmark.{Landmark, StationLandmarkDao}
import fr.aquasys.daeau.station.links.pointprel.{PointPrel, PointPrelDao}
import fr.aquasys.daeau.station.model.DataType
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{DateUtil, JobLogUtil, PiezometryUtils, StationTypeUtil}
import quavoTro.model.ImportOptions
import org.joda.time.DateTime
import play.api.db.Database

import scala.util.{Failure, Success, Try}

/**
 * Single injected instance whose DAOs and logging helpers are used directly by the import methods;
 * the database is used only by purgeNonValidatedMeasures.
 */
@Singleton
class AnormPiezometryImportDao @Inject() (implicit database: Database, LogUtil: LogUtil,
                                                          landmarkDao: StationLandmarkDao,
                                                          altimetrySystemDao: StationAltimetrySystemDao,
                                                          bradalorJournalDao: BradalorJournalDao,
                                                          JournalDao: JournalDao, dataTypeDao : DataTypeDao,
                                                          PointPrelDao: PointPrelDao,
                                                          JobLogUtil: JobLogUtil) {

  /**
   * Returns the total number of rows inserted across all type/point groups. An aborted job
   * execution is checked before any work is done.
   */
  def importMeasures(stationId: Int, stationCode: String, user: String, jobExecutionId: Long, measures: Seq[GenericData], options: Option[ImportOptions] = None)(implicit c: Connection): Int = {
    JobLogUtil.checkExecutionAbort(jobExecutionId)
    val dataTypes = dataTypeDao.getDataTypesByProject("SIES")

    // These are vars because new points created below must be visible to later measures.
    // defaultPoints maps each typeId to the first point listed for it, since distinctBy keeps the
    // first entry per type.
    var allPoints = PointPrelDao.getPointsWC(StationTypeUtil.PIEZOMETRY, stationId).sortBy(_.typeId)
    var defaultPoints = allPoints.distinctBy(_.typeId).map(v => v.typeId -> v.point).toMap
    val measuresWithPoints = measures.map(m => {
      // An explicit codepoint on the measure wins. Otherwise the type's default point is used, and
      // only if the type has none is a new point created.
      val codepoint = m.codepoint.getOrElse(
        defaultPoints.getOrElse(m.dataType, {
          // The new id is one above the highest existing point: points 1 and 3 give 4, and no
          // points give 1 because of the prepended 0.
          val newId = (0 +: allPoints.map(_.point)).max + 1
          // The find(...).get throws if the measure's data type is not among the loaded data
          // types. A type without a name is labelled "Inconnu".
          val newPoint = PointPrel(stationId, newId, m.dataType, s"$newId", s"Point ${dataTypes.find(_.id.toInt == m.dataType).get.name.getOrElse("Inconnu")}", None, None, None, None, None, None, None, 1)
          // Updating both vars means later measures of the same type reuse this point instead of
          // creating another. The full point list is saved on every creation.
          allPoints = allPoints :+ newPoint
          defaultPoints = allPoints.distinctBy(_.typeId).map(v => v.typeId -> v.point).toMap
          PointPrelDao.setPointsWC(StationTypeUtil.PIEZOMETRY, stationId, allPoints)
          newId
        })
      )
      m.copy(codepoint = Some(codepoint))
    })
    val allPointsInt = allPoints.map(_.point)
    // An explicit codepoint that is not a known point of the station aborts the whole import
    // before anything is inserted.
    measuresWithPoints.find(m => !allPointsInt.contains(m.codepoint.get)).foreach(measureError => {
      throw new Exception("Error during piezo measures import : measure found with unknown sample point : " + DateUtil.getDate(measureError.date) + ", typeId " + measureError.dataType + ", codepoint " +  measureError.codepoint.get)
    })
    // Each key joins type and point, so type 3 on point 1 gives "3:1". Each group therefore holds
    // a single type and point, which importMeasuresByType relies on.
    val grouped = measuresWithPoints.groupBy(m => m.dataType + ":" + m.codepoint.get)
    grouped.keys.toSeq.map(dataType => {
      val dataMeasures = grouped(dataType)
      val dt = dataTypes.find(_.id.toInt == dataMeasures.head.dataType)
      // A per-group progress line is logged only when the batch holds more than one group.
      if(grouped.keys.toSeq.length>1)
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Importing " + dataMeasures.length + " measures with type " + dt.flatMap(_.name).getOrElse(dataMeasures.head.dataType) + " and codepoint " + dataMeasures.head.codepoint.get,
          stationCode, options.flatMap(_.fileName).getOrElse(""))
      // Measures are passed in date order. The default point of type -2, taken after any creations
      // above, is where increment rows go.
      importMeasuresByType(stationId, user, jobExecutionId, dataMeasures.sortBy(_.date.getMillis), options, dt, defaultPoints.get(-2))
    }).sum
  }

  /**
   * Expects measures that share one type and codepoint, because the purge and the mode filter read
   * only the first measure. Returns how many measures produced an inserted row.
   */
  def importMeasuresByType(stationId: Int, user: String, jobExecutionId: Long, measures: Seq[fr.aquasys.daeau.job.model.GenericData],
                           options: Option[ImportOptions] = None, dataType: Option[DataType], sampleDefaultCodePoint: Option[Int])(implicit c: Connection): Int = {
    options.foreach(option => {
      // With purgeTable set, every stored row for this type and point is deleted, whatever its
      // date, before importing.
      if (option.purgeTable.isDefined && option.purgeTable.get && measures.nonEmpty)
        purgeTables(stationId, measures.head.dataType, measures.head.codepoint.get)
    })
    // The import mode may itself delete stored rows. Measures without a value, or whose value is
    // NaN, are then dropped.
    val filteredMeasures =
        (if(options.isDefined && options.get.importMode.isDefined)
          getFilteredMeasures(measures, stationId, options.get.importMode.get)
        else measures).filter(m => m.value.isDefined && !m.value.exists(_.isNaN))

    // Types -1 and 0 need measureCote to say whether the values are depths or NGF levels, so
    // without it the import stops.
    if(filteredMeasures.exists(m => m.dataType == -1 || m.dataType == 0) && (options.isEmpty || options.get.measureCote.isEmpty))
      throw new Exception("RG3: Veuillez spécifier si les mesures importées sont en Profondeur ou en NGF.")

    val isPiezo = dataType.exists(dt => dt.monitoringChronicle.contains(true))
    // With measureCote 1 the values are already NGF, so no landmarks are loaded.
    val landmarksAndRefs = if (options.flatMap(_.measureCote).contains(1)) None else getLandmarks(stationId, filteredMeasures, options, isPiezo, Some(jobExecutionId))
    val inserted = filteredMeasures.flatMap { measure =>
      /** INSERTION DONNEE BRUTE **/
      val measureDataType = measure.dataType

      // Routing order matters: the increment flag wins over type -1, which wins over the
      // piezometer flag. Anything else, including type 0 on a non-piezometer type, gets a plain
      // insert.
      if (dataType.exists(dt => dt.isIncrement.contains(true))) {
        if (insertWithIncrement(stationId, user, jobExecutionId, measure, dataType.get, sampleDefaultCodePoint) >= 1) Some(measure) else None
      } /** cas d'une mesure en profondeur: insertion avec repère et système altimétrique **/
      else if (measureDataType == -1) {
        if (insertOnBruteTable(stationId, user, jobExecutionId, measure, landmarksAndRefs, options.flatMap(_.measureCote)) >= 1) Some(measure) else None
      }
      /** cas d'une mesure de piézomètre: insertion avec repère et système altimétrique **/
      else if (isPiezo) {
        if (insertOnBruteTable(stationId, user, jobExecutionId, measure, landmarksAndRefs, options.flatMap(_.measureCote)) >= 1) Some(measure) else None
      }
      /** cas d'une mesure de NGF simple: insertion simple sur les chroniques brutes **/
      else {
        if (insertOnDataTable(stationId, user, jobExecutionId, measure) >= 1) Some(measure) else None
      }
    }
    // The journals receive the earliest inserted date, ordered by date and then hour, and merged
    // into one timestamp by getFullDate.
    if(inserted.nonEmpty) {
      val oldest = inserted.minBy(m => (m.date.getMillis, m.hour.getMillis))
      val oldestDate = DateUtil.getFullDate(Some(oldest.date), Some(oldest.hour)).get

      JournalDao.addLogWC(s"update ades_journalisation from imports, jobExecutionId : $jobExecutionId, date d'effet : ${DateUtil.getDate(oldestDate)}", Some(user), Some("import_measures"), Some(stationId.toString))
      bradalorJournalDao.updateJournalWC(oldestDate, stationId, user, "job import measures", Some(jobExecutionId), forceReload = false)
    }
    inserted.length
  }

  /** Récupére la liste des repères et des systèmes altimétriques pour y retrouver les mesures ,
    * envoi les logs d'erreurs si il ne trouve pas.
    * /!\ Lève une exception si un repère n'a pas de système altimétrique associé. **/
  def getLandmarks(stationId: Int, measures: Seq[GenericData], options: Option[ImportOptions] = None, isPiezo: Boolean = false, jobExecutionId: Option[Long]): Option[(Seq[Landmark], Seq[AltimetrySystem])] = {
    // Landmarks are loaded only for piezometer types, or for depth/type-0 measures not flagged as
    // NGF (measureCote 1). Otherwise None is returned.
    if(isPiezo || (measures.exists(m => m.dataType == -1 || m.dataType == 0) && !options.exists(o => o.measureCote.contains(1)))) {
      val landmarks = landmarkDao.getLandmarks(StationTypeUtil.PIEZOMETRY, stationId)
      val altimetrySystems = altimetrySystemDao.getAltimetrySystems(StationTypeUtil.PIEZOMETRY, stationId)
      // Try turns any exception raised while matching landmarks to altimetry systems into the RG1
      // error.
      Try(
        landmarks.find(landmark => {
          !altimetrySystems.exists(alt => PiezometryUtils.findLandmarkAltimetrySystem(landmark, alt))
        })
      ) match {
        case Failure(error) => {
          if(jobExecutionId.isDefined)
            JobLogUtil.log(jobExecutionId.get, JobState.ERROR, s"RG1: Error while reading landmarks and altimetric systems: " + error.getMessage, stationId.toString, stationId.toString)
          throw new Exception("RG1: Error while reading landmarks and altimetric systems: " + error.getMessage)
        }
        // A landmark that matches no altimetry system is logged to the job when there is one, and
        // then aborts the import.
        case Success(Some(landmark)) =>
          if(jobExecutionId.isDefined)
            JobLogUtil.log(jobExecutionId.get, JobState.ERROR, s"RG1: Landmark starting " + DateUtil.getDate(landmark.startDate) + " doesn't have associated altimetric system", stationId.toString, stationId.toString)
          throw new Exception("RG1: Landmark starting " + DateUtil.getDate(landmark.startDate) + " doesn't have associated altimetric system")
        case Success(None) =>
          // A landmark covers a measure from the start of its start day to the end of its end day,
          // or with no end forever. A landmark starting 2020-01-01 10:00 therefore covers a
          // measure at 08:00 that day. startDate.get throws on a landmark without a start.
          val found = measures.find(m => !landmarks.exists(l => l.startDate.get.withTimeAtStartOfDay.getMillis <= m.date.getMillis && (l.endDate.isEmpty || DateUtil.setMaxDay(l.endDate.get).getMillis >= m.date.getMillis)))
          found match {
            case Some(errorMeasure) =>
              if(jobExecutionId.isDefined)
                JobLogUtil.log(jobExecutionId.get, JobState.ERROR, s"RG2: measure found without landmark at date: " + errorMeasure.date.toString("dd/MM/YYYY HH:mm"), stationId.toString, stationId.toString)
              throw new Exception("RG2: measure found without landmark at date: " + errorMeasure.date.toString("dd/MM/YYYY HH:mm"))
            case None =>
              // Both lists are returned whole; insertOnBruteTable picks the matching entries per
              // measure.
              Some((landmarks, altimetrySystems))
          }
      }
    } else None
  }

  /**
   * Deletes every row of the station for this type and point with no date limit, and returns the
   * count deleted.
   */
  def purgeTables(stationId: Int, dataType: Int, codepoint: Int)(implicit c: Connection): Int = {
    SQL"DELETE FROM chroniques_brutes WHERE codepiezometre=$stationId AND typeid=$dataType and codepoint=$codepoint".executeUpdate()
  }

  /** Insertion donnée brute sur la table des chroniques brutes **/
  def insertOnDataTable(stationId: Int, user: String, jobExecutionId: Long,
                         measure: GenericData)(implicit c: Connection): Int = {
    // A row with the same station, type, date and point counts as present, and the method then
    // returns 0 without inserting.
    val exists = SQL"select count(*) from chroniques_brutes where codepiezometre = $stationId and typeid = ${measure.dataType} and datemesure = ${measure.date.toDate} and codepoint = ${measure.codepoint.get}".as(scalar[Int].single) > 0
    if(exists) 0 else {
      try{
        // Plain rows leave the NGF value, level type, altimetric reference and landmark height
        // null.
        SQL"""INSERT INTO chroniques_brutes (codepiezometre,typeid,datemesure,valeurmesure,valeurngf,cotechronique,modemesure,statutmesure,
                  qualificationmesure,naturemesure,pointinitial,referencealtimetrique,repere,coderesponsablevalidation,codegestionnaire,codeproducteur,jobexecutionid,datecreation,datemaj,loginmaj,codepoint)
                VALUES (
                 $stationId,
                 ${measure.dataType},
                 ${measure.date.toDate},
                 ${measure.value},
                 null,
                 null,
                 ${measure.obtainingMode},
                 ${measure.status},
                 ${measure.qualification},
                 ${measure.nature},
                 ${measure.initialPoint},
                 null,
                 null,
                 ${measure.validator},
                 ${measure.manager},
                 ${measure.producer},
                 $jobExecutionId,
                 ${new DateTime().toDate},
                 ${new DateTime().toDate},
                 ${user},
                 ${measure.codepoint.get}
                )""".executeUpdate()
      } catch {
        // The error is logged and rethrown, so one failed insert ends the whole import call.
        case err: Exception =>
          LogUtil.printError(err)
          throw err
      }
    }
  }

  /** Insertion donnée brute puis de l'incrément calculé (type -2) sur la table des chroniques brutes **/
  def insertWithIncrement(stationId: Int, user: String, jobExecutionId: Long,
                        measure: GenericData, dataType: DataType, sampleDefaultCodePoint: Option[Int])(implicit c: Connection): Int = {
    // The raw row's insert count is ignored. The method's result is only that of the increment
    // row, so a skipped increment counts the measure as not inserted.
    insertOnDataTable(stationId, user, jobExecutionId, measure)
    // The reset threshold is razThreshold unless it is absent or zero, in which case 10000 is
    // used.
    val vSeuil = dataType.razThreshold.filter(_ != 0).getOrElse(10000D)
    // The strict datemesure < date keeps the raw row just inserted out of the result. The lookup
    // is not limited to one codepoint.
    val previousMeasure = SQL"SELECT valeurmesure FROM chroniques_brutes where codepiezometre=$stationId AND typeId=${dataType.id} AND datemesure<${measure.date.toDate} ORDER BY dateMesure DESC LIMIT 1"
      .as(scalar[Double].singleOpt)
    // Only a rise smaller than the threshold counts. With previous 120 and current 135 the
    // increment is 15, while a drop to 100 or a jump of at least the threshold gives 0. No earlier
    // value also gives 0, and a missing value counts as 0.
    val calculated = previousMeasure match {
      case None => 0
      case Some(previous) => if(previous < measure.value.getOrElse[Double](0)) {
        if(measure.value.getOrElse[Double](0) - previous < vSeuil)
          measure.value.getOrElse[Double](0) - previous
        else 0
      } else 0
    }
    // The increment row is stored as type -2 on the default type -2 point.
    // sampleDefaultCodePoint.get throws when the station has none.
    val exists = SQL"select count(*) from chroniques_brutes where codepiezometre = $stationId and typeid = -2 and datemesure = ${measure.date.toDate} and codepoint = ${sampleDefaultCodePoint.get}".as(scalar[Int].single) > 0
    if(exists) 0 else {
      try{
        SQL"""INSERT INTO chroniques_brutes (codepiezometre,typeid,datemesure,valeurmesure,valeurngf,cotechronique,modemesure,statutmesure,
                  qualificationmesure,naturemesure,pointinitial,referencealtimetrique,repere,coderesponsablevalidation,codegestionnaire,codeproducteur,jobexecutionid,datecreation,datemaj,loginmaj,codepoint)
                VALUES (
                 $stationId,
                 -2,
                 ${measure.date.toDate},
                 $calculated,
                 null,
                 null,
                 ${measure.obtainingMode},
                 ${measure.status},
                 ${measure.qualification},
                 ${measure.nature},
                 ${measure.initialPoint},
                 null,
                 null,
                 ${measure.validator},
                 ${measure.manager},
                 ${measure.producer},
                 $jobExecutionId,
                 ${new DateTime().toDate},
                 ${new DateTime().toDate},
                 $user,
                 ${sampleDefaultCodePoint.get}
                )""".executeUpdate()
      } catch {
        case err: Exception =>
          LogUtil.printError(err)
          throw err
      }
    }
  }

  /**
   * Inserts a depth or piezometer measure with its NGF level, computed from the landmark and
   * altimetry system in force on the measure's date.
   */
  def insertOnBruteTable(stationId: Int, user: String, jobExecutionId: Long, measure: GenericData,
                         landmarksAndRef: Option[(Seq[Landmark], Seq[AltimetrySystem])],
                         measureCote: Option[Int])(implicit c: Connection): Int = {
    val (landmarks, refAltis) = landmarksAndRef.getOrElse((Seq(), Seq()))
    // Among the landmarks covering the date, whole days inclusive, the one that started latest is
    // used.
    val measureLandmark = landmarks.filter(l => DateUtil.setMinDay(l.startDate.get).getMillis <= measure.date.getMillis && (l.endDate.isEmpty || DateUtil.setMaxDay(l.endDate.get).getMillis >= measure.date.getMillis))
      .sortBy(_.startDate.get.getMillis).reverse.headOption match {
      // A missing landmark is allowed only for NGF measures. A landmark without a height is always
      // rejected.
      case None if measureCote.contains(1) => None
      case None =>
        throw new Exception(s"Can't find landmark for measure : " + measure.date.toString("dd/MM/YYYY HH:mm"))
      case Some(landmark) if landmark.height.isEmpty =>
        throw new Exception("Landmark height is undefined : " + measure.date.toString("dd/MM/YYYY HH:mm"))
      case Some(landmark) => Some(landmark)
    }

    // Of the altimetry systems matching the landmark, the one with the latest start date is used.
    val sysAlti = measureLandmark.flatMap(landmark => {
      val altis = refAltis.filter(refAlti => PiezometryUtils.findLandmarkAltimetrySystem(landmark, refAlti))
      if(altis.nonEmpty) Some(altis.maxBy(_.startDate.get.getMillis)) else None
    })

    // measureCote must be defined here. For anything but NGF values, a missing system or altitude
    // aborts.
    if(measureCote.get != 1 && (sysAlti.isEmpty || sysAlti.get.altitude.isEmpty))
      throw new Exception("Can't find valid altimetry system on this station : " + stationId)
    // A depth is converted as landmark height plus altitude minus depth: height 0.5, altitude 100
    // and depth 12 give 88.5. NGF values are stored unchanged.
    val ngfValue = measure.value.map(v => if(measureCote.get == 1) v else measureLandmark.get.height.get + sysAlti.get.altitude.get - v)

    // Same duplicate rule as the plain insert: an existing row makes the method return 0.
    val exists = SQL"select count(*) from chroniques_brutes where codepiezometre = $stationId and typeid = ${measure.dataType} and datemesure = ${measure.date.toDate} and codepoint = ${measure.codepoint.get}".as(scalar[Int].single) > 0
    if(exists) 0 else {
      try{
        SQL"""INSERT INTO chroniques_brutes (codepiezometre,typeid,datemesure,valeurmesure,valeurngf,cotechronique,modemesure,statutmesure,
                  qualificationmesure,naturemesure,pointinitial,referencealtimetrique,repere,coderesponsablevalidation,codegestionnaire,codeproducteur,jobexecutionid,datecreation,datemaj,loginmaj,codepoint)
                VALUES (
                 $stationId,
                 ${measure.dataType},
                 ${measure.date.toDate},
                 ${measure.value},
                 $ngfValue,
                 ${measureCote.get},
                 ${measure.obtainingMode},
                 ${measure.status},
                 ${measure.qualification},
                 ${measure.nature},
                 ${measure.initialPoint},
                 ${sysAlti.map(_.altitude.get)},
                 ${measureLandmark.map(_.height.get)},
                 ${measure.validator},
                 ${measure.manager},
                 ${measure.producer},
                 $jobExecutionId,
                 ${new DateTime().toDate},
                 ${new DateTime().toDate},
                 ${user},
                 ${measure.codepoint.get}
                )""".executeUpdate()
      } catch {
        case err: Exception =>
          LogUtil.printError(err)
          throw err
      }
    }
  }

  /**
   * Latest stored date for the type, restricted to one point when codepoint is given and taken
   * over all points otherwise. The #$ form splices the point filter in as raw SQL text.
   */
  def getLastDate(stationId: Int, dataType: Int, codepoint: Option[Int] = None)(implicit c: Connection): Option[DateTime] = {
    val point = codepoint.map(p => s" and codepoint=$p").getOrElse("")
    SQL"SELECT max(datemesure) FROM chroniques_brutes WHERE typeId = $dataType and codepiezometre=$stationId #$point"
      .as(scalar[DateTime].singleOpt)
  }

  /**
   * Uses the first measure's type and point for all lookups and deletions. An empty batch is
   * returned as is, without touching the database.
   */
  def getFilteredMeasures(measures: Seq[GenericData], stationId: Int, importMode: String)(implicit c: Connection): Seq[GenericData] = {
    if(measures.nonEmpty)
      importMode match {
        // NOTHING keeps no measures. ADD_LAST_DATA keeps only measures strictly after the latest
        // stored date, or all of them when nothing is stored.
        case ImportMode.NOTHING => Seq()
        case ImportMode.ADD_LAST_DATA =>
          getLastDate(stationId, measures.head.dataType, measures.head.codepoint) match {
            case Some(lastDate) => measures.filter(m => m.date.getMillis > lastDate.getMillis)
            case _ => measures
          }
        // REPLACE_HISTO clears all stored history for the point before keeping every measure.
        case ImportMode.REPLACE_HISTO =>
          purgeTables(stationId, measures.head.dataType, measures.head.codepoint.get)
          measures
        case ImportMode.ADD_NEW_DATA => measures
        // REPLACE_DATA deletes stored rows from the batch's earliest to its latest date, so rows
        // between imported dates are removed too.
        case ImportMode.REPLACE_DATA =>
          val startMeasure = measures.minBy(m => m.date.getMillis)
          val endMeasure = measures.maxBy(m => m.date.getMillis)
          deleteMeasures(stationId, measures.head.dataType, measures.head.codepoint.get, startMeasure.date, endMeasure.date)
          measures
        case _ => measures
      }
    else measures
  }

  /**
   * Both date bounds are inclusive.
   */
  def deleteMeasures(stationId: Int, dataType: Int, codepoint: Int, start: DateTime, end: DateTime)(implicit c: Connection): Int = {
    SQL"DELETE FROM chroniques_brutes WHERE codepiezometre=$stationId AND typeid=$dataType and datemesure >= ${start.toDate} and datemesure <= ${end.toDate} and codepoint=$codepoint".executeUpdate()
  }

  /**
   * Opens its own connection and deletes rows with no status for this type on every point of the
   * station.
   */
  def purgeNonValidatedMeasures(stationId: Int, dataType: Int): Int = {
    database.withConnection{implicit c =>
      SQL"DELETE FROM chroniques_brutes WHERE codepiezometre=$stationId AND typeid = $dataType AND statutmesure IS NULL".executeUpdate()
    }
  }

}
