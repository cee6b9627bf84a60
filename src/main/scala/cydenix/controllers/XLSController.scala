/*
 * Reads spreadsheet files of station measures, turns the configured value columns of each row into
 * GenericData records, and either returns them to the caller or saves them through QuavoTroDao
 * according to the data category. traitementXLS reads each file with POI's HSSF reader first. When
 * the failure text marks an old or non-OLE2 file, it falls back to traitementOldXLS, which reads
 * with jxl and hands the file to XLSControllerOld when it extracts nothing. Paths of files whose
 * records went to the database are gathered in a set returned with the records. The mutable
 * dateCellStyle is shared between traitementXLS, which clears it for each workbook, and
 * getCellToDate, which fills it lazily.
 */
package cydenix.controllers

import java.io._

import javax.inject.Inject
import cydenix.model.CSVFilter
import cydenix.model.csv.CSVParameters
import fr.aquasys.daeau.job.model.{GenericData, JobParameters, JobState}
import fr.aquasys.utils.{DateUtil, JobLogUtil}
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.daeau.station.links.pointprel.PointPrelDao
import jxl.{DateCell, NumberCell, Workbook}
import org.apache.poi.hssf.OldExcelFormatException
import org.apache.poi.hssf.usermodel.{HSSFCellStyle, HSSFWorkbook}
import org.apache.poi.ss.usermodel.{CellType, Row}
import org.joda.time.DateTime
import org.joda.time.format.{DateTimeFormat, DateTimeFormatter}
import fr.aquasys.daeau.station.model.StationCode
import quavoTro.itf.QuavoTroDao
import quavoTro.model.ImportOptions

import scala.collection.mutable
import scala.collection.mutable.HashSet
import scala.util.{Failure, Success, Try}

/**
 * Constructor parameters carry the same names as their types, so inside the class LogUtil,
 * PointPrelDao and JobLogUtil refer to the injected instances. XLSControllerOld is the last reader
 * tried for old files.
 */
