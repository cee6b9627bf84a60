package cydenix.controllers

import java.io.{File, FileInputStream}
import javax.inject.Inject

import jxl.{Sheet, Workbook}
import cydenix.model.{CSVDataColumn, CSVFilter}
import cydenix.model.csv.CSVParameters
import fr.aquasys.daeau.job.model.{GenericData, JobParameters, JobState}
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{DateUtil, JobLogUtil}
import quavoTro.itf.QuavoTroDao
import quavoTro.model.ImportOptions
import jxl.{Cell, CellType, NumberCell}
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

import scala.collection.mutable
import scala.collection.mutable.HashSet
import scala.util.Try

/**
 * This class is used in case of old XLS (jxl implementation)
 * @param LogUtil utility to display Logs
 * @param quavoTroDao DAO to load data into DB
 * @param JobLogUtil utility to log in job_log table
 */
class XLSControllerOld @Inject()(LogUtil : LogUtil, quavoTroDao : QuavoTroDao, JobLogUtil : JobLogUtil ){
  /**
   * Old XLS processing, jxl implementation
   * @param stationParameters station parameters for CSV (or XLS) -> see CSVParameters
   * @param filters filters used when importing CSV (or XLS)
   * @param fileToProcess the file itself
   * @param jobParameters job params
   * @param stationCode station code from where the file is from
   * @param stationId station id from where the file is from
   * @return a list of GenericData (often empty) and a list of file already processed (often empty too)
   */
  def traitementOldXLSBis(stationParameters : CSVParameters, filters: CSVFilter, fileToProcess: File,
                          jobParameters : JobParameters, stationCode : String, stationId : Int): (Seq[GenericData], HashSet[String]) = {
    val jobExecutionId: Long = jobParameters.jobExecutionId
    JobLogUtil.log(jobExecutionId, JobState.INFO, " Process Bis ", stationCode, fileToProcess.getName)
    val filesToSetProcessed: HashSet[String] = new mutable.HashSet[String]()
    JobLogUtil.checkExecutionAbort(jobExecutionId)
    var inputStream :FileInputStream = null
    var oldwoorkbook :Workbook = null
    val results = try {
      inputStream = new FileInputStream(fileToProcess)
      val dateFormat: String = if (filters.hourWithDate.contains(true) || stationParameters.hourColumn.isEmpty) filters.dateFormat.getOrElse("MM/dd/YYYY").trim
      else filters.dateFormat.getOrElse("MM/dd/YYYY").trim + ":HH:mm:ss"
      // This is the number of leading rows skipped. It defaults to 1, or 0 when hasHeader is
      // false.
      val entete = if (filters.hasHeader.getOrElse(true)) filters.nbHeaders.getOrElse(1) else 0
      oldwoorkbook = Workbook.getWorkbook(inputStream)
      val dtf = DateTimeFormat.forPattern(DateUtil.correctDateFormat(dateFormat))
      var data : Seq[GenericData] = Seq()
      // Values take the date most recently parsed, so the date column must come before the data
      // columns in a row. Earlier columns get the previous row's date, or the time of this run on
      // the first row.
      var date : DateTime = new DateTime()
      val excludedValue = filters.excludedValue.map(e => e.replace(",",".").trim)
      // Each entry is trimmed, so "-9999; 0,5" yields "-9999" and "0.5".
      val listValueToExcluded : Seq[String] = if(excludedValue.isDefined) excludedValue.get.split(";").map(_.trim).toSeq else Seq()
      oldwoorkbook.getSheets.map((sheet : Sheet) => {
        var i: Int = entete
        var fin: Boolean = false
        val plageAVerifier: Int = stationParameters.dateColumn.get
        try {
          // The loop stops only once an empty row has been seen and i has reached 1000, or when
          // getRow throws. The exception is swallowed, so i keeps the index it had reached.
          while (!fin || i < 1000) {
            if (sheet.getRow(i) == null || sheet.getRow(i).length == 0) {
              fin = true
            }
            i = i + 1
          }
        } catch {
          case e: Exception =>
        }
        val nbLigne: Int = if (i > 0) i else 0
        // With several sheets, stationParameters.sheet must be set, otherwise get throws and the
        // whole file fails in the outer catch.
        if (oldwoorkbook.getNumberOfSheets == 1 || sheet.getName.contains(stationParameters.sheet.get)) {
          (entete until nbLigne).map((rowNum: Int) => {
            val row: Array[Cell] = sheet.getRow(rowNum)
            var dateFailed: Boolean = false
            (0 until row.length).map((rowIndex: Int) => {
              val cellEncours: Cell = row(rowIndex)
              try {
                if (checkConditionColumn(stationParameters, row)) {
                  if (cellEncours.getType != CellType.EMPTY) {
                    val content: String = new String(cellEncours.getContents)
                    // The date column never yields a numeric value.
                    val numericValue = if (rowIndex != stationParameters.dateColumn.get) {
                      if (cellEncours.getType == CellType.NUMBER || cellEncours.getType == CellType.NUMBER_FORMULA) Some(cellEncours.asInstanceOf[NumberCell].getValue)
                      else None
                    } else None
                    if (rowIndex == stationParameters.dateColumn.get) {
                      date = if (filters.hourWithDate.contains(true)) {
                        // The cell is read as a jxl date first, and only otherwise is its text
                        // parsed, cut to the format's length.
                        Try(new DateTime(cellEncours.asInstanceOf[jxl.DateCell].getDate)).toOption.getOrElse(dtf.parseDateTime(content.take(dateFormat.length)))
                      } else if (stationParameters.hourColumn.isDefined) {
                        val hour: String = Try(row(stationParameters.hourColumn.get).getContents).getOrElse("").take(8)
                        val hourWithDefault = if (hour.isEmpty && filters.defaultHour.isDefined && filters.defaultHour.exists(_.nonEmpty)) {
                          filters.defaultHour.get
                        } else hour
                        // The hour is normalised to HH:mm:ss. "14:30" becomes "14:30:00" and
                        // "143005" becomes "14:30:05". Other lengths are passed as they are.
                        val hourValue = if (hourWithDefault.length == 5) hourWithDefault + ":00" else if (hourWithDefault.length == 6) hourWithDefault.take(2) + ":" + hourWithDefault.take(4).drop(2) + ":" + hourWithDefault.takeRight(2) else hourWithDefault
                        dtf.parseDateTime(content + ":" + hourValue)
                      } else dtf.parseDateTime(content.take(dateFormat.length))
                    }
                    if (!dateFailed && !content.isEmpty && !content.contains("ERROR")) {
                      val res: Seq[GenericData] = if (stationParameters.data.isDefined) {
                        stationParameters.data.get.flatMap((d: CSVDataColumn) => {
                          if (rowIndex == d.column) {
                            val stringValue: String = content.replace(",", ".").trim()
                            if (!listValueToExcluded.contains(stringValue) && stringValue.toUpperCase() != "NAN") {
                              val value = if (numericValue.isDefined) {
                                numericValue
                              } else {
                                Try(content.replace(",", ".").toDouble).toOption
                              }
                              if (value.isDefined) {
                                // For example, with factor 0.01 and offset 100, a raw 12.5 gives
                                // 100.125. A missing factor counts as 1.0 and a missing offset as
                                // 0.0.
                                Some(new GenericData(date, date, Some(value.get * stationParameters.factor.getOrElse(1.0) + stationParameters.offset.getOrElse(0.0)), d.id))
                              } else {
                                JobLogUtil.log(jobExecutionId, JobState.WARNING, "Unable to read cell value in line " + (rowNum) + ", column " + rowIndex, stationCode, fileToProcess.getName)
                                JobLogUtil.log(jobExecutionId, JobState.WARNING, "Value found : " + Try(content.replace(",", ".").toDouble).failed.get.getMessage, stationCode, fileToProcess.getName)
                                None
                              }
                            } else None
                          } else None
                        })
                      } else Seq()
                      data = data ++ res
                    }
                  }
                }
              } catch {
                // Any failure, such as an unparseable date or a condition column beyond the row,
                // drops just this cell and moves on to the next. A failed date also drops the
                // values that follow it in the row.
                case e: Exception =>
                  if (rowIndex == stationParameters.dateColumn.get) {
                    dateFailed = true
                    JobLogUtil.log(jobExecutionId, JobState.WARNING, "Unable to read date in line " + (rowNum) + ", column " + rowIndex, stationCode, fileToProcess.getName)
                  }
              }
            })
          })
        }
      })
      oldwoorkbook.close()
      // A manual import that returns data skips the DB and leaves the file unmarked.
      if(jobParameters.isManualImport.getOrElse(false) && jobParameters.returnsData.getOrElse(false)) {
        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "end integration of file imported ", stationCode, fileToProcess.getName)
        data
      }
      else {
        JobLogUtil.log(jobExecutionId, JobState.INFO, data.length + " records read, begin integration into DB. (old XLS)", stationCode, fileToProcess.getName)
        val result = enregDonnees(jobParameters, filters, data, stationCode, stationId)
        if (result > 0) {
          JobLogUtil.log(jobExecutionId, JobState.SUCCESS, result + " elements saved, End integration of file. (station id " + stationId + ")", stationCode, fileToProcess.getName)
        }
        else {
          JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "Nothing new to import.", stationCode, fileToProcess.getName)

        }
        // The file is marked processed even when nothing was saved, including for an unknown data
        // category.
        filesToSetProcessed += fileToProcess.getAbsolutePath
        Seq()
      }
    } catch {
      // On any error the result is empty and the file is not marked processed, so it will be
      // picked up again.
      case e: Exception =>
        println(e)
        JobLogUtil.log(jobParameters.jobExecutionId, JobState.ERROR, "Error   " + e + " : " + e.getMessage, stationCode, fileToProcess.getName)
        LogUtil.printError(e)
        Seq()
    } finally {
      if (oldwoorkbook != null) Try(oldwoorkbook.close())
      if (inputStream != null) Try(inputStream.close())
    }
    (results,filesToSetProcessed)
  }

  /**
   * Check if all conditions on Columns are met
   * @param stationParameters station parameters for CSV (or XLS) -> see CSVParameters
   * @param row contents of a row to check
   * @return a boolean to check if conditions are met
   */
  def checkConditionColumn(stationParameters: CSVParameters, row: Array[Cell]) : Boolean = {
    if(stationParameters.conditionColumn == None) true
    else {
      val content: String = new String(row(stationParameters.conditionColumn.get).getContents)
      // When requiredValue is absent it is compared with "", which never matches because empty
      // content already returns false, so every row is rejected.
      if (content.isEmpty() || content.contains("ERROR")) false
      else content == stationParameters.requiredValue.getOrElse("")
    }
  }

  /**
   * Method to save data in DB
   * @param jobParameters job params
   * @param filters filters used when importing CSV (or XLS)
   * @param data a list of GenericData to load in DB
   * @param stationCode station code from where the file is from
   * @param stationId station id from where the file is from
   * @return an integer representing the number of elements recorded
   */
  def enregDonnees(jobParameters : JobParameters, filters: CSVFilter, data: Seq[GenericData], stationCode : String, stationId : Int) : Int = {
    val jobExecutionId = jobParameters.jobExecutionId
    // This throws if no user is set, which ends in the caller's outer catch.
    val user = jobParameters.user.get
    val options = Some(ImportOptions(measureCote = filters.measureCote, importMode = filters.importMode))
    filters.dataCategory match {
      case Some("pluviometry") =>
        quavoTroDao.importPluviometryGeneric(
          stationId.toString, stationCode, user, jobExecutionId, data, options)
      case Some("piezometry") =>
        quavoTroDao.importPiezometryGeneric(
          stationId.toString, stationCode, user, jobExecutionId, data, options)
      case Some("ixtedor") =>
        quavoTroDao.importIxtedorGeneric(
          stationId.toString, stationCode, user, jobExecutionId, data, options)
      case Some("installation") =>
        quavoTroDao.importInstallationGeneric(
          stationId, user, jobExecutionId, data, options)
      // Returning 0 here makes the caller log "Nothing new to import." after this error.
      case _ =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't determinate data category", stationCode)
        0
    }
  }
}
