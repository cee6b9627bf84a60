/*
 * Writes a batch of SCADA measures for one station code into per-code PostgreSQL tables and
 * creates those tables when they are missing. insert runs in a single transaction. It first probes
 * the four tables, each under its own savepoint. Then, for each measure, it either flags a
 * continuity break through setRupture or inserts depth, flow, temperature, conductivity, pH and
 * sample values. A value is written only when it is present and no row exists yet for that date
 * and hour. All helpers share the transaction's implicit connection, and their row counts are
 * summed into the Double result.
 */
package cydenix.dao.scada

import java.sql.Connection

import anorm.SqlParser._
import anorm._
import cydenix.model.scada.ScadaMeasure
import fr.aquasys.rabbitmq.util.LogUtil
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

import scala.util.{Failure, Success, Try}

/**
 * Table names are spliced in with #$, so code becomes part of the SQL identifier, while dates,
 * hours and values are bound as parameters.
 */
class AnormScadaDao @Inject()(database : Database, LogUtil: LogUtil) extends ScadaDao {
    /**
     * Returns the number of rows inserted for non-break measures. For example, a measure with only
     * depth and temperature and no stored rows adds 1 + 1 = 2. An exception from any statement
     * makes withTransaction roll back the whole batch.
     */
    override def insert(code: String, measures: Seq[ScadaMeasure]): Double = database.withTransaction{ implicit c =>
      // Each table is probed inside a savepoint and created when the probe fails
      val save = c.setSavepoint()

      // Only success or failure of the probe matters. A failed statement aborts a PostgreSQL
      // transaction, so rolling back to the savepoint before creating the table is what lets the
      // later statements run.
      Try(
        SQL"""SELECT count(*) FROM pz_#$code""".as(scalar[Long].singleOpt)
      ) match {
        case Failure(e) =>
          print(e.getMessage)
          c.rollback(save)
          createTablePz(code)
        // Releasing the savepoint on success keeps one savepoint from piling up per probe.
        case Success(_) => c.releaseSavepoint(save)
      }

      val save2 = c.setSavepoint()

      Try(
        SQL"""SELECT count(*) FROM pz_#${code}_data""".as(scalar[Long].singleOpt)
      ) match {
        case Failure(_) =>
          c.rollback(save2)
          createTableData(code)
        case Success(_) =>
          c.releaseSavepoint(save2)
      }

      val save3 = c.setSavepoint()

      Try(
        SQL"""SELECT count(*) FROM pz_#${code}_brute""".as(scalar[Long].singleOpt)
      ) match {
        case Failure(_) =>
          c.rollback(save3)
          createTableBrute(code)
        case Success(_) =>
          c.releaseSavepoint(save3)
      }

      val save4 = c.setSavepoint()

      Try(
        SQL"""SELECT count(*) FROM piezometre_prelevement_#$code""".as(scalar[Long].singleOpt)
      ) match {
        case Failure(_) =>
          c.rollback(save4)
          createTableSample(code)
        case Success(_) =>
          c.releaseSavepoint(save4)
      }

      // Becomes true only after setRupture changed at least one row. For example, with markers at
      // 10:00 and 10:05, normal data at 10:10 and another marker at 10:15, setRupture runs at
      // 10:00 and at 10:15, but not at 10:05.
      var lastRuptureSet = false
      val dataTable = s"pz_${code}_data"
      val bruteTable = s"pz_${code}_brute"
      val sampleTable = s"piezometre_prelevement_${code}"

      // Measures are handled in sequence order, because the break flag depends on the previous
      // measure.
      measures.map(measure => {
        // Temperature and conductivity both at -1 mark a break in continuity
        if(measure.temperature.isDefined && measure.conductivity.isDefined && measure.temperature.get == -1 && measure.conductivity.get == -1){
          if(!lastRuptureSet){
            // The rows updated by setRupture only set the flag; they are not added to the returned
            // count.
            lastRuptureSet = setRupture(code, measure.date, measure.hour) > 0
          }
          0
        } else {
          // Any normal measure re-arms break handling for the next marker.
          lastRuptureSet = false
          // Type codes 4 to 7 keep flow, temperature, conductivity and pH apart in the shared data
          // table. The existence query runs before the emptiness check, so it is issued even for
          // absent values. Each slot adds 0 or the insert count.
          Seq(
            if (valueExists(bruteTable, measure) || measure.depth.isEmpty) 0 else insertOnBruteTable(bruteTable, measure),
            if (valueDataExists(dataTable, measure, "4") || measure.flow.isEmpty) 0 else insertOnDataTable(dataTable, measure, measure.flow.get, "4"),
            if (valueDataExists(dataTable, measure, "5") || measure.temperature.isEmpty) 0 else insertOnDataTable(dataTable, measure, measure.temperature.get, "5"),
            if (valueDataExists(dataTable, measure, "6") || measure.conductivity.isEmpty) 0 else insertOnDataTable(dataTable, measure, measure.conductivity.get, "6"),
            if (valueDataExists(dataTable, measure, "7") || measure.ph.isEmpty) 0 else insertOnDataTable(dataTable, measure, measure.ph.get, "7"),
            if (valueSampleExists(sampleTable, measure) || measure.sample.isEmpty) 0 else insertOnSampleTable(sampleTable, measure)
          ).sum
        }
      }).sum.toDouble
    }