class XLSController @Inject() (LogUtil: LogUtil, quavoTroDao:QuavoTroDao,
                               PointPrelDao: PointPrelDao, XLSControllerOld: XLSControllerOld,
                               JobLogUtil: JobLogUtil){
  /**
   * Caches the date cell style that getCellToDate creates in the current workbook. A style belongs
   * to the workbook that made it, so traitementXLS resets this to None before reading each
   * workbook. It is state held by the instance and shared by all calls on it.
   */
  var dateCellStyle: Option[HSSFCellStyle] = None

  /**
    * Generate report for xls files
    *
    * @param stationParameters Station parameter of the CSV
    * @param filters CSV filters
    * @param filesToProcess Path of the file to process
    * @param jobParameters Parameters of the job
    */
  def traitementXLS(stationParameters: CSVParameters, filters: CSVFilter, filesToProcess: Seq[File],
                    jobParameters: JobParameters, stationCodes: Seq[StationCode]):
  (Seq[GenericData], mutable.HashSet[String]) = {
    val jobExecutionId: Long = jobParameters.jobExecutionId
    // Holds absolute paths of files whose records were sent to the database. Files whose records
    // are returned to the caller are not added.
    val filesToSetProcessed = new HashSet[String]()
    // Without a configured date column, column 0 holds the dates.
    val dateColumn = stationParameters.dateColumn.getOrElse(0)

    // Each file yields its records when they are returned to the caller. It yields an empty Seq
    // when they were saved, or when the file was skipped or failed.
    val results = filesToProcess.flatMap(f => {

      // Checks for an abort request before each file is opened, so a cancelled job stops between
      // files.
      JobLogUtil.checkExecutionAbort(jobExecutionId)

      // Deduction of station code
      val stationCodeOpt : Option[StationCode] = {
        // Picks the first non-blank code found as a substring of the file name, so list order
        // breaks ties. For example, with codes "12" then "123", file "123_a.xls" matches "12".
        if (stationParameters.autoDetectCode.contains(true)) {
          stationCodes.find { code => code.code.trim.nonEmpty && f.getName.contains(code.code) }
        } else {
          // Without auto-detection, the configured code is used with the configured station id, or
          // 0 when no id is set.
          stationParameters.stationCode.map(c => StationCode(stationParameters.stationId.getOrElse(0), c, None))
        }
      }
      // Excluded values accept decimal commas and are separated by ";". For example, "-99,9; 0"
      // becomes Seq("-99.9", "0").
      val excludedValue = filters.excludedValue.map(v => v.replace(",", ".").trim())
      val listValueToExcluded: Seq[String] = if (excludedValue.isDefined) excludedValue.get.split(";").map(_.trim).toSeq else Seq[String]()
      // A number is matched by its Double string form, with or without a trailing ".0".
      def isExcluded(value: Double): Boolean =
        listValueToExcluded.contains(value.toString) || listValueToExcluded.contains(value.toString.stripSuffix(".0"))

      // With auto-detection and no match, stationCodeOpt stays None and the map below yields
      // Seq(). Without auto-detection and no configured code, the file is skipped without a log.
      if (stationParameters.autoDetectCode.contains(true) && stationCodeOpt.isEmpty) {
        // No station : skip the file
        JobLogUtil.log(jobExecutionId, JobState.WARNING, "No station found for file " + f.getName, "", f.getName)
      } else if (stationParameters.autoDetectCode.contains(true) && stationCodeOpt.isDefined) {
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Station déduite n°" + stationCodeOpt.get.id +
          " via le code " + stationCodeOpt.get.code, "", f.getName)
      }

      stationCodeOpt.map(sc => {
        val stationCode = sc.code
        val stationId = sc.id
        // The sampling point is found by comparing trimmed, lower-cased codes among the station's
        // points for the data category, which defaults to "piezometry". The result is None when
        // the setting is blank or nothing matches.
        val codepoint = if(stationParameters.pointPrelevement.exists(_.trim.nonEmpty)){
          // This local f is the matching point, not the file being read.
          val f= PointPrelDao.getPoints(filters.dataCategory.getOrElse("piezometry"), stationId)
            .find(p =>
              p.code.trim.toLowerCase == stationParameters.pointPrelevement.get.trim.toLowerCase()
            ).map{
            _.point
          }
          f
        }
        else None
        // The raw pattern string is kept alongside the Joda formatter. Its length truncates cell
        // text before parsing, and getCellToDate uses it as the POI data format.
        val dateFormat = filters.dateFormat.getOrElse("MM/dd/YYYY").trim
        val dtf = DateTimeFormat.forPattern(DateUtil.correctDateFormat(dateFormat))
        // Only the first row-level parsing error of a file is logged, and this flag records that
        // it has been.
        var parsingErrorFound = false

        // The Try converts non-fatal exceptions raised while opening or reading the workbook into
        // Failure, which the match below turns into a fallback or an error log.
        try {
          Try {
            val inputStream = new FileInputStream(f)
            // The nested finally blocks close the workbook and then the stream, whether reading
            // succeeds or throws.
            try {
            val workbook: HSSFWorkbook = new HSSFWorkbook(inputStream)
            try {
            // Clears any style cached from a previous workbook, because a style cannot be applied
            // to cells of another workbook.
            dateCellStyle = None
            val sheetIterator = workbook.iterator()
            var data: Seq[GenericData] = Seq()

            // Number of leading rows to skip. hasHeader defaults to true and nbHeaders to 1, so
            // hasHeader true with nbHeaders 3 skips row indexes 0 to 2. Indexes are POI row
            // numbers, so absent rows still count.
            val entete = if (filters.hasHeader.getOrElse(true)) filters.nbHeaders.getOrElse(1) else 0
            JobLogUtil.log(jobExecutionId, JobState.INFO, "skip " + entete + "  line ", stationCode, f.getName)
            while (sheetIterator.hasNext) {
              // A sheet is read when its name contains the configured sheet text, or when that
              // setting is absent or empty, so every sheet is read by default.
              val sheet = sheetIterator.next()
              (stationParameters.sheet.isDefined && sheet.getSheetName.indexOf(stationParameters.sheet.get)>=0 ||
                stationParameters.sheet.filter(f => f.nonEmpty).isEmpty) match {
                case true =>
                  val rowIterator = sheet.iterator()

                  while (rowIterator.hasNext) {
                    val row = rowIterator.next()

                    val rowNum = row.getRowNum
                    // Every row whose index is a multiple of 10000 triggers an abort check and a
                    // progress log. Rows absent from the sheet do not trigger one.
                    if (rowNum % 10000 == 0) {
                      JobLogUtil.checkExecutionAbort(jobExecutionId)
                      JobLogUtil.log(jobExecutionId, JobState.INFO, "Reading line " + rowNum + ", " +
                        "data read length is " + data.length, stationCode, f.getName)
                    }

                    // Rows without a date cell are skipped silently.
                    if (row.getRowNum >= entete && row.getCell(dateColumn) != null) {
                      try {
                        // Both sides are Options. getCellToString gives integer text for numbers,
                        // so 2.7 matches "2". With no requiredValue, only rows where that cell is
                        // missing or is not text, number or blank pass.
                        val conditionOk = {
                          if (stationParameters.conditionColumn.isEmpty) {
                            true
                          } else {
                            getCellToString(row.getCell(stationParameters.conditionColumn.get)) == stationParameters.requiredValue
                          }
                        }

                        if (conditionOk) {
                          // Three date modes follow. The date cell holds the full timestamp, or a
                          // separate hour column completes the date, or the date cell alone is
                          // used.
                          val cellToDate = if (filters.hourWithDate.isDefined && filters.hourWithDate.get) {
                            row.getCell(dateColumn).getCellType match {
                              case CellType.STRING => getCellToDate(row.getCell(dateColumn), dtf, dateFormat, workbook)
                              case CellType.NUMERIC => getCellToDate(row.getCell(dateColumn), dtf, dateFormat, workbook)
                              case CellType.FORMULA =>
                                // A formula whose string result is empty gives no date, so the row
                                // is skipped. Try is needed because reading a numeric formula
                                // result as a string throws.
                                if(Try{row.getCell(dateColumn).getStringCellValue.trim}.toOption.contains("")) None
                                else Try{new DateTime(row.getCell(dateColumn).getDateCellValue)}.toOption
                              case _ => Some(new DateTime(row.getCell(dateColumn).getDateCellValue))
                            }
                          } else if (stationParameters.hourColumn.isDefined) {
                            def getString(column:Int, row: Row) = getCellToString(row.getCell(column))
                            // The hour is taken as its first 8 characters. A missing hour cell, or
                            // one that is not text or number, counts as empty.
                            val hour = getString(stationParameters.hourColumn.get, row).getOrElse("").take(8)

                            // The default hour replaces the hour only when the hour is empty and a
                            // non-empty defaultHour is configured.
                            val hourWithDefault = if (!hour.isEmpty || filters.defaultHour.isEmpty
                              || filters.defaultHour.exists(_.isEmpty)) {
                              hour
                            } else {
                              filters.defaultHour.get
                            }

                            // Normalizes to "HH:mm:ss". A 5-character hour such as "14:30" gets
                            // ":00", and a 6-character one such as "143005" becomes "14:30:05".
                            // Other lengths pass through unchanged.
                            val hourValue = if (hourWithDefault.length == 5) {
                              hourWithDefault + ":00"
                            } else if (hourWithDefault.length == 6) {
                              hourWithDefault.take(2) + ":" + hourWithDefault.take(4).drop(2) + ":" +
                                hourWithDefault.takeRight(2)
                            } else {
                              hourWithDefault
                            }
                            // When the date cannot be read, .get throws. The row catch below logs
                            // the exception and skips the row.
                            val dateCol: DateTime = getCellToDate(row.getCell(dateColumn), dtf, dateFormat, workbook).get
                            // Fields are read at fixed positions: "14:30:05" gives 14, 30 and 5.
                            // An hour that is not in one of the three handled forms, such as "" or
                            // "9:30", fails toInt and lands in the row catch.
                            Some(dateCol.withTime(
                              hourValue.take(2).toInt,
                              hourValue.drop(3).take(2).toInt,
                              hourValue.drop(6).toInt, 0))
                          } else {
                            row.getCell(dateColumn).getCellType match {
                              case CellType.STRING => getCellToDate(row.getCell(dateColumn), dtf, dateFormat, workbook)
                              case CellType.NUMERIC => getCellToDate(row.getCell(dateColumn), dtf, dateFormat, workbook)
                              case CellType.FORMULA =>
                                if(Try{row.getCell(dateColumn).getStringCellValue.trim}.toOption.contains("")) None
                                else Some(new DateTime(row.getCell(dateColumn).getDateCellValue))
                              case _ => Some(new DateTime(row.getCell(dateColumn).getDateCellValue))
                            }
                          }

                          val date = cellToDate
                          // A row whose date is None adds no record.
                          if (date.isDefined) {
                            // Each configured data column yields at most one record per row.
                            // Without a data setting, no records are produced.
                            val res = if (stationParameters.data.isDefined) stationParameters.data.get.flatMap(d => {
                              val c = row.getCell(d.column)

                              // Numeric and formula cells are read through their numeric value. A
                              // formula with a text result fails that read and is skipped.
                              if (c != null && (c.getCellType == CellType.NUMERIC || c.getCellType == CellType.FORMULA)) {
                                val numericValue = Try {
                                  c.getNumericCellValue
                                }.toOption
                                val stringValue = Try {
                                  c.getStringCellValue.trim
                                }.toOption
                                // A formula without a numeric result, or a NaN value, produces no
                                // measure.
                                if (numericValue.isEmpty || numericValue.exists(_.isNaN)
                                  || numericValue.exists(isExcluded)) {
                                  None
                                } else {
                                  val value = numericValue
                                  // Stored value = raw * factor + offset, with defaults 1 and 0.
                                  // For example, raw 12.5, factor 0.1 and offset 100 give 101.25.
                                  // A fixed status or qualification from the filters wins over the
                                  // per-row columns. Those columns are read as truncated ints and
                                  // become None when unreadable.
                                  Some(GenericData(date.get, date.get, Some(value.get * stationParameters.factor.getOrElse(1d) +
                                    stationParameters.offset.getOrElse(0d)),
                                    d.id, filters.status.orElse(stationParameters.status.flatMap(column =>
                                      Try {row.getCell(column).getNumericCellValue.toInt}.toOption)),
                                    filters.qualification.orElse(stationParameters.qualification.flatMap(column =>
                                      Try {row.getCell(column).getNumericCellValue.toInt}.toOption)),
                                    filters.obtainingMode, filters.producer, filters.validator, filters.manager, filters.nature,
                                    stationParameters.initialPoint.flatMap(column =>
                                      Try {row.getCell(column).getNumericCellValue.toInt}.toOption),
                                    codepoint = codepoint)
                                  )
                                }
                              } else if (c != null && c.getCellType == CellType.STRING) {
                                // Text cells may use a decimal comma, so "3,5" reads as 3.5. Text
                                // that does not parse is skipped without a log.
                                val doubleValue = Try{c.getStringCellValue.trim.replace(",", ".").toDouble}.toOption
                                if (doubleValue.isEmpty || doubleValue.exists(_.isNaN)
                                  || doubleValue.exists(isExcluded)) {
                                  None
                                } else{
                                  Some(GenericData(date.get, date.get, Some(doubleValue.get * stationParameters.factor.getOrElse(1d) +
                                    stationParameters.offset.getOrElse(0d)),
                                    (d.id), filters.status.orElse(stationParameters.status.flatMap(column =>
                                      Try {row.getCell(column).getNumericCellValue.toInt}.toOption)),
                                    filters.qualification.orElse(stationParameters.qualification.flatMap(column =>
                                      Try {row.getCell(column).getNumericCellValue.toInt}.toOption)),
                                    filters.obtainingMode, filters.producer, filters.validator, filters.manager, filters.nature,
                                    stationParameters.initialPoint.flatMap(column =>
                                      Try {row.getCell(column).getNumericCellValue.toInt}.toOption),
                                    codepoint = codepoint)
                                  )

                                }

                              }
                              else None
                            })
                            else Seq()
                            // Each row's records are appended by building a new immutable Seq.
                            data= data ++ res
                          }
                        }
                      } catch {
                        // A failing row is skipped. Exceptions with a null message, or with Joda's
                        // message for a local time inside a daylight-saving gap, are neither
                        // logged nor counted as the first error.
                        case e: Exception =>
                          if (e.getMessage != null
                            && !e.getMessage.contains("Illegal instant due to time zone offset transition")) {
                            if(!parsingErrorFound) {
                              JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error parsing value data in file " +
                                f.getName + " at the line " + row.getRowNum + " , " +
                                "error : " + e.getMessage, stationCode, f.getName)
                              parsingErrorFound = true
                            }
                          }
                      }
                    }
                  }
                // Sheets that do not match the sheet setting are ignored.
                case false =>
              }
            }

            val results = {
              // A manual import that asks for data back gets the records without saving them, and
              // the file is not added to filesToSetProcessed.
              if(jobParameters.isManualImport.getOrElse(false) && jobParameters.returnsData.getOrElse(false)){
                JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "end integration of file imported ", stationCode, f.getName)
                data
              }
              else {
                JobLogUtil.log(jobExecutionId, JobState.INFO, data.length + " records read, begin integration into DB. (XLS)", stationCode, f.getName)
                // The file is marked processed once the save returns, even when 0 elements were
                // saved. An empty Seq is returned because the records are already stored.
                val result: Int = enregDonnees(jobParameters, filters, data, stationCode, stationId)
                if(result>0)
                  JobLogUtil.log(jobExecutionId, JobState.SUCCESS, result + " elements saved, End integration of file. (station id "
                    +stationId + ")", stationCode, f.getName)
                else JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "Nothing new to import.", stationCode, f.getName)
                filesToSetProcessed += f.getAbsolutePath
                Seq()
              }
            }
            results
            } finally workbook.close()
            } finally inputStream.close()
          } match {
            case Success(res) =>
              if (res != null) res
              else {
                Seq()
              }
            case Failure(err) =>
              // The fallback is chosen by matching text in the exception's toString.
              // OldExcelFormatException is detected through its class name, the other two through
              // their messages.
              if (err.toString.contains("org.apache.poi.hssf.OldExcelFormatException")
                || err.toString.contains("Extern sheet is part of LinkTable")
                || err.toString.contains("Your file appears not to be a valid OLE2 document")) {
                JobLogUtil.log(jobExecutionId, JobState.WARNING, "Old Excel File " + f.getName + err.getMessage,
                  "", f.getName)
                val (results, filesToSetProcessed2) =
                  traitementOldXLS(stationParameters, filters, f, jobParameters, stationCode, stationId)
                // Paths marked by the fallback reader are merged into this call's set.
                filesToSetProcessed2.foreach(filesToSetProcessed.+=)
                results
              } else {
                // Other read errors are logged to the job and the application log. The file yields
                // no records and is not marked processed.
                JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during file reading : " + f.getName + ", " +
                  "error : " + err.getMessage, stationCode, f.getName)
                LogUtil.error("Error during file reading : " + f.getName + ", error : " + err.getMessage)
                LogUtil.printError(err)
                Seq()
              }
          }
        } catch{
          // Same old-format fallback as in the Failure branch, applied to exceptions raised
          // outside the Try.
          case e: OldExcelFormatException =>
            JobLogUtil.log(jobExecutionId, JobState.WARNING, "Old Excel File " + f.getName + e.getMessage,
              "", f.getName)
            val (results, filesToSetProcessed2) =
              traitementOldXLS(stationParameters, filters, f, jobParameters, stationCode, stationId)
            filesToSetProcessed2.foreach(filesToSetProcessed.+=)
            results
          case err: Exception =>
            if(err.getMessage.contains("Extern sheet is part of LinkTable") ||
              err.getMessage.contains("Your file appears not to be a valid OLE2 document")){
              JobLogUtil.log(jobExecutionId, JobState.WARNING, "Old Excel File " + f.getName + ", " +
                err.getMessage, "", f.getName)
              val (results, filesToSetProcessed2) =
                traitementOldXLS(stationParameters, filters, f, jobParameters, stationCode, stationId)
              filesToSetProcessed2.foreach(filesToSetProcessed.+=)
              results
            }
            else {
              LogUtil.error("Error during file reading : " + f.getName + ", error : "
                + err.getMessage)
              JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during file reading : " + f.getName + ", " +
                "error : " + err.getMessage, stationCode, f.getName)
              Seq()
            }
        }
      }).getOrElse {
        Seq()
      }
    })
    (results, filesToSetProcessed)
  }

  /**
  * write in the bdd
  *
  * @param jobParameters Parameters of the job
  * @param filters CSV Filters
  * @param data data
  * @param stationCode Code of the data station
  * @param stationId ID of the data station
  * @return Number of Element saved
  */
  def enregDonnees(jobParameters: JobParameters,
                   filters: CSVFilter, data : Seq[GenericData], stationCode: String, stationId: Int) = {
    val jobExecutionId: Long = jobParameters.jobExecutionId
    // Requires a user in the job parameters, since .get throws when it is absent.
    val user = jobParameters.user.get
    // Passes the filters' measureCote and importMode to every import call.
    val options = Some(ImportOptions(measureCote = filters.measureCote, importMode = filters.importMode))
    // Returns the count reported by the DAO for the category. A missing or unknown category logs
    // an error and returns 0, which callers report as "Nothing new to import". The installation
    // import takes the numeric id and no station code.
    filters.dataCategory match {
      case Some("pluviometry") => quavoTroDao.importPluviometryGeneric(stationId.toString, stationCode, user, jobExecutionId, data, options)
      case Some("piezometry") => quavoTroDao.importPiezometryGeneric(stationId.toString, stationCode, user, jobExecutionId, data, options)
      case Some("ixtedor") => quavoTroDao.importIxtedorGeneric(stationId.toString, stationCode, user, jobExecutionId, data, options)
      case Some("installation") => quavoTroDao.importInstallationGeneric(stationId, user, jobExecutionId, data, options)
      case _ => JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't determinate data category", stationCode); 0
    }
  }

  /**
    * Check if it's necessary to read the line (demanded value in the condition column)
    *
    * @param row line that we want to check
    * @return true if it's necessary to read the line, else false
    */
  def checkConditionColumn(stationParameters: CSVParameters, row: Array[jxl.Cell]): Boolean = {
    // Works on a jxl row. A condition cell passes only when its text is non-empty, contains no
    // "ERROR" and equals requiredValue. With no requiredValue, the comparison is with "", so no
    // row passes.
    stationParameters.conditionColumn match {
      case None => true
      case Some(condColumn) =>  val contents: String = new String(row(condColumn).getContents)
      contents.nonEmpty && !contents.contains("ERROR") &&
        contents == stationParameters.requiredValue.getOrElse("")
    }
  }

  /**
    * Generate report for old xls files
    *
    * @param jobParameters Parameters of the job
    * @param filters CSV filters
    * @param stationParameters Station parameter of the CSV
    * @param fileToProcess Path of the file to process
    */
  def traitementOldXLS(stationParameters: CSVParameters, filters: CSVFilter, fileToProcess: File,
                       jobParameters: JobParameters, stationCode : String, stationId : Int):
  (Seq[GenericData], HashSet[String]) = {
    val jobExecutionId: Long = jobParameters.jobExecutionId
    val filesToSetProcessed = new HashSet[String]()
    // The sampling point is resolved the same way as in traitementXLS.
    val codepoint = if(stationParameters.pointPrelevement.exists(_.trim.nonEmpty)){
      PointPrelDao.getPoints(filters.dataCategory.getOrElse("piezometry"), stationId)
        .find(p => {
          p.code.trim.toLowerCase == stationParameters.pointPrelevement.get.trim.toLowerCase()
        }).map{
        _.point
      }
    }
    else None
    JobLogUtil.checkExecutionAbort(jobExecutionId)

    val data = try {
      // With a separate hour column, the pattern gains ":HH:mm:ss", so the date text joined by ":"
      // to the normalized hour can be parsed in one step.
      val dateFormat = if (!filters.hourWithDate.contains(true) && stationParameters.hourColumn.isDefined) {
        filters.dateFormat.getOrElse("MM/dd/YYYY").trim + ":HH:mm:ss"
      } else {
        filters.dateFormat.getOrElse("MM/dd/YYYY").trim
      }

      val entete = if (filters.hasHeader.getOrElse(true)) filters.nbHeaders.getOrElse(1) else 0

      val dtf = DateTimeFormat.forPattern(DateUtil.correctDateFormat(dateFormat))
      val inputStream = new FileInputStream(fileToProcess)
      // jxl loads the whole workbook, so the stream is closed right after loading.
      val oldwoorkbook = try Workbook.getWorkbook(inputStream) finally inputStream.close()

      var data = Seq[GenericData]()
      // Carries the date across cells. Cells are visited left to right and the date cell sets it,
      // so value cells left of the date column get the previous row's date, or the current time
      // before any date cell.
      var date : DateTime = new DateTime()
      // Unlike traitementXLS, exclusion here compares the cell's displayed text with each excluded
      // entry. "5.0" as text does not match an excluded "5".
      val excludedValue = filters.excludedValue.map(v => v.replace(",", ".").trim())

      try (0 until oldwoorkbook.getNumberOfSheets).map(idx => {
        val sheet = oldwoorkbook.getSheet(idx)

        // A workbook with a single sheet is read whatever the setting. With several sheets, the
        // sheet setting must be present and contained in a sheet's name.
        if(oldwoorkbook.getNumberOfSheets == 1 || sheet.getName.contains(stationParameters.sheet.get)) {
          for (i <- entete until sheet.getRows) yield {
            val row = sheet.getRow(i)
            // Each cell of the row is visited. The date cell updates date, and value cells produce
            // records.
            for (rowIndex <- 0 until row.length) yield {
              val cellEncours = row(rowIndex)
              // The row condition is evaluated again for every non-empty cell of the row.
              if (checkConditionColumn(stationParameters, row) && cellEncours.getType() != jxl.CellType.EMPTY) {
                val content: String = new String(cellEncours.getContents)
                val numericValue =
                  // Numeric values are taken from number and number-formula cells, except in the
                  // date column.
                  if (rowIndex != stationParameters.dateColumn.get) {
                    cellEncours.getType match {
                        case jxl.CellType.NUMBER | jxl.CellType.NUMBER_FORMULA => Some(cellEncours.asInstanceOf[NumberCell].getValue)
                        case _ => None
                    }
                  } else None

                if (rowIndex == stationParameters.dateColumn.get) {
                  // In hourWithDate mode, the typed date of a jxl DateCell is preferred. Otherwise
                  // the cell text, truncated to the pattern's length, is parsed.
                  date = if (filters.hourWithDate.contains(true)) {
                    Try {
                      new DateTime(cellEncours.asInstanceOf[DateCell].getDate)
                    }.toOption.getOrElse(dtf.parseDateTime(content.take(dateFormat.length)))
                  } else if (stationParameters.hourColumn.isDefined) {
                    // The hour comes from the hour column's text, cut to 8 characters. A missing
                    // column gives an empty string.
                    val hour = Try(row(stationParameters.hourColumn.get).getContents).getOrElse("").take(8)

                    val hourWithDefault = if (!hour.isEmpty ||
                      filters.defaultHour.isEmpty || filters.defaultHour.exists(_.isEmpty)) {
                      hour
                    } else {
                      filters.defaultHour.get
                    }

                    val hourValue = if (hourWithDefault.length == 5) {
                      hourWithDefault + ":00"
                    } else if (hourWithDefault.length == 6) {
                      hourWithDefault.take(2) + ":" + hourWithDefault.take(4).drop(2) + ":" +
                        hourWithDefault.takeRight(2)
                    } else {
                      hourWithDefault
                    }
                    // A parse failure here propagates to the catch at the end of the method, so
                    // the whole file yields no records.
                    dtf.parseDateTime(content + ":" + hourValue)
                  } else {
                    dtf.parseDateTime(content.take(dateFormat.length))
                  }
                }

                // Cells whose text is empty or contains "ERROR" produce no record.
                if (content.nonEmpty && !content.contains("ERROR")) {

                  val res = if (stationParameters.data.isDefined) stationParameters.data.get.flatMap(d => {

                    if (rowIndex == d.column) {
                      val stringValue = content.replace(",", ".").trim

                      // "NaN" in any case is skipped like an excluded value.
                      if (!excludedValue.exists(_.split(";").map(_.trim).contains(stringValue)) && stringValue.toUpperCase() != "NAN") {
                        // The typed number is preferred. Otherwise the text is parsed with a
                        // decimal comma turned into a dot.
                        val value = if (numericValue.isDefined) numericValue
                        else {
                          Try{content.replace(",", ".").toDouble}.toOption
                        }

                        if (value.isDefined) {
                          // Records from old files carry only dates, value, data id and sampling
                          // point. No status, qualification or filter metadata is set.
                          Some(GenericData(date, date,
                            Some(value.get * stationParameters.factor.getOrElse(1d) +
                              stationParameters.offset.getOrElse(0d)), d.id, codepoint = codepoint))
                        } else {
                          // An unparsable value cell is skipped with two warnings. The second
                          // gives the parse exception's message.
                          JobLogUtil.log(jobExecutionId, JobState.WARNING,
                            "Unable to read cell value in line " + i + ", column " + rowIndex, stationCode,
                            fileToProcess.getName)
                          JobLogUtil.log(jobExecutionId, JobState.WARNING,
                            "Value found : " + Try{content.replace(",", ".").toDouble}
                              .failed.get.getMessage, stationCode, fileToProcess.getName)
                          None
                        }
                      } else {
                        None
                      }
                    } else {
                      None
                    }
                  })
                  else Seq()
                    data = data ++ res
                }
              }
            }
          }
        }
      }) finally oldwoorkbook.close()
      val results = {
        if(jobParameters.isManualImport.getOrElse(false) && jobParameters.returnsData.getOrElse(false)){
          JobLogUtil.log(jobParameters.jobExecutionId, JobState.SUCCESS, "end integration of file imported ", stationCode, fileToProcess.getName)
          data
        }
        else
        // When jxl extracted no records, the file goes to XLSControllerOld.traitementOldXLSBis,
        // whose results and marked paths are adopted.
        if (data.length == 0) {
          val (results, filesToSetProcessed2) =
            XLSControllerOld.traitementOldXLSBis(stationParameters, filters, fileToProcess, jobParameters,
              stationCode, stationId)
          filesToSetProcessed2.foreach(filesToSetProcessed.+=)
          results
        } else {
          JobLogUtil.log(jobExecutionId, JobState.INFO, data.length + " records read, begin integration into DB. " +
            "(old XLS)", stationCode, fileToProcess.getName)
          // Saving and logging follow the same pattern as traitementXLS: the file is marked
          // processed whatever count is saved, and an empty Seq is returned.
          val result = enregDonnees(jobParameters, filters, data, stationCode, stationId)
          if(result>0) JobLogUtil.log(jobExecutionId, JobState.SUCCESS, result + " elements saved, End integration of " +
            "file. (station id " + stationId + ")", stationCode, fileToProcess.getName)
          else JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "Nothing new to import.", stationCode, fileToProcess.getName)
          filesToSetProcessed += fileToProcess.getAbsolutePath
          Seq()
        }
      }
      results
    } catch {
      // Any failure in this method logs the exception, yields no records and leaves the file
      // unmarked.
      case e: Exception =>
        JobLogUtil.log(jobParameters.jobExecutionId, JobState.ERROR,"Error   " + e + " : " +
          e.getMessage, stationCode, fileToProcess.getName)
        LogUtil.printError(e)
        Seq()
    }
    (data, filesToSetProcessed)
  }

  /**
    * Get cell value
    * @param c current cell
    * @return cell value as a string
    */
  def getCellToString(c : org.apache.poi.ss.usermodel.Cell) : Option[String] = {
    // Numbers are truncated to integer text, so 3.9 gives "3" and -1.5 gives "-1". Blank cells
    // give "". Formula, boolean and error cells, and a null cell, give None.
    if(c != null) {
      c.getCellType match {
        case CellType.STRING => Some(c.getStringCellValue.trim)
        case CellType.NUMERIC => Some(c.getNumericCellValue.toInt.toString.trim)
        case CellType.BLANK => Some("")
        case _ => None
      }
    }
    else  None
  }

  /**
    * Get cell date value
    * @param c current cell
    * @param dateFormat the expected date format
    * @return date
   */
  def getCellToDate(c : org.apache.poi.ss.usermodel.Cell, dtf : DateTimeFormatter, dateFormat: String,
                    wb: HSSFWorkbook): Option[DateTime] = {
    if(c != null) {
      c.getCellType match {
        case CellType.STRING =>
          // Text is truncated to the shorter of pattern length and text length before parsing.
          // With "dd/MM/yyyy", a trailing time part is dropped. Text that does not parse gives
          // None.
          val stringValue = c.getStringCellValue.trim
          stringValue.trim match {
            case "" => None
            case _ => Try{dtf.parseDateTime(stringValue.take(Seq(dateFormat.length, stringValue.length).min))}.toOption
        }

        // Numeric and formula cells are rendered through a date style and parsed back. Any
        // failure, including a formula with a text result, gives None.
        case CellType.NUMERIC | CellType.FORMULA =>
          Try {
            // The style is created once per workbook with the first dateFormat passed, then reused
            // from dateCellStyle.
            val cellStyle =
              if (dateCellStyle.isDefined) dateCellStyle.get
              else {
                val cs: HSSFCellStyle = wb.createCellStyle()
                val createHelper = wb.getCreationHelper
                cs.setDataFormat(
                  createHelper.createDataFormat().getFormat(dateFormat))
                dateCellStyle = Some(cs)
                cs
              }
            // Changes the cell's style in the in-memory workbook. The file on disk is not
            // rewritten here.
            c.setCellStyle(cellStyle)
            // DataFormatter renders the cell as its style shows it, so a date serial number
            // becomes text in dateFormat and can be parsed with dtf.
            val dataFormatter = new org.apache.poi.ss.usermodel.DataFormatter()
            val cellStringValue = dataFormatter.formatCellValue(c).trim
            Try {
              dtf.parseDateTime(cellStringValue.take(Seq(dateFormat.length, cellStringValue.length).min))
            }.toOption
          }.toOption.flatten
        case _ => None
      }
    }
    else  None
  }
}
