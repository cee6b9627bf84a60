/*
 * Reads measurement spreadsheets in the XLSX format with Apache POI, turns their rows into
 * GenericData records and either returns them or saves them through QuavoTroDao. traitementXLSX
 * handles each file in turn. It resolves the station, opens the workbook, picks the sheets,
 * filters the rows and builds a date and one or more values for each row. For an import that asks
 * for data back, the records are returned. Otherwise they go to enregDonnees, and the file's path
 * is added to the set of processed files. getCellToDate, getCellToString and getUnitCode are the
 * cell and unit helpers used while reading, and the cached date style is shared state that
 * traitementXLSX resets for every file and every sheet.
 */
package cydenix.controllers

import java.io.{File, FileInputStream}

import cydenix.model.csv.CSVParameters
import cydenix.model.CSVFilter
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.daeau.job.model.{GenericData, JobParameters, JobState}
import fr.aquasys.daeau.referentials.unit.itf.UnitDao
import fr.aquasys.utils.{DateUtil, JobLogUtil}
import quavoTro.itf.QuavoTroDao
import quavoTro.model.ImportOptions

import javax.inject.Inject
import org.apache.poi.ss.usermodel.{Cell, CellType, DataFormatter}
import org.apache.poi.util.IOUtils
import org.apache.poi.xssf.usermodel.{XSSFCellStyle, XSSFWorkbook}
import org.joda.time.DateTime
import org.joda.time.format.{DateTimeFormat, DateTimeFormatter}

import scala.collection.mutable.HashSet
import scala.util.{Failure, Success, Try}
import fr.aquasys.daeau.referentials.unit.model.UnitInput
import fr.aquasys.daeau.station.links.pointprel.PointPrelDao
import fr.aquasys.daeau.station.model.StationCode

/**
 * The DAOs and log helpers come through injection. The instance also holds the mutable
 * dateCellStyle, so calls made on one instance share that field.
 */
