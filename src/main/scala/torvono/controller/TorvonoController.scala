/*
 * Reads spreadsheets from an upload directory and imports their measures into the database through
 * QuavoTroDao, driven by job messages. execute routes each message by key to integration or to
 * integrationVolume. integration reads a grid of day rows by month columns, split into two
 * half-year blocks. integrationVolume reads one dated value per row until a "Sommes" marker. Both
 * parse JobParameters from the JSON, get parameters and filters through JobUtil, list .xls files
 * with JobParametersUtil, open each with jxl and read only sheets whose name matches the
 * configured one. The collected GenericData go to a pluviometry, piezometry or ixtedor import
 * chosen by the filter's dataCategory, and progress and failures are written to the job log under
 * the execution id.
 */
package torvono.controller

import java.io.{File, FileInputStream}
import javax.inject.{Inject, Singleton}

import api.Model
import cydenix.model.CSVDataColumn
import fr.aquasys.daeau.job.itf.JobFileDao
import fr.aquasys.daeau.job.model.{GenericData, JobParameters, JobState}
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import quavoTro.itf.QuavoTroDao
import quavoTro.model.ImportOptions
import jxl.{CellType, Workbook}
import org.joda.time.format.DateTimeFormat
import org.joda.time.{DateTime, IllegalFieldValueException}
import play.api.libs.json.{JsError, JsValue}
import play.api.libs.ws.WSClient

import scala.util.{Failure, Success, Try}
import util.{DateUtil, JobParametersUtil}
import torvono.model.{TorvonoFilter, TorvonoParameters, TorvonoVolumeParameters}

import scala.reflect.io.Path.jfile2path

/**
 * One shared instance handles every message; the injected implicits give each method the HTTP
 * client, the logger, the import DAO and the job-log writer, and the class keeps no mutable fields
 * between messages.
 */