  /**
   * Flags the latest brute row at or before the given day and hour, then does the same for each of
   * the four data types, and returns the total rows updated. For example, with brute rows on day D
   * at 07:00 and 09:00 and a break on day D at 08:00, the first query picks day D, the second
   * picks 07:00, and that row gets continuite=1.
   */
  def setRupture(code:String, dateDateTime : DateTime, hourDateTime : DateTime)(implicit c: Connection) : Double = {
    val date = dateDateTime.toDate
    val hour = hourDateTime.toDate
    val dataTable = s"pz_${code}_data"
    val bruteTable = s"pz_${code}_brute"
    Seq(
      SQL"""
                SELECT max(datecreation)
                FROM #$bruteTable
                WHERE datecreation::date < $date::date OR (datecreation::date = $date::date AND heure::time <= $hour::time)
            """.as(scalar[DateTime].singleOpt) match {
        // The hour search is limited to the chosen day, because max over the combined date/time
        // condition alone would mix days.
        case Some(rawMaxDate) =>
          SQL"SELECT max(heure) FROM #$bruteTable WHERE datecreation::date=${rawMaxDate.toDate}::date AND (datecreation::date < $date::date OR heure::time <= $hour::time)".as(scalar[DateTime].singleOpt) match {
            case Some(rawMaxHour) =>
              SQL"UPDATE #$bruteTable SET continuite=1 WHERE datecreation::date=${rawMaxDate.toDate}::date AND heure::time=${rawMaxHour.toDate}::time".executeUpdate()
            case _ => 0
          }
        // No brute row at or before the break means nothing is flagged, and the result is 0.
        case _ => 0
      },
      setRuptureOnDataTable(dataTable, date, hour, "4"),
      setRuptureOnDataTable(dataTable, date, hour, "5"),
      setRuptureOnDataTable(dataTable, date, hour, "6"),
      setRuptureOnDataTable(dataTable, date, hour, "7")
    ).sum
  }

  /**
   * Same two-step search and update as for the brute table, limited to one type so that each
   * measured quantity gets its own break marker.
   */
  def setRuptureOnDataTable(dataTable:String, date:java.util.Date, hour:java.util.Date, dataType:String)(implicit c: Connection) : Double = {
    SQL"SELECT max(datecreation) FROM #$dataTable WHERE (datecreation::date < $date::date OR (datecreation::date = $date::date AND heure::time <= $hour::time)) AND type=$dataType".as(scalar[DateTime].singleOpt) match {
      case Some(dataMaxDate) =>
        SQL"SELECT max(heure) FROM #$dataTable WHERE datecreation::date=${dataMaxDate.toDate}::date AND (datecreation::date < $date::date OR heure::time <= $hour::time) AND type=$dataType".as(scalar[DateTime].singleOpt) match {
          case Some(dataMaxHour) =>
            SQL"UPDATE #$dataTable set continuite=1 WHERE datecreation::date=${dataMaxDate.toDate}::date AND heure::time=${dataMaxHour.toDate}::time AND type=$dataType".executeUpdate().toDouble
          case _ => 0
        }
      case _ => 0
    }
  }

  /**
   * Datecreation is compared only by its day and heure only by its time of day, so two rows with
   * different full timestamps can still count as the same slot.
   */
  def valueExists(tableName:String, measure:ScadaMeasure)(implicit c: Connection):Boolean = {
    val date = measure.date.toDate
    val hour = measure.hour.toDate
    SQL"Select count(*) FROM #$tableName WHERE datecreation::date=$date::date AND heure::time=$hour::time".as(scalar[Long].single) >= 1
  }

  /**
   * Adds the type filter, so that for example a stored temperature does not block inserting flow
   * at the same date and hour.
   */
  def valueDataExists(tableName:String, measure:ScadaMeasure, dataType:String)(implicit c: Connection):Boolean = {
    val date = measure.date.toDate
    val hour = measure.hour.toDate
    SQL"Select count(*) FROM #$tableName WHERE datecreation::date=$date::date AND heure::time=$hour::time AND type=$dataType".as(scalar[Long].single) >= 1
  }

  /**
   * The sample table uses its own column names for date and hour.
   */
  def valueSampleExists(tableName:String, measure:ScadaMeasure)(implicit c: Connection):Boolean = {
    val date = measure.date.toDate
    val hour = measure.hour.toDate
    SQL"Select count(*) FROM #$tableName WHERE dateprelevement::date=$date::date AND heureprelevement::time=$hour::time".as(scalar[Long].single) >= 1
  }

