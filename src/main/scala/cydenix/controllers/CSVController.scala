/*
 * Turns delimited text files of measurements into GenericData records, one station per file, and
 * either returns the records or saves them to the database. traitementCSV drives each file: it
 * resolves the station, reads the content, splits lines with separateLine, parses dates and values
 * by the column layout in CSVParameters, and resolves units through getUnitCode. enregDonnees then
 * sends the records to the import DAO for the data category. Paths of saved files go into a
 * mutable set that is returned beside the records. Per-file flags limit repeated warnings to one
 * per file (or one per column).
 */
package cydenix.controllers

import java.io.File

import cydenix.model.CSVFilter
import cydenix.model.csv.CSVParameters
import fr.aquasys.daeau.job.model.{GenericData, JobParameters, JobState}
import fr.aquasys.daeau.referentials.unit.itf.UnitDao
import fr.aquasys.daeau.referentials.unit.model.UnitInput
import fr.aquasys.daeau.station.links.pointprel.PointPrelDao
import fr.aquasys.daeau.station.model.StationCode
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{DateUtil, FileUtil, JobLogUtil}
import quavoTro.itf.{QuavoTroDao, PredImportDao}
import quavoTro.model.ImportOptions
import javax.inject.Inject
import org.apache.commons.codec.binary.Base64
import org.joda.time.format.DateTimeFormat

import scala.io.Source
import scala.util.{Failure, Success, Try}

/**
 * Holds no state beyond the injected DAOs and logging utilities, so one instance can serve
 * successive jobs.
 */