class XLSXController @Inject()(LogUtil: LogUtil, quavoTroDao: QuavoTroDao,
                               UnitDao: UnitDao, PointPrelDao: PointPrelDao, JobLogUtil: JobLogUtil) {

  /**
   * Cache for the date-formatted cell style that getCellToDate builds lazily. A POI cell style
   * belongs to the workbook that created it, which is why traitementXLSX clears this field before
   * each file and each sheet instead of reusing a style across workbooks.
   */
  var dateCellStyle: Option[XSSFCellStyle] = None

  /**
   * Sends the parsed records to the QuavoTroDao import that matches filters.dataCategory and
   * returns the count it reports. The installation import takes the numeric station id, while the
   * other three take it as a string. jobParameters.user is unwrapped with get, so a job without a
   * user throws here. An unknown or missing category logs an error and returns 0, which the caller
   * reports as "Nothing new to import".
   */
  def enregDonnees(jobParameters: JobParameters, filters: CSVFilter, data:Seq[GenericData], fileName: String, stationCode: String, stationId: Int): Int = {
    val jobExecutionId = jobParameters.jobExecutionId
    val user = jobParameters.user.get
    val options =  Some(ImportOptions(measureCote = filters.measureCote, importMode = filters.importMode, fileName = Some(fileName)))

    filters.dataCategory match {
      case Some("pluviometry")  => quavoTroDao.importPluviometryGeneric(stationId.toString, stationCode, user, jobExecutionId, data, options)
      case Some("piezometry")   => quavoTroDao.importPiezometryGeneric(stationId.toString, stationCode, user, jobExecutionId, data, options)
      case Some("ixtedor")   => quavoTroDao.importIxtedorGeneric(stationId.toString, stationCode, user, jobExecutionId, data, options)
      case Some("installation") => quavoTroDao.importInstallationGeneric(stationId, user, jobExecutionId, data, options)
      case _ =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't determinate data category", stationCode)
        0
    }
  }

  /**
   * Returns the records kept for manual imports that ask for data back, paired with the absolute
   * paths of the files that were saved to the database. A file that fails, has no station or is
   * only returned adds nothing to the set.
   */
  def traitementXLSX(stationParameters: CSVParameters, filters: CSVFilter, filesToProcess: Seq[File], jobParameters: JobParameters, stationCodes: Seq[StationCode]): (Seq[GenericData], HashSet[String]) = {
    val jobExecutionId = jobParameters.jobExecutionId
    val filesToSetProcessed: HashSet[String] = new HashSet[String]()
    val results: Seq[GenericData] = filesToProcess.flatMap(f => {
      // Checked once per file before any work, and again every 1000 rows further down.
      JobLogUtil.checkExecutionAbort(jobExecutionId)
      // The format is trimmed and used as given for the cell style and the truncation length in
      // getCellToDate, while dtf is built from DateUtil.correctDateFormat's result.
      val dateFormat = filters.dateFormat.getOrElse("MM/dd/YYYY").trim
      // With auto-detection on, the station is the first one whose trimmed code is non-empty and
      // whose code appears in the file name. For example, codes "" and "0123" with the file
      // "data_0123.xlsx" match "0123". Otherwise the configured code is used, with id 0 when no
      // station id is set.
      val stationCodeOpt = if (stationParameters.autoDetectCode.contains(true)) {
        stationCodes.find(cs => {
          cs.code.trim.nonEmpty && f.getName.contains(cs.code)})
      } else {
        stationParameters.stationCode.map(c => StationCode(stationParameters.stationId.getOrElse(0), c, None))
      }
      val dtf = DateTimeFormat.forPattern(DateUtil.correctDateFormat(dateFormat))
      var parsingErrorFound: Boolean = false

      // Commas become dots and ";" separates entries, so "-99,9;9999" gives "-99.9" and "9999".
      // Each entry is trimmed.
      val excludedValue = filters.excludedValue.map(e => e.replace(",", ".").trim)
      val listValueToExcluded: Seq[String] = if (excludedValue.isDefined) {
        excludedValue.get.split(";").map(_.trim)
      } else {Seq()}
      // Excluded values are matched as text, so a value only matches when its Double printing
      // equals an entry exactly, as in the example in the comment below.
      def isExcluded(value: Double): Boolean =
        listValueToExcluded.contains(value.toString) || listValueToExcluded.contains(value.toString.stripSuffix(".0"))

      if(stationParameters.autoDetectCode.contains(true) && stationCodeOpt.isEmpty) {
        JobLogUtil.log(jobExecutionId, JobState.WARNING, s"No station found for file ${f.getName}", "", f.getName)
      } else if(stationParameters.autoDetectCode.contains(true) && stationCodeOpt.isDefined) {
        JobLogUtil.log(jobExecutionId, JobState.INFO, s"Station déduite n°${stationCodeOpt.get.id} via le code ${stationCodeOpt.get.code}", "", f.getName)
      }
      // Files without a resolved station skip straight to the empty result at the end. Only
      // auto-detection logs a warning for this.
      if (stationCodeOpt.isDefined) {

        val sc = stationCodeOpt.get
        val stationCode = sc.code
        val stationId = sc.id

        // Everything from the sampling point lookup to saving runs inside this Try, so any
        // exception ends the file in the Failure branch and drops every record read from it so
        // far.
        val t = Try {
          // The sampling point is matched by trimmed, lower-cased code among the points of the
          // data category, which defaults to piezometry. When none matches, codepoint stays None
          // and the records carry no point.
          val codepoint: Option[Int] = if (stationParameters.pointPrelevement.exists(_.trim.nonEmpty)) {
            PointPrelDao.getPoints(filters.dataCategory.getOrElse("piezometry"), stationId).find(p => {
              p.code.trim.toLowerCase == stationParameters.pointPrelevement.get.trim.toLowerCase
            }).map(_.point)
          } else {
            None
          }

          val inputStream = new FileInputStream(f)
          try {
          // This sets a process-wide POI limit on byte array size, raised to 500,000,000 bytes
          // before the workbook is opened so that large files can load.
          IOUtils.setByteArrayMaxOverride(500000000);
          val workbook = new XSSFWorkbook(inputStream)
          // The nested try/finally blocks close the workbook first and then the stream, on success
          // and on failure alike.
          try {
          val sheetIterator = workbook.iterator
          var data: Seq[GenericData] = Seq()

          val dateColumn = stationParameters.dateColumn.getOrElse(0)
          // This is the number of leading rows to skip, counted by 0-based row index. hasHeader
          // defaults to true and nbHeaders to 1. For example, nbHeaders 2 skips rows 0 and 1, and
          // hasHeader false skips none.
          val entete = if (filters.hasHeader.getOrElse(true)) filters.nbHeaders.getOrElse(1) else 0
          dateCellStyle = None
          while (sheetIterator.hasNext) {
            val sheet = sheetIterator.next()
            dateCellStyle = None
            // When no sheet name is set, or it is empty, every sheet is read. Otherwise only
            // sheets whose name contains the configured text are read.
            if ((stationParameters.sheet.filter(_.nonEmpty).isEmpty ||
              (stationParameters.sheet.isDefined && sheet.getSheetName.indexOf(stationParameters.sheet.get) >= 0))) {
              val nbRows = sheet.getLastRowNum
              // getLastRowNum is a 0-based index. With a last index of 100 and one header row, the
              // log says 100 lines, which is the number of data rows out of 101.
              JobLogUtil.log(jobExecutionId, JobState.INFO, "Start reading " + (nbRows - entete) + " lines", stationCode, f.getName)
              val rowIterator = sheet.iterator

              // The exception ends the whole file through the outer Try, including records already
              // read from earlier sheets.
              if (sheet.getLastRowNum > 60000) {
                throw new Exception("File is too large to be read with apache poi. You should convert it to CSV.")
              }

              while (rowIterator.hasNext) {
                val row = rowIterator.next()
                val rowNum = row.getRowNum
                // The row iterator skips rows that do not exist, so the check and the progress log
                // run only for rows whose index is an exact multiple of 1000.
                if (rowNum % 1000 == 0) {
                  JobLogUtil.checkExecutionAbort(jobExecutionId)
                  JobLogUtil.log(jobExecutionId, JobState.INFO, "Reading line " + rowNum, stationCode, f.getName)
                }
                // A row is kept when it is past the header and its date cell is one of three
                // kinds: non-blank text that is not in the exclusion list, a numeric cell, or any
                // formula. The test reads stationParameters.dateColumn directly, while the
                // extraction below uses dateColumn with its default of 0.
                if (rowNum >= entete && row.getCell(stationParameters.dateColumn.get) != null && (
                  (row.getCell(stationParameters.dateColumn.get).getCellType == CellType.STRING && row.getCell(stationParameters.dateColumn.get).getStringCellValue.trim != null
                    && !listValueToExcluded.contains(row.getCell(stationParameters.dateColumn.get).getStringCellValue.trim)
                    && row.getCell(stationParameters.dateColumn.get).getStringCellValue.trim.nonEmpty) || (row.getCell(stationParameters.dateColumn.get).getCellType == CellType.NUMERIC && row.getCell(stationParameters.dateColumn.get).getDateCellValue != null) || (row.getCell(stationParameters.dateColumn.get).getCellType == CellType.FORMULA))) {

                  // With hourWithDate, the date cell carries the time itself. A formula whose text
                  // result is empty gives no date. Other formulas are read as dates inside a Try,
                  // so a failure skips the row instead of failing the file.
                  val cellToDate: Option[DateTime] = if (filters.hourWithDate.isDefined && filters.hourWithDate.get) {
                    row.getCell(dateColumn).getCellType match {
                      case CellType.STRING | CellType.NUMERIC =>
                        getCellToDate(row.getCell(dateColumn), dtf, dateFormat, workbook)
                      case CellType.FORMULA =>
                        if (Try(row.getCell(dateColumn).getStringCellValue.trim).toOption.contains("")) {
                          None
                        } else {
                          Try(new DateTime(row.getCell(dateColumn).getDateCellValue)).toOption
                        }
                      case _ =>
                        Some(new DateTime(row.getCell(dateColumn).getDateCellValue))
                    }
                  } else {
                    // A separate hour column is turned into an "HH:mm:ss" text and then applied to
                    // the date read from the date column.
                    if (stationParameters.hourColumn.isDefined) {
                      var hour = getCellToString(row.getCell(stationParameters.hourColumn.get)).getOrElse("").take(8).trim
                      //if hour is not set, we try to set it with the default value
                      if (hour.isEmpty && (filters.defaultHour.isDefined && filters.defaultHour.exists(_.nonEmpty))) {
                        hour = filters.defaultHour.get
                      }
                      //according to the length we add the missing ':'
                      if (hour.length == 5) {
                        hour = hour + ":00"
                      } else if (hour.length == 6) {
                        hour = hour.take(2) + ":" + hour.take(4).drop(2) + ":" + hour.takeRight(2)
                      }
                      val dateCol = getCellToDate(row.getCell(dateColumn), dtf, dateFormat, workbook)
                      // "14:30:00" gives hour 14, minute 30 and second 0. Input such as "9:30" or
                      // an empty hour fails toInt, and an impossible time fails withTime, so the
                      // date becomes None and the row is skipped.
                      dateCol.flatMap(d => Try(d.withTime(hour.take(2).toInt, hour.drop(3).take(2).toInt, hour.drop(6).toInt, 0)).toOption)
                    } else {
                      row.getCell(dateColumn).getCellType match {
                        case CellType.STRING | CellType.NUMERIC =>
                          getCellToDate(row.getCell(dateColumn), dtf, dateFormat, workbook)
                        case CellType.FORMULA =>
                          if (Try(row.getCell(dateColumn).getStringCellValue.trim).toOption.contains("")) {
                            None
                          } else {
                            Some(new DateTime(row.getCell(dateColumn).getDateCellValue))
                          }
                        case _ =>
                          Some(new DateTime(row.getCell(dateColumn).getDateCellValue))
                      }
                    }
                  }

                  cellToDate.foreach(date => {
                    // This handler covers only value extraction. An exception while building the
                    // date above, such as a text formula in the date column, escapes to the Try at
                    // the file level and ends the whole file in the Failure branch. A row whose
                    // hour cannot be read gives no date and is skipped.
                    try {
                      // When a condition column is set, the row is kept only if that cell's text
                      // equals requiredValue, which defaults to "". A non-text or missing
                      // condition cell throws, and the handler below catches it.
                      val conditionFails = stationParameters.conditionColumn.nonEmpty &&
                        row.getCell(stationParameters.conditionColumn.get).getStringCellValue !=
                          stationParameters.requiredValue.getOrElse("")
                      if (!conditionFails) {
                        // There are two layouts. In the first, a list of columns each gives a
                        // value under its own id. In the second, one value column is paired with
                        // sandreCode. With neither configured, the row gives nothing.
                        val res: Seq[GenericData] = if (stationParameters.data.isDefined) {
                          stationParameters.data.get.flatMap(d => {
                            val cell = row.getCell(d.column)
                            if (cell != null) {
                              // Numeric and formula cells give their numeric reading when it can
                              // be read and None otherwise. A formula with a text result therefore
                              // adds no value.
                              val value = cell.getCellType match {
                                case CellType.NUMERIC | CellType.FORMULA =>
                                  val numericValue = Try(cell.getNumericCellValue).toOption
                                  val stringValue = Try(cell.getStringCellValue.trim).toOption
                                  if (numericValue.isEmpty && stringValue.contains("")) {
                                    None
                                  } else {
                                    numericValue
                                  }
                                // Text values accept a decimal comma, so " 12,5 " becomes 12.5,
                                // and text that is not a number is dropped.
                                case CellType.STRING => Try(cell.getStringCellValue.trim.replace(",", ".").toDouble).toOption
                                case _ => None
                              }
                              if (value.isDefined) {
                                // Numbers are matched against the exclusion list by their Double
                                // string form, with or without a trailing ".0". For example, -99.9
                                // gives "-99.9" and 9999 gives "9999.0" or "9999".
                                if (!isExcluded(value.get) && !value.isEmpty && !value.exists(_.isNaN)) {
                                  // The exclusion test above runs on the raw value, and scaling
                                  // happens only here, as value * factor + offset. For example,
                                  // 2.5 with factor 100 and offset -10 gives 240. A status or
                                  // qualification set in the filters overrides the one read from
                                  // the configured column.
                                  Some(GenericData(date, date, value.map(_ * stationParameters.factor.getOrElse(1d) + stationParameters.offset.getOrElse(0d)),
                                  d.id, filters.status.orElse(stationParameters.status.flatMap(column => Try(row.getCell(column).getNumericCellValue.toInt).toOption)),
                                  filters.qualification.orElse(stationParameters.qualification.flatMap(column => Try(
                                    row.getCell(column).getNumericCellValue.toInt).toOption)), filters.obtainingMode, filters.producer, filters.validator,
                                  filters.manager, filters.nature, stationParameters.initialPoint.flatMap(column => Try(row.getCell(column)
                                    .getNumericCellValue.toInt).toOption), Option.empty, Option.empty, codepoint))
                                } else {
                                  // The row number is logged 1-based, as getRowNum + 1.
                                  JobLogUtil.log(jobExecutionId, JobState.WARNING, "Value is excluded " + value.get + ", row : " + (row.getRowNum + 1), stationCode, f.getName)
                                  None
                                }
                              } else {
                                None
                              }
                            } else {
                              None
                            }
                          })
                        } else if (stationParameters.sandreCode.isDefined && stationParameters.value.isDefined) {
                          val cell = row.getCell(stationParameters.value.get)
                          if (cell != null) {
                            val value = cell.getCellType match {
                              case CellType.NUMERIC | CellType.FORMULA =>
                                val numericValue = Try(cell.getNumericCellValue).toOption
                                val stringValue = Try(cell.getStringCellValue.trim).toOption
                                if (numericValue.isEmpty && stringValue.contains("")) {
                                  None
                                } else {
                                  numericValue
                                }
                              case CellType.STRING => Try(cell.getStringCellValue.trim.replace(",", ".").toDouble).toOption
                              case _ => None
                            }
                            // Values excluded here are dropped without the warning that the
                            // column-list layout logs.
                            if (!value.exists(isExcluded) && !value.isEmpty && !value.exists(_.isNaN)) {
                              List(GenericData(date, date, value.map(_ * stationParameters.factor.getOrElse(1d) + stationParameters.offset.getOrElse(0d)),
                                stationParameters.sandreCode.get, filters.status.orElse(stationParameters.status.flatMap(column => Try(row.getCell(column).getNumericCellValue.toInt).toOption)),
                                filters.qualification.orElse(stationParameters.qualification.flatMap(column => Try(row.getCell(column).getNumericCellValue.toInt).toOption)),
                                filters.obtainingMode, filters.producer, filters.validator, filters.manager, filters.nature,
                                stationParameters.initialPoint.flatMap(column => Try(row.getCell(column).getNumericCellValue.toInt).toOption),
                                  stationParameters.unit.flatMap(u => Try(row.getCell(u).getStringCellValue.trim).toOption
                                    .flatMap(uFound => getUnitCode(uFound, jobExecutionId, rowNum, stationCode, f.getName))), Option.empty, codepoint))
                            } else {
                              Nil
                            }
                          } else {
                            Nil
                          }
                        } else {
                          Nil
                        }
                        // Records accumulate across all selected sheets of the file before the
                        // file is saved or returned.
                        data = data ++ res
                      }
                    } catch {
                      case e: Exception =>
                        // Errors from a nonexistent local time during a daylight-saving change are
                        // dropped silently. In every case the failing row gives no records, and
                        // reading goes on with the next row.
                        if (!e.getMessage.contains("Illegal instant due to time zone offset transition")) {
                          if (!parsingErrorFound) { // Only the first parsing error of the file is logged
                            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error parsing value data in file " + f.getName + ", error : " + e.getMessage, stationCode, f.getName)
                            LogUtil.printError(e)
                            parsingErrorFound = true;
                          }
                        }
                    }
                  })
                }
              }
            }
          }

          // A manual import that asks for data back returns the records without saving them, and
          // the file is not marked as processed. Otherwise the records are saved, the path is
          // recorded and an empty list is returned, so the file contributes no records to the
          // result.
          if (jobParameters.isManualImport.getOrElse(false) && jobParameters.returnsData.getOrElse(false)) {
            JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "end integration of file imported ", stationCode, f.getName)
            data
          } else {
            JobLogUtil.log(jobExecutionId, JobState.INFO, data.length + " records read, begin integration into DB. (xlsx)", stationCode, f.getName)
            val result = enregDonnees(jobParameters, filters, data, f.getName, stationCode, stationId)

            if (result > 0) {
              JobLogUtil.log(jobExecutionId, JobState.SUCCESS, result + " elements saved, End integration of file. (station id " + stationId + ")", stationCode, f.getName)
            } else {
              JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "Nothing new to import.", stationCode, f.getName)
            }
            filesToSetProcessed.+=(f.getAbsolutePath)
            Seq()
          }
          } finally {
            workbook.close()
          }
          } finally {
            inputStream.close()
          }
        }

        t match {
          // The type pattern is unchecked because of type erasure. The Try body always yields a
          // Seq[GenericData].
          case Success(res: Seq[GenericData] @unchecked) =>
            res
          // A failed file is reported to stderr, the job log and LogUtil. It contributes no
          // records and is not marked as processed.
          case Failure(err) =>
            err.printStackTrace()
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during file reading : " + f.getName + ", error : " + err.getMessage, stationCode, f.getName)
            LogUtil.error("Error during file reading : " + f.getName + ", error : " + err.getMessage)
            LogUtil.printError(err)
            Seq()
        }
      } else {
        Seq()
      }
    })
    (results, filesToSetProcessed)
  }

  /**
   * Reads a cell as trimmed text. Numbers are truncated to Int, so 1430.7 gives "1430", and a
   * blank cell gives "". A null cell or any other cell type gives None.
   */
  def getCellToString(c: Cell): Option[String] = {
    if (c != null) {
      c.getCellType match {
        case CellType.STRING =>
          Some(c.getStringCellValue.trim)
        case CellType.NUMERIC =>
          Some(c.getNumericCellValue.toInt.toString.trim)
        case CellType.BLANK =>
          Some("")
        case _ => Option.empty[String]
      }
    } else {Option.empty[String]}
  }

  /**
   * Parses a date cell with dtf and returns None instead of throwing. Text cells are cut to the
   * length of the format before parsing. For example, format "dd/MM/yyyy" (10 characters) turns
   * "25/12/2020 14:00" into "25/12/2020", and a shorter text is parsed whole.
   */
  def getCellToDate(c: Cell, dtf: DateTimeFormatter, dateFormat: String, wb: XSSFWorkbook): Option[DateTime] = {
    if (c != null) {
      c.getCellType match {
        case CellType.STRING =>
          val stringValue: String = c.getStringCellValue.trim
          if (stringValue.trim != "") {
            Try(dtf.parseDateTime(stringValue.take(Seq(dateFormat.length, stringValue.length).min))).toOption
          } else {
            None
          }
        // Numeric and formula cells get a style whose data format is dateFormat, and DataFormatter
        // renders them to text that dtf then parses. This changes the style of the cell in the
        // in-memory workbook.
        case CellType.NUMERIC | CellType.FORMULA =>
          Try {
            // The style is created only once per sheet and then reused from dateCellStyle, so that
            // parsing a row does not add a new style to the workbook.
            val cellStyle = dateCellStyle.getOrElse {
              val cs = wb.createCellStyle()
              val createHelper = wb.getCreationHelper
              cs.setDataFormat(createHelper.createDataFormat().getFormat(dateFormat))
              dateCellStyle = Some(cs)
              cs
            }
            c.setCellStyle(cellStyle)
            val cellStringValue: String = new DataFormatter().formatCellValue(c).trim
            Try(dtf.parseDateTime(cellStringValue.take(Seq(dateFormat.length, cellStringValue.length).min))).toOption
          }.toOption.flatten
        case _ => None
      }
    } else {Option.empty[DateTime]}
  }

  /**
   * Turns a unit label into a unit code. An empty label gives None. An existing unit is looked up
   * by the label in both arguments. A missing one is created from the label, with the label in
   * angle brackets as its second field and the job execution id attached. The creation is logged
   * as a warning with the 0-based row index, and a failed creation logs an error and gives None.
   */
  def getUnitCode(unitValue: String, jobExecutionId: Long, lineIndex: Int, stationCode: String, fileName: String): Option[String] = {
    if (unitValue != "") {
      val unitInDB = UnitDao.getCodeUnite(unitValue, unitValue)
      if (unitInDB.isDefined) {
        unitInDB
      } else {
        val (codeUnit, res) = UnitDao.create(UnitInput(unitValue, Some("<" + unitValue + ">"), Option.empty, Option.empty,
          Option.empty, Option.empty, Option.empty, Option.empty, Option.empty, Option.empty, Option.empty, Some(jobExecutionId)))
        if (res > 0) {
          JobLogUtil.log(jobExecutionId, JobState.WARNING, "Unit created with success : " + codeUnit + " on line (" + lineIndex + ") ", stationCode, fileName)
          Some(codeUnit)
        } else {
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during unit creation : " + codeUnit + " on line (" + lineIndex + ") ", stationCode, fileName)
          None
        }
      }
    } else {
      None
    }
  }
}