  /**
   * The quality columns get the fixed literals shown. If the row hits the unique index on (type,
   * datecreation, heure), PostgreSQL raises an error, and that ends the batch.
   */
  def insertOnDataTable(tableName:String, measure:ScadaMeasure, value:Double, dataType:String)(implicit c: Connection): Int = {
    val date = measure.date.toDate
    val hour = measure.hour.toDate
    SQL"""INSERT INTO #$tableName (datecreation, heure, valeur, continuite, modeobtention, precision, validite, qualification, type)
            VALUES (
               $date,
               $hour,
               $value,
               '0',
               'A',
               '0',
               '1',
               '4',
               $dataType
            )""".executeUpdate()
  }

  /**
   * Callers must check that depth is present first, because .get throws on an empty Option; insert
   * does this before calling.
   */
  def insertOnBruteTable(tableName:String, measure:ScadaMeasure)(implicit c: Connection): Int = {
    val date = measure.date.toDate
    val hour = measure.hour.toDate
    val depth = measure.depth.get
    SQL"""INSERT INTO #$tableName (datecreation, heure, valeur, continuite, modeobtention, precision, validite, qualification)
            VALUES (
               $date,
               $hour,
               $depth,
               '0',
               'A',
               '0',
               '1',
               '4'
            )""".executeUpdate()
  }

  /**
   * Only date, hour and value are written, so usage and preleveur stay null. The caller must
   * ensure sample is present.
   */
  def insertOnSampleTable(tableName:String, measure:ScadaMeasure)(implicit c: Connection): Int = {
    val date = measure.date.toDate
    val hour = measure.hour.toDate
    val sample = measure.sample.get
    SQL"""INSERT INTO #$tableName (dateprelevement, heureprelevement, valeur)
            VALUES (
               $date,
               $hour,
               $sample
            )""".executeUpdate()
  }

  /**
   * Table creation and index creation are sent as one executeUpdate. CREATE TABLE has no IF NOT
   * EXISTS, so it runs only after the probe showed the table missing.
   */
  def createTablePz(code: String)(implicit c: Connection): Unit = {
    SQL"""CREATE TABLE pz_#$code
             (
                 datecreation timestamp,
                 heure timestamp,
                 valeur double precision,
                 continuite integer,
                 modeobtention varchar(1),
                 precision double precision,
                 validite varchar(1),
                 qualification varchar(1),
                 naturemesure varchar(1)
             );
             CREATE UNIQUE INDEX IF NOT EXISTS pz_#${code}_datecreation_heure_idx ON pz_#$code (datecreation, heure) """.executeUpdate()
  }

  /**
   * The unique index is on the exact (datecreation, heure) timestamps.
   */
  def createTableBrute(code: String)(implicit c: Connection): Unit = {
    SQL"""CREATE TABLE pz_#${code}_brute
             (
                 datecreation timestamp,
                 heure timestamp,
                 valeur double precision,
                 continuite integer,
                 modeobtention varchar(1),
                 precision double precision,
                 validite varchar(1),
                 qualification varchar(1)
             );
             CREATE UNIQUE INDEX IF NOT EXISTS pz_#${code}_brute_datecreation_heure_idx ON pz_#${code}_brute (datecreation, heure) """.executeUpdate()
  }

  /**
   * Type leads the unique index, so each quantity has at most one row per timestamp pair.
   */
  def createTableData(code: String)(implicit c: Connection): Unit ={
    SQL"""CREATE TABLE pz_#${code}_data
             (
                 datecreation timestamp,
                 heure timestamp,
                 valeur double precision,
                 continuite integer,
                 modeobtention varchar(1),
                 precision double precision,
                 validite varchar(1),
                 qualification varchar(1),
                 type varchar(2),
                 suppression varchar(1),
                 naturemesure varchar(1)
             );
         CREATE UNIQUE INDEX IF NOT EXISTS pz_#${code}_data_type_datecreation_heure_idx ON pz_#${code}_data (type, datecreation, heure) """.executeUpdate()
  }

  /**
   * Same pattern for samples, keyed by (dateprelevement, heureprelevement).
   */
  def createTableSample(code: String)(implicit c: Connection): Unit = {
    SQL"""CREATE TABLE piezometre_prelevement_#$code
             (
               dateprelevement  timestamp,
               heureprelevement timestamp,
               valeur           double precision,
               usage            varchar(5),
               preleveur        double precision
             );

             CREATE UNIQUE INDEX IF NOT EXISTS piezometre_prelevement_#${code}_dateprelevement_heureprelevem_idx
               ON piezometre_prelevement_#$code (dateprelevement, heureprelevement);""".executeUpdate()
  }
}