class CSVController @Inject()(LogUtil: LogUtil, quavoTroDao: QuavoTroDao,
                              unitDao: UnitDao,
                              JobLogUtil: JobLogUtil,
                             PointPrelDao: PointPrelDao, PredImportDao: PredImportDao){
  /**
   * Returns the records of files whose data was handed back instead of saved, plus the absolute
   * paths of files that went through enregDonnees. A file with no resolved station, or whose
   * processing failed, contributes nothing to either.
   */
  def traitementCSV(stationParameters: CSVParameters, filters: CSVFilter,
                    filesToProcess: Seq[File], jobParameters: JobParameters,
                    stationCodes: Seq[StationCode]): (Seq[GenericData], scala.collection.mutable.HashSet[String]) = {
    val jobExecutionId = jobParameters.jobExecutionId
    // Filled only on the save path, after enregDonnees returns, even when it saved zero elements.
    val filesToSetProcessed = scala.collection.mutable.HashSet[String]()
    val results = filesToProcess.flatMap(f => {
      // With auto-detection, the first code that is non-blank and appears in the file name wins.
      // For example code "0123" matches "data_0123.csv". Otherwise the configured code is used
      // with stationId defaulting to 0, and without a configured code the file is skipped.
      val stationCodeOpt = if(stationParameters.autoDetectCode.contains(true))
        stationCodes.find(code => code.code.trim.nonEmpty && f.getName.contains(code.code))
      else stationParameters.stationCode.map(new StationCode(stationParameters.stationId.getOrElse(0), _, None))

      if(stationParameters.autoDetectCode.contains(true) && stationCodeOpt.isEmpty)
        JobLogUtil.log(jobExecutionId, JobState.WARNING, "No station found for file " + f.getName, "", f.getName)
      else if(stationParameters.autoDetectCode.contains(true) && stationCodeOpt.isDefined)
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Station déduite n°" + stationCodeOpt.get.id + " via le code " +
          stationCodeOpt.get.code, "", f.getName)

      // A missing station ends here: the getOrElse below turns None into an empty result for this
      // file.
      stationCodeOpt.map(sc => {
        val stationCode = sc.code
        val stationId = sc.id
        // Any failure in this block is handled by the match further down, so one bad file does not
        // stop the others.
        val t = Try {
          // Checked once per file, before reading; an InterruptedException from anywhere in the
          // block is rethrown by the match below.
          JobLogUtil.checkExecutionAbort(jobExecutionId)

          // For a manual import, the same base64 fileContent is decoded for every file in
          // filesToProcess. A missing fileContent makes get throw, which ends up in the Failure
          // branch.
          val bufferedSource = if (jobParameters.isManualImport.getOrElse(false))
            Source.fromBytes(Base64.decodeBase64(jobParameters.fileContent.get))
          else FileUtil.readFileSource(f.getAbsolutePath)

          // If time is written in the date column, no need of the hour column
          val dateFormat =
            // The time pattern is appended only when the hour sits in its own column and the date
            // pattern is at most 10 characters. For example "dd/MM/yyyy" becomes "dd/MM/yyyy
            // HH:mm:ss". An absent format has length 0, so the default pattern also gets the time
            // part.
            if (!filters.hourWithDate.contains(true) && stationParameters.hourColumn.isDefined
              && (filters.dateFormat.getOrElse("").trim.length <= 10))
              filters.dateFormat.getOrElse("MM/dd/YYYY").trim + " HH:mm:ss"
            else filters.dateFormat.getOrElse("MM/dd/YYYY").trim

          val dtf = DateTimeFormat.forPattern(DateUtil.correctDateFormat(dateFormat))

          // These flags live for one file and are captured by the fold, so the date, value and
          // sandre branches share the one-message-per-file limit.
          var parsingErrorFound = false // Pour isoler l'erreur et n'afficher le message qu'une fois
          var parsingColumnErrorFound: Seq[Int] = Seq() // Pour isoler l'erreur et n'afficher le message qu'une fois

          // Excluded values are normalised like the cells, with commas turned into dots. For
          // example "-9999;9999,0" gives "-9999" and "9999.0". Matching is by exact string, so
          // "-9999.00" would not be excluded by "-9999".
          val excludedValue = filters.excludedValue.map(e => e.replace(",", ".").trim)
          val listValueToExcluded = if (excludedValue.isDefined)
            excludedValue.get.split(";").map(_.trim).toSeq
          else Nil
          // Translate a line (from the file) to a list of GenericData (model of data) (Seq[String] => Seq[GenericData])
          JobLogUtil.log(jobExecutionId, JobState.START_DATA, "Begin integration of file: " + f.getName, stationCode, f.getName)

          // Number of leading lines dropped; nbHeaders defaults to 1 when hasHeader is set.
          val entete = if (filters.hasHeader.contains(true))
            filters.nbHeaders.getOrElse(1)
          else 0
          JobLogUtil.log(jobExecutionId, JobState.INFO, "skip " + entete + "  line ", stationCode, f.getName)

          // nombre de colonne maximum attendu
          val nbcolMax = if(stationParameters.data.isDefined && stationParameters.data.get.length > 0)
            // Highest configured column index; shorter lines are skipped silently. A line with
            // exactly that many cells still passes, and its last column is then caught by the lift
            // check below.
            stationParameters.data.get.maxBy(_.column).column
          else 0

          // Incremented before each line is handled, so it holds the 1-based line number in the
          // file. With one header line, the first data line is 2.
          var lineIndex = entete
          val codepoint = if(stationParameters.pointPrelevement.exists(_.trim.nonEmpty))
            // Resolved once per file. The category defaults to piezometry, codes are compared
            // trimmed and case-insensitively, and every record of the file gets the same point.
            PointPrelDao.getPoints(filters.dataCategory.getOrElse("piezometry"), stationId)
              .find(_.code.trim.toLowerCase() == stationParameters.pointPrelevement.get.trim.toLowerCase())
              .map(_.point)
          else None

          // Each line's records are prepended to the accumulator, so after flatten the records
          // come out in reverse file order. The finally closes the source whether parsing succeeds
          // or throws.
          val data = try {
            bufferedSource.getLines().drop(entete).foldLeft(Seq[Seq[GenericData]]()) { (acc, line) => {
            lineIndex += 1

            // Découpe la ligne en plusieurs morceaux en fc de la config
            val csvLine = separateLine(line, filters)

            // Si la ligne à le nombre de colonnes attendu
            if(csvLine.length > 0 && csvLine.length >= nbcolMax) {
              // Only logs; the line is still parsed like any other.
              if(csvLine.contains("&ERROR&"))
                JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during file reading : " + f.getName + ", error : check error flag found",
                  stationCode, f.getName)

              try {
                // When a condition column is set, only lines whose cell equals requiredValue
                // (empty string if unset) are kept; the others are skipped without a message.
                if(stationParameters.conditionColumn.isEmpty || csvLine(stationParameters.conditionColumn.get)
                  .equals(stationParameters.requiredValue.getOrElse(""))) {

                  val date = if (filters.hourWithDate.contains(true))
                    // The date cell, with quotes removed, is cut to the pattern's length. For
                    // example, with "dd/MM/yyyy HH:mm" the cell "01/02/2020 10:30:45" becomes
                    // "01/02/2020 10:30".
                    dtf.parseDateTime(csvLine(stationParameters.dateColumn.get).replace("\"", "").trim.take(dateFormat.length))
                  else if (stationParameters.hourColumn.isDefined) {
                    // At most 8 characters of the hour cell are taken, and a non-blank defaultHour
                    // replaces an empty cell. "10:30" becomes "10:30:00", "103045" becomes
                    // "10:30:45", and other lengths pass unchanged to the parser.
                    val hour = csvLine(stationParameters.hourColumn.get).take(8)
                    val hourWithDefault = (if (hour.isEmpty && filters.defaultHour.isDefined && filters.defaultHour.exists(_.nonEmpty))
                      filters.defaultHour.get
                    else hour).take(8)
                    val hourValue = if (hourWithDefault.length == 5)
                      hourWithDefault + ":00"
                    else if (hourWithDefault.length == 6)
                      hourWithDefault.take(2) + ":" + hourWithDefault.take(4).drop(2) + ":" + hourWithDefault.takeRight(2)
                    else hourWithDefault
                    val dateToParse = csvLine(stationParameters.dateColumn.get).replace("\"", "").trim + " " +
                      hourValue
                    dtf.parseDateTime(dateToParse)
                  } else
                    // Without an hour column the date cell alone is parsed, cut to the pattern
                    // length.
                    dtf.parseDateTime(csvLine(stationParameters.dateColumn.get).replace("\"", "").trim.take(dateFormat.length))

                  // Set only in predict mode. It uses the same three parsing rules as date on the
                  // simulation column, or falls back to date minus predictHorizon days. For
                  // example 2020-03-10 with horizon 3 gives 2020-03-07.
                  val simulationDate = if (filters.predictMode.contains(true) &&
                    (stationParameters.simulationDateColumn.isDefined || stationParameters.predictHorizon.isDefined)) {
                    Some(if (stationParameters.simulationDateColumn.isDefined && filters.hourWithDate.contains(true))
                      dtf.parseDateTime(csvLine(stationParameters.simulationDateColumn.get)
                        .replace("\"", "").trim.take(dateFormat.length))
                    else if (stationParameters.simulationDateColumn.isDefined && stationParameters.hourColumn.isDefined) {
                      val hour = csvLine(stationParameters.hourColumn.get).take(8)
                      val hourWithDefault = (if (hour.isEmpty && filters.defaultHour.isDefined && filters.defaultHour.exists(_.nonEmpty))
                        filters.defaultHour.get
                      else hour).take(8)
                      val hourValue = if (hourWithDefault.length == 5)
                        hourWithDefault + ":00"
                      else if (hourWithDefault.length == 6)
                        hourWithDefault.take(2) + ":" + hourWithDefault.take(4).drop(2) + ":" + hourWithDefault.takeRight(2)
                      else hourWithDefault
                      val dateToParse = csvLine(stationParameters.simulationDateColumn.get).replace("\"", "").trim + " " +
                        hourValue
                      dtf.parseDateTime(dateToParse)
                    }
                    else if (stationParameters.simulationDateColumn.isDefined)
                      dtf.parseDateTime(csvLine(stationParameters.simulationDateColumn.get)
                        .replace("\"", "").trim.take(dateFormat.length))
                    else if (stationParameters.predictHorizon.isDefined)
                      date.minusDays(stationParameters.predictHorizon.get)
                    else throw new Exception("Predict mode is active, but no simulationDate column or predict horizon is defined"))
                  }
                  else None

                  // Two layouts are supported. A data list produces one record per configured
                  // column, using the column's id as measure code. Otherwise sandreCode plus value
                  // produce one record per line, with the code read from the line. With neither,
                  // the line yields nothing.
                  val res = if (stationParameters.data.isDefined)
                    stationParameters.data.get.flatMap(d => {
                      // lift avoids an index exception, so a missing cell and a blank cell are
                      // handled alike, by the column warning below.
                      if (csvLine.lift(d.column).exists(_.trim.nonEmpty)){
                        try {
                          val stringValue = csvLine(d.column).replace(",", ".").trim
                          // The stored value is number × factor + offset. For example "12,5" with
                          // factor 0.01 and offset 100 gives 100.125. "NaN" in any case is
                          // skipped, like excluded values.
                          if (!listValueToExcluded.contains(stringValue)
                            && stringValue.toUpperCase() != "NAN") {
                            Some(GenericData(
                              date,
                              date,
                              result = Some(stringValue.toDouble * stationParameters.factor.getOrElse(1.0) +
                                stationParameters.offset.getOrElse(0.0)),
                              codeMesure = d.id,
                              status = filters.status.orElse(stationParameters.status.flatMap(column =>
                                Try {
                                  // A status set in the filters overrides the column. An
                                  // unparsable cell gives None instead of failing the record;
                                  // qualification and initialPoint follow the same rule.
                                  csvLine(column).replace(",", ".").trim.toInt
                                }.toOption)),
                              qualification = filters.qualification.orElse(stationParameters.qualification.flatMap(column =>
                                Try {
                                  csvLine(column).replace(",", ".").trim.toInt
                                }.toOption)),
                              producer = filters.producer,
                              producerDepartment = filters.validator,
                              validator = filters.manager,
                              validatorDepartment = filters.nature,
                              obtainingMode = filters.obtainingMode,
                              initialPoint = stationParameters.initialPoint.flatMap(column =>
                                Try {
                                  csvLine(column).replace(",", ".").trim.toInt
                                }.toOption),
                              simulationDate = simulationDate,
                              codePoint = codepoint
                            ))
                          } else None
                        } catch {
                          // A bad value drops only that cell, and other columns of the line still
                          // produce records. Only the first failure in the file is logged.
                          case e: Exception => {
                            if (!parsingErrorFound) { // To display error just for one line
                              e.printStackTrace()
                              LogUtil.printError(e)
                              JobLogUtil.log(jobExecutionId, JobState.WARNING, "Error parsing value data in file " + f.getName +
                                ", error : " + e.getMessage, stationCode, f.getName)
                              JobLogUtil.log(jobExecutionId, JobState.WARNING, "Failing line (" + lineIndex + ") " + line,
                                stationCode, f.getName)
                              parsingErrorFound = true
                            }
                            None
                          }
                        }
                      }
                      else {
                        // One warning per column index per file, naming the first line where it
                        // was missing.
                        if (!parsingColumnErrorFound.contains(d.column)) { // To display error just for one line
                          parsingColumnErrorFound = parsingColumnErrorFound :+ d.column
                          JobLogUtil.log(jobExecutionId, JobState.WARNING, "Column n°" + d.column + " not found in file " +
                            f.getName + " on line " + lineIndex,
                            stationCode, f.getName)
                        }
                        None
                      }
                    })
                  else if (stationParameters.sandreCode.isDefined && stationParameters.value.isDefined) {
                    try {
                      // In this layout any failure, including a non-integer sandre code cell,
                      // drops the whole line. getUnitCode may also create a unit while the record
                      // is built.
                      val stringValue = csvLine(stationParameters.value.get).replace(",", ".").trim

                      if (!listValueToExcluded.contains(stringValue)
                        && stringValue.toUpperCase() != "NAN") {
                        Seq(GenericData(
                          date,
                          date,
                          Some(stringValue.toDouble * stationParameters.factor.getOrElse(1.0) +
                            stationParameters.offset.getOrElse(0.0)),
                          csvLine(stationParameters.sandreCode.get).trim.toInt,
                          filters.status.orElse(stationParameters.status.flatMap(column =>
                            Try {
                              csvLine(column).replace(",", ".").trim.toInt
                            }.toOption)),
                          filters.qualification.orElse(stationParameters.qualification.flatMap(column =>
                            Try {
                              csvLine(column).replace(",", ".").trim.toInt
                            }.toOption)),
                          producer = filters.producer,
                          producerDepartment = filters.validator,
                          validator = filters.manager,
                          validatorDepartment = filters.nature,
                          obtainingMode = filters.obtainingMode,
                          initialPoint = stationParameters.initialPoint.flatMap(column =>
                            Try {
                              csvLine(column).replace(",", ".").trim.toInt
                            }.toOption),
                          unit = stationParameters.unit.flatMap(u =>
                            getUnitCode(csvLine(u), jobExecutionId, lineIndex, stationCode, f.getName, line)),
                          codePoint = codepoint
                        ))
                      } else Seq()
                    } catch {
                      case e: Exception => {
                        // The stack trace is printed for every failure here, while the job log
                        // gets only the first one in the file.
                        e.printStackTrace()
                        LogUtil.printError(e)
                        if (!parsingErrorFound) { // To display error just for one line
                          JobLogUtil.log(jobExecutionId, JobState.WARNING, "Error parsing value data in file " + f.getName +
                            ", error : " + e.getMessage, stationCode, f.getName)
                          JobLogUtil.log(jobExecutionId, JobState.WARNING, "Failing line (" + lineIndex + ") " + line,
                            stationCode, f.getName)
                          parsingErrorFound = true
                        }
                        Seq()
                      }
                    }
                  }
                  else Seq()
                  // An empty res is still prepended; flatten removes it.
                  res +: acc
                } else acc
              } catch {
                // Catches failures in the condition, date and simulation-date steps, such as an
                // unset dateColumn, a short line or an unparsable date. The line is dropped.
                case e: Exception => {
                  // Local times that fall in a daylight-saving gap are dropped without any log.
                  if(e.getMessage.contains("Illegal instant due to time zone offset transition"))
                    acc
                  else {
                    if (!parsingErrorFound) { // To display error just for one line
                      e.printStackTrace()
                      LogUtil.printError(e)
                      JobLogUtil.log(jobExecutionId, JobState.WARNING, "Error reading date in file " + f.getName +
                        ", error : " + e.getMessage, stationCode, f.getName)
                      JobLogUtil.log(jobExecutionId, JobState.WARNING, "Failing line (" + lineIndex + ") " + line,
                        stationCode, f.getName)
                      parsingErrorFound = true
                    }
                    acc
                  }
                }
              }
            } else acc
          }}.flatten
          } finally {
            bufferedSource.close()
          }

          // The records are returned only for a manual import that asks for them. Otherwise they
          // are saved, the file is marked processed and nothing is returned.
          if(jobParameters.isManualImport.contains(true) && jobParameters.returnsData.contains(true)) {
            JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "end integration of file imported ", stationCode, f.getName)
            data
          } else {
            JobLogUtil.log(jobExecutionId, JobState.INFO, data.length + " records read, begin integration into DB.",
              stationCode, f.getName)
            // Returns the count reported by the DAO; 0 also covers an unknown data category.
            val result = enregDonnees(jobParameters, filters, data, stationCode, stationId)
            if (result > 0)
              JobLogUtil.log(jobExecutionId, JobState.SUCCESS,
                result + " elements saved, End integration of file. (station id " + stationId + ")", stationCode, f.getName)
            else
              JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "Nothing new to import.",
                stationCode, f.getName)
            filesToSetProcessed += f.getAbsolutePath
            Seq()
          }
        }

        // Success yields the records, which are empty on the save path.
        t match {
          case Success(res: Seq[GenericData]) => res
          case Failure(err) => {
            err match{
              // Rethrown so that an aborted job leaves the whole flatMap, and no further files are
              // read.
              case e:InterruptedException => throw e
              case _ => ;
            }
            // Any other failure is logged and the file yields no records and is not marked
            // processed.
            err.printStackTrace()
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during file reading : " + f.getName +
              ", error : " + err.getMessage, stationCode, f.getName)
            LogUtil.error("Error during file reading : " + f.getName + ", error : " + err.getMessage)
            LogUtil.printError(err)
            Seq()
          }
          case _ => Seq()
        }
      }).getOrElse(Seq())
    })

    (results, filesToSetProcessed)
  }

  /**
   * Returns None for an empty value. Otherwise it looks the value up, passed as both lookup
   * arguments, and creates a unit when nothing is found. It runs for every line with a unit
   * column, so each line goes through the lookup again.
   */
  def getUnitCode(unitValue: String, jobExecutionId: Long, lineIndex: Int, stationCode: String,
                  fileName: String, line: String): Option[String] = {
    if(unitValue!=""){
      val unitInDB = unitDao.getCodeUnite(unitValue, unitValue)
      if(unitInDB.isDefined){
        Some(unitInDB.get)
      } else {
        // The unit is built from the raw value and the value wrapped in angle brackets, and it is
        // tagged with the job execution id.
        val (codeUnit, res) = unitDao.create(UnitInput(
          unitValue, Some("<" + unitValue + ">"),
          groupeId = None, companyId = None,
          microFicheCodeFichierTechnique = None,
          microFicheRefUrl = None,
          refMicroFiche = None,
          institutionId = None,
          ugbCode = None,
          networkManagerId = None,
          servicePrincipalCode = None,
          jobExecutionId = Some(jobExecutionId)
        ))
        // A positive count means the unit was created. Success is logged as WARNING so that new
        // units are visible in the job log.
        if(res > 0) {
          JobLogUtil.log(jobExecutionId, JobState.WARNING, "Unit created with success : " + codeUnit + " on line (" + lineIndex + ") " + line,
            stationCode, fileName)
          Some(codeUnit)
        } else {
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during unit creation : " + codeUnit + " on line (" + lineIndex + ") " + line,
            stationCode, fileName)
          None
        }
      }
    } else {
      None
    }
  }

  // return the line split into multiple piece in function of differnt separator
  def separateLine(line: String, filters: CSVFilter): Array[String] = {
    // Each enabled separator splits the pieces left by the previous one, in a fixed order. The
    // positive limit keeps empty trailing fields. For example, with comma and semicolon on,
    // "a;b,,c" gives "a", "b", "", "c". With none enabled, the line stays one cell. Quotes are not
    // treated specially.
    val split1 = if(filters.commaSeparator.getOrElse(false)) line.split(",", 10000) else Array(line)
    val split2 = if(filters.semicolonSeparator.getOrElse(false)) split1.flatMap(_.split(";", 10000)) else split1
    val split3 = if(filters.tabulationSeparator.getOrElse(false)) split2.flatMap(_.split("\t", 10000)) else split2
    val split4 = if(filters.spaceSeparator.getOrElse(false)) split3.flatMap(_.split(" ", 10000)) else split3
    // The custom separator is used as a regular expression, and only "|" is escaped. For example
    // "|" becomes "\\|".
    val split5 = if(filters.customSeparator.isDefined) split4.flatMap(_.split(filters.customSeparator.get.replace("|", "\\|"), 10000)) else split4
    // Trimming here means later steps see cells without surrounding whitespace.
    split5.map(x => x.trim())
  }

  /**
   * Returns the number of saved elements. user.get throws when no user is set, which the caller's
   * Try turns into a failed file.
   */
  def enregDonnees(jobParameters: JobParameters, filters: CSVFilter, data: Seq[GenericData],
                   stationCode: String, stationId: Int): Int = {
    val jobExecutionId = jobParameters.jobExecutionId
    val user = jobParameters.user.get

    // campaignId is converted to Int here, so a non-numeric value throws before anything is
    // imported.
    val options = Some(ImportOptions(measureCote = filters.measureCote, importMode = filters.importMode,
      campaignId = if(filters.campaignId.isDefined) Some(filters.campaignId.get.toInt) else None))

    // Predict mode needs both predSource and dataCategory, and each record is converted with
    // toPred before import.
    if(filters.predictMode.contains(true)){
      val source = filters.predSource.getOrElse(throw new Exception("Predict mode is active but source is not defined"))
      PredImportDao.importMeasures(stationId, source, filters.dataCategory.get, filters.importMode.getOrElse(""),
        data.map(_.toPred(stationId, source, jobExecutionId)))
    } else filters.dataCategory match {
      case Some("pluviometry") => quavoTroDao.importPluviometryGeneric(stationId.toString, stationCode, user,
        jobExecutionId, data, options)
      case Some("piezometry") => quavoTroDao.importPiezometryGeneric(stationId.toString, stationCode, user,
        jobExecutionId, data, options)
      case Some("ixtedor") => quavoTroDao.importIxtedorGeneric(stationId.toString, stationCode, user,
        jobExecutionId, data, options)
      // Installation imports take the numeric station id and no station code.
      case Some("installation") => quavoTroDao.importInstallationGeneric(stationId, user, jobExecutionId, data, options)
      case _ =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't determinate data category", stationCode)
        0
    }
  }

}