@Singleton
class TorvonoController@Inject() (implicit ws: WSClient, LogUtil: LogUtil,
                                 quavoTroDao: QuavoTroDao, JobFileDao : JobFileDao, JobLogUtil: JobLogUtil)
    extends Model {

  /**
   * The topic constant returned here is this model's routing key; execute then tells apart the two
   * concrete keys.
   */
  override def getRoutingKey(): String = INTEGRATION_TORVONO_TOPIC

  /**
   * Only the exception message is written, at ERROR level, into the job log of the given
   * execution, with an empty string as the last argument.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  /**
   * Dispatch uses exact string equality: the volume key goes to integrationVolume, the plain key
   * to integration, and any other key is only logged at info level with nothing imported.
   */
  override def execute(routingKey: String, message: JsValue): Unit = {
    if (routingKey == INTEGRATION_TORVONO_VOLUME) {
      integrationVolume(message)
    }
    else if (routingKey == INTEGRATION_TORVONO) {
      integration(message)
    } else {
      LogUtil.info("Bad routing key => " + routingKey)
    }

  }

  /**
   * A message that is not valid JobParameters is logged with its JSON errors and dropped.
   * Otherwise each TorvonoParameters entry is handled in turn: its directory is built, matching
   * .xls files are listed, every sheet whose name equals the configured sheet (ignoring case) is
   * read into GenericData, and that sheet's data is passed to enregDonnees.
   */
  def integration(message: JsValue) {
    message.validate[JobParameters].fold(
      error => {
        LogUtil.error(s"Fail to parse json :\n" + JsError.toJson(error).toString())
      },
      jobParameters => {
        val jobExecutionId = jobParameters.jobExecutionId
        // An unset UPLOAD_DIRECTORY gives an empty base; the path pieces are joined by plain
        // concatenation, so any separators must already be in the configured values.
        val baseDir = sys.env.getOrElse("UPLOAD_DIRECTORY", "")
        // Variable which correspond to the path of the directory for a defined module
        val parameters : Seq[TorvonoParameters] = JobUtil.getParameters[TorvonoParameters](jobParameters, jobExecutionId, JobLogUtil)
        parameters.foreach(stationParameters => {
          val subDir = stationParameters.directory.getOrElse("")
          val directory = baseDir + subDir + jobParameters.path.getOrElse("")

          // sheet must be set on every entry: its value is taken with get here, before any file is
          // opened, and it labels every sheet-level log line.
          JobLogUtil.log(jobExecutionId, JobState.INFO, "Offset = " + stationParameters.offset.getOrElse(0.0), stationParameters.sheet.get, "")
          JobLogUtil.log(jobExecutionId, JobState.INFO, "Coeff =  " + stationParameters.factor.getOrElse(1.0) , stationParameters.sheet.get, "")

          // Filters come from the job parameters alone, so every station entry sees the same
          // filter values; a new TorvonoFilter supplies the defaults.
          val filters =JobUtil.getFilters[TorvonoFilter](jobParameters, jobExecutionId, JobLogUtil, new TorvonoFilter())

          //Get the files present in the directory which correspond to the json regexp filter
          //and who aren't in the logs
          val filesToProcess = JobParametersUtil.getFilesToProcess(directory, jobParameters, stationParameters.filter, filters.dontProcessFilesInLogs, "*.xls")

          val dtf = DateTimeFormat.forPattern("dd/MM/yyyy")
        //For each file, we create a reader excel and we get the cells with data
          LogUtil.debug("nombre de fichiers à traiter après le filtre des logs : " + filesToProcess.length)
          filesToProcess.foreach((f: File) => {
            val t = Try {
              LogUtil.debug("traitement du fichier " + f.getName)
              JobLogUtil.log(jobExecutionId, JobState.INFO, "Reading file  : " + f.getName, "", f.getName)
              val inputStream = new FileInputStream(f)
              // The stream is closed as soon as jxl has loaded the workbook; the workbook itself
              // is closed in the finally below once all sheets are read.
              val oldwoorkbook = try Workbook.getWorkbook(inputStream) finally inputStream.close()
              try {
              for (idx <- 0 until oldwoorkbook.getNumberOfSheets) {
                val sheet = oldwoorkbook.getSheet(idx)
                // Measures are collected per sheet, so each matching sheet leads to its own import
                // call.
                var data = Seq[GenericData]()
                stationParameters match {
                  case param if sheet.getName.equalsIgnoreCase(param.sheet.get) => {
                    // Reset for each matching sheet, so the conversion error below is logged at
                    // most once per sheet.
                    var errorFound = false
                    // colDte is one-based; the default 2 gives zero-based index 1, the base from
                    // which month columns are counted.
                    val colJour: Int = filters.colDte.getOrElse(2) - 1
                    // The year is read from zero-based row 65, cell index 6; when that cell is
                    // empty no day rows are scanned and the import below still runs with an empty
                    // list.
                    val ligneDate = sheet.getRow(65)
                    val annee = ligneDate(6).getContents()
                    if(annee.size > 0)
                      // Semester 1 covers months 1 to 6 and semester 2 months 7 to 12, each in its
                      // own block of 31 day rows.
                      for(semestre <- (0+1) until (2+1)){
                        val entete = semestre match{
                          // entete is the zero-based first day row of the block: 76 for semester 1
                          // and 76 + 44 = 120 for semester 2 by default; a configured nbHeaders
                          // shifts both blocks, but only when hasHeader is true or absent.
                          case 1 => if(filters.hasHeader.getOrElse(true)) filters.nbHeaders.getOrElse(76) else 76
                          case 2 => if(filters.hasHeader.getOrElse(true)) filters.nbHeaders.getOrElse(76) + 44 else 120
                          case _ => 0
                        }
                        (entete until entete + 31).map(j =>{
                          val joursencours = (j - entete + 1)
                          // This Try spans all six months of one day row, so an exception in one
                          // month skips only the later months of that row.
                          val t = Try{
                            for (moisencours <- (6* (semestre-1) +1) until (6* semestre +1)) {
                              val row = sheet.getRow(j)
                              var mois = ("0" + moisencours).takeRight(2)
                              // For example, day 5 of March 2020 gives "5/03/2020"; the day number
                              // stays unpadded.
                              val dateStr = s"$joursencours/$mois/$annee"
                              val t = Try{dtf.parseDateTime(dateStr)}
                              val dte = t match{
                                // Impossible dates such as 31/02 fail with this message and are
                                // skipped without a log entry; any other parse failure is logged
                                // as an error.
                                case Failure(illegalE:IllegalFieldValueException) if illegalE.getMessage.contains("dayOfMonth must be in the range") => None
                                case Failure(e) => {
                                  LogUtil.printError(e)
                                  JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while parsing date " + dateStr + ", message : " + e.getMessage, param.sheet.get, f.getName())
                                  None
                                }
                                case Success(dte) => dte
                              }

                              val nbParameters = stationParameters.nbParam
                              // Values are taken only when the parse succeeded; this matches on t
                              // again, so the result of the match above only serves for logging.
                              val res1 : Seq[GenericData] = t match {
                                case Success(date) =>
                                  val res: Seq[GenericData] = stationParameters.data.flatMap((d: CSVDataColumn) => {
                                    var columToGet: Int = 0
                                    if (semestre == 1) {
                                      // Each month owns nbParameters adjacent columns after the
                                      // day column, and d.column is the one-based offset inside
                                      // that group. With colJour 1, nbParameters 2, March and
                                      // d.column 1, columToGet is 1 + 1 + 2*2 + 1 = 7, read at
                                      // index 6; September in semester 2 gives the same column
                                      // because months there count from 7.
                                      columToGet = colJour + 1 + (moisencours- 1)*nbParameters + d.column
                                    } else if (semestre == 2){
                                      columToGet = colJour + 1 + (moisencours - 7)*nbParameters + d.column
                                    }
                                    val cellType: CellType = row(columToGet - 1).getType
                                    cellType match {
                                      // Empty cells yield no measure.
                                      case CellType.EMPTY if (semestre == 1 || semestre == 2)=> None
                                      case _ => {
                                        // Decimal commas become points, U+FFFD replacement
                                        // characters are removed and the text is trimmed before
                                        // the checks below.
                                        val stringValue = new String(row(columToGet - 1).getContents).replace(",", ".").replace("\uFFFD","").trim
                                        stringValue match {
                                          // Cells containing ERROR are logged as a warning with
                                          // one-based line and column, then skipped.
                                          case s if s.contains("ERROR") => {
                                            JobLogUtil.log(jobExecutionId, JobState.WARNING, "Corrupted value in file, line " + (j + 1) + ", col " + columToGet + ", value found : " + stringValue, param.sheet.get, f.getName())
                                            None
                                          }
                                          // Asterisks, blank text and #VALUE! are skipped without
                                          // logging.
                                          case s if s.contains("*") || s == "" || s == "#VALUE!" => {
                                            None
                                          }
                                          case _ => {
                                            val valueFormated = stringValue.replaceAll(" ", "").replaceAll(",", ".")
                                            val goodvalue: String = {
                                              val tab = valueFormated.getBytes()
                                              val newtab = tab.map(car => {
                                                car match {
                                                  case c if c > 0 => Some(c)
                                                  case _ => None
                                                }
                                              })
                                              new String(newtab.flatten)
                                            }
                                            val t3 = Try {
                                              // The stored value is raw * factor + offset, with
                                              // defaults 1.0 and 0.0; for example "12.5" with
                                              // factor 2 and offset 1 gives 26.0. Begin and end
                                              // dates are both the cell's day, and d.id is passed
                                              // through with the measure.
                                              Some(GenericData(date, date, Some(goodvalue.toDouble * stationParameters.factor.getOrElse(1.0) + stationParameters.offset.getOrElse(0.0)), d.id))
                                            }
                                            val res = t3 match {
                                              case Failure(e) => {
                                                if (!errorFound) { // only the first unreadable value of the sheet is logged
                                                  LogUtil.printError(e)
                                                  JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't read data,for date : " + date + ", line " + (j + 1) + ", col " + columToGet + ", value found : " + stringValue, param.sheet.get, f.getName())
                                                  errorFound = true
                                                }
                                                None
                                              }
                                              case Success(res) => {
                                                res
                                              }
                                            }
                                            res
                                          }
                                        }
                                      }
                                    }
                                  })
                                  res

                                case _ => Nil
                              }

                              // Measures are appended month by month within each day row, in
                              // reading order.
                              data ++= res1
                            }
                          }
                          // A failure whose message contains this text is dropped without logging;
                          // any other is logged as unexpected, and processing moves on to the next
                          // day row.
                          t match{
                            case Failure(e) if e.getMessage.contains("dayOfMonth  must be in the range") => None
                            case Failure(e) => {
                              LogUtil.printError(e)
                              JobLogUtil.log(jobExecutionId, JobState.ERROR, "Unexpected error " + e.getMessage, param.sheet.get, f.getName())
                              None
                            }
                            case Success(res) => res
                          }
                        })

                      }
                    else {
                      JobLogUtil.log(jobExecutionId, JobState.ERROR, "Year is not define", param.sheet.get, f.getName())
                      None
                    }
                    // Runs for every matching sheet, even one with no year or no readable values.
                    JobLogUtil.log(jobExecutionId, JobState.INFO, data.length + "  measures found. Begin integration to database...", param.sheet.get, f.getName())
                    val result = enregDonnees(stationParameters,jobParameters,filters,data)
                    result match {
                      // The value returned by enregDonnees decides the state: above zero is
                      // SUCCESS, zero or less is NOTHING_TO_DO.
                      case r if r > 0 => JobLogUtil.log(jobExecutionId, JobState.SUCCESS, r + " measures imported with success.", param.sheet.get, f.getName())
                      case _ => JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No new data to import.", param.sheet.get, f.getName())
                    }
                  }
                  // Sheets with other names are ignored.
                  case _ =>
                }
              }
              } finally oldwoorkbook.close()
            }
            // Any exception escaping a file, from opening it to the import call, is logged once as
            // a possibly corrupted file, and the next file is still processed.
            t match {
              case Failure(error) =>
                LogUtil.printError(error)
                JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't read file data, possible corrupted file : " + f.getName, "", f.getName)
              case _ =>
            }
          })
        })
      })
  }

  /**
   * Sends one sheet's measures to the DAO import chosen by filters.dataCategory and returns the
   * DAO's count unchanged. The call carries the station id as text, the station code, the job user
   * and an ImportOptions built from importMode and measureCote. user must be defined. An absent or
   * unknown category is logged as an error and returns 0, so the caller reports nothing to do.
   */
  def enregDonnees(stationParameters: TorvonoParameters, jobParameters: JobParameters, filters: TorvonoFilter, data : Seq[GenericData]): Int = {
    val stationCode = stationParameters.stationCode
    val jobExecutionId = jobParameters.jobExecutionId
    val user = jobParameters.user.get
    val options = Some(ImportOptions(importMode = filters.importMode, measureCote = filters.measureCote))
    filters.dataCategory match {
      case Some("pluviometry") => quavoTroDao.importPluviometryGeneric(stationParameters.stationId.toString, stationCode, user, jobExecutionId, data, options)
      case Some("piezometry") => quavoTroDao.importPiezometryGeneric(stationParameters.stationId.toString, stationCode, user, jobExecutionId, data, options)
      case Some("ixtedor") => quavoTroDao.importIxtedorGeneric(stationParameters.stationId.toString, stationCode, user, jobExecutionId, data, options)
      case _ => JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't determinate data category", stationCode)
        0
    }
  }

  /**
   * Files are listed for each TorvonoVolumeParameters entry. The sheet whose trimmed name matches
   * the configured one is read from firstLine down to the row whose date cell contains "Sommes",
   * and its values go through the same category switch as enregDonnees. A single END_DATA entry
   * closes the job after all entries.
   */
  def integrationVolume(message: JsValue) {
    message.validate[JobParameters].fold(
      error => {
        LogUtil.error(s"Fail to parse json :\n" + JsError.toJson(error).toString())
      },
      jobParameters => {
        val jobExecutionId = jobParameters.jobExecutionId
        val baseDir = sys.env.getOrElse("UPLOAD_DIRECTORY", "")
        // Variable which correspond to the path of the directory for a defined module

        val parameters : Seq[TorvonoVolumeParameters] = JobUtil.getParameters[TorvonoVolumeParameters](jobParameters, jobExecutionId, JobLogUtil)
        val t = parameters.foreach(stationParameters => {

          val filters =JobUtil.getFilters[TorvonoFilter](jobParameters, jobExecutionId, JobLogUtil, new TorvonoFilter())
          // Unlike integration, the subdirectory comes from filters.path, which is the same for
          // every entry.
          val subDir = filters.path.getOrElse("")
          val directory = baseDir + subDir + jobParameters.path.getOrElse("")
          //Get the files present in the directory which correspond to the json regexp filter
          //and who aren't in the logs
          val filesToProcess = JobParametersUtil.getFilesToProcess(directory, jobParameters, stationParameters.filter, filters.dontProcessFilesInLogs, "*.xls")

        //For each file, we create a reader excel and we get the cells with data
          LogUtil.debug("nombre de fichiers à traiter après le filtre des logs : " + filesToProcess.length)
          filesToProcess.foreach((f: File) => {
            val t = Try {
              LogUtil.debug("traitement du fichier " + f.getName)
              JobLogUtil.log(jobExecutionId, JobState.INFO, "Reading file  : " + f.getName, stationParameters.stationCode, f.getName)
              val inputStream = new FileInputStream(f)
              val oldwoorkbook = try Workbook.getWorkbook(inputStream) finally inputStream.close()
              try {
              for (idx <- 0 until oldwoorkbook.getNumberOfSheets) {
                val sheet = oldwoorkbook.getSheet(idx)
                var data = Seq[GenericData]()
                sheet.getName.trim match {
                  case sheetName if sheetName.equalsIgnoreCase(stationParameters.sheet) => {
                    val stationCode = stationParameters.stationCode
                    val stationId = stationParameters.stationId
                    // yearLine and yearColumn are one-based, defaulting to row 4 and column 5. The
                    // cell text is split on spaces and its third token taken as the year, so "a b
                    // 2022" gives 2022, and an empty cell falls back to "2021". Fewer than three
                    // tokens throws, and the whole file is reported as corrupted.
                    val ligneYear = sheet.getRow(filters.yearLine.getOrElse(4)-1)
                    val dteFull = ligneYear(filters.yearColumn.getOrElse(5)-1).getContents()
                    val annee = if(dteFull.nonEmpty) dteFull.split(" ")(2) else "2021"
                    // firstLine is one-based and i zero-based. The loop's only exit is the
                    // "Sommes" marker, so the sheet must contain it in the date column below
                    // firstLine.
                    var i = stationParameters.firstLine - 1
                    var contenu = new String(sheet.getRow(i)(stationParameters.dateColumn - 1).getContents())
                    while (contenu.indexOf("Sommes") < 0) {
                      val row = sheet.getRow(i)
                      val stringValue = new String(row(stationParameters.columnId - 1).getContents())
                      // A non-date cell holds a spreadsheet serial number counted from 1899-12-30,
                      // so 44197 becomes 2021-01-01. It is rewritten as "dd dd MM" so that tokens
                      // 1 and 2 give day and month, as in the date-cell branch; the serial's year
                      // is discarded in favour of annee.
                      val dat = if (row(stationParameters.dateColumn - 1).getType != CellType.DATE) {
                        val nb = row(stationParameters.dateColumn - 1).getContents().replace(",",".")
                        val nomb = nb.toDouble.toInt
                        val dateCell2 = new DateTime(1899, 12, 30, 0, 0).plusDays(nomb)
                        val jour = ("0" + dateCell2.getDayOfMonth).takeRight(2)
                        val mois = ("0" + dateCell2.getMonthOfYear).takeRight(2)
                        Some(jour + " " + jour + " " + mois)
                      } else {
                        // For a date cell, the displayed text is split the same way: its second
                        // token is the day and its third the month, either numeric or a French
                        // month name.
                        val valeur = new String(row(stationParameters.dateColumn - 1).getContents())
                        if (valeur.nonEmpty){
                          val valeur2 = valeur.split(" ")
                          if (valeur2.nonEmpty) {
                            Some(valeur)
                          } else None
                        } else None
                      }

                      // An empty date cell falls back to day 01 of month 11.
                      val day = if (dat.isDefined) dat.get.split(" ")(1) else "01"
                      val month = if (dat.isDefined) dat.get.split(" ")(2) else "11"

                      // Names outside this table, including the numeric months from the serial
                      // branch, pass through unchanged.
                      val mois = month match {
                        case "janvier" => "01"
                        case "février" => "02"
                        case "mars"    => "03"
                        case "avril"   => "04"
                        case "mai"     => "05"
                        case "juin"    => "06"
                        case "juillet" => "07"
                        case "aout"    => "08"
                        case "septembre" => "09"
                        case "octobre" => "10"
                        case "novembre" => "11"
                        case "décembre" => "12"
                        case _ => month
                      }

                      val dte = DateUtil.dateFormater.parseDateTime(s"$annee-$mois-$day")

                      val res = {

                        // Same cleanup as in integration, but with no checks for error markers.
                        // Text that still does not parse as a number throws, and the whole file is
                        // abandoned. No factor or offset is applied, and every measure gets the id
                        // -2.
                        val valueFormated = stringValue.replaceAll(" ","").replaceAll(",",".")
                        val goodvalue = {
                          val tab = valueFormated.getBytes()
                          val newtab = tab.map( car => {
                            car match {
                              case x if x > 0 => Some(x)
                              case _ => None
                            }
                          } )
                          new String(newtab.flatten)
                        }
                        Some(GenericData(dte, dte, Some(goodvalue.toDouble), -2))
                      }
                      // The next row's date cell is read before appending, so the marker row
                      // itself never becomes a measure.
                      i += 1
                      contenu = new String(sheet.getRow(i)(stationParameters.dateColumn - 1).getContents())
                      data ++= res
                    }

                    JobLogUtil.log(jobExecutionId, JobState.INFO, data.length + "  measures found. Begin integration to database...", stationCode, stationParameters.sheet)

                    //Insert into database
                    val result = {
                      // Same category switch as enregDonnees, inlined with the volume entry's
                      // station id and code.
                      val jobExecId = jobParameters.jobExecutionId
                      val user = jobParameters.user.get
                      val options = Some(ImportOptions(importMode = filters.importMode, measureCote = filters.measureCote))
                      filters.dataCategory match {
                        case Some("pluviometry") => quavoTroDao.importPluviometryGeneric(stationId.toString, stationCode, user, jobExecId, data, options)
                        case Some("piezometry") => quavoTroDao.importPiezometryGeneric(stationId.toString, stationCode, user, jobExecId, data, options)
                        case Some("ixtedor") => quavoTroDao.importIxtedorGeneric(stationId.toString, stationCode, user, jobExecId, data, options)
                        case _ => JobLogUtil.log(jobExecId, JobState.ERROR, "Can't determinate data category", stationCode)
                          0
                      }
                    }
                    //log result
                    result match {
                      case r if r > 0 => JobLogUtil.log(jobExecutionId, JobState.SUCCESS, r + " measures imported with success.", stationCode, stationParameters.sheet)
                      case _ => JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No new data to import.", stationCode, stationParameters.sheet)
                    }
                  }
                  case _ =>
                }
              }
              } finally oldwoorkbook.close()
            }
            // Unlike integration, the corrupted-file entry is labelled with the station code and
            // sheet.
            t match {
              case Failure(error) =>
                LogUtil.printError(error)
                JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't read file data, possible corrupted file : " + f.getName, stationParameters.stationCode, stationParameters.sheet)
              case _ =>
            }
          })
        })
        // Written once per valid message after all entries, even when no sheet matched; a message
        // that failed to parse gets no END_DATA entry.
        JobLogUtil.log(jobExecutionId, JobState.END_DATA, "   ", "")

      })
  }
}
