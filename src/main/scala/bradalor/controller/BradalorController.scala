/*
 * Routes messages on the qsout topic: quality files go to the quality controller, and piezometry
 * files are handled here. For piezometry, the job parameters are read from JSON and the upload
 * directory is unzipped. Each parameter set then picks files in a subdirectory by a name pattern
 * with at most one meaningful star. Each file is parsed as XML without external entities and can
 * be checked against an XSD. For each Quantite node, the station is resolved or created and its
 * chronicles go to the piezometry import; each file runs in its own Try, so one failing file does
 * not stop the next.
 */
package bradalor.controller

import java.io.File

import Quality.ades.controller.AdesQualityDataImport
import Quality.ades.dao.OperationDao
import Quality.bradalor.BradalorQualityController
import ades.controller.piezometry.AdesPiezometryDataImport
import ades.dao.rpc.StationDao
import api.Model
import javax.inject.{Inject, Singleton}
import javax.xml.parsers.SAXParserFactory
import constant.{IntegrationType, JobState}
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.daeau.piezometry.itf.PiezometerDaeau
import fr.aquasys.daeau.quality.itf.QualitometerDao
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import quavoTro.itf.QuavoTroDao
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import play.api.libs.json.{JsError, JsValue}
import play.api.libs.ws.WSClient
import bradalor.model.BradalorParameters
import util.{JobParametersUtil, ZipUtil, xsd}

import scala.collection.mutable.ListBuffer
import scala.util.{Failure, Try}
import scala.xml.XML

/**
 * This class handles both piezometry and quality Bradalor messages. Quality files are handed to
 * BradalorQualityController, and piezometry files are read here.
 */
@Singleton
class BradalorController @Inject()(implicit ws: WSClient,
                                  adesQualitometerIntegration: AdesQualityDataImport, qualitometerDao: QualitometerDao,
                                  adesPiezometerIntegration: AdesPiezometryDataImport, stationDao: StationDao,
                                  piezometerDaeau: PiezometerDaeau, operationDao: OperationDao, LogUtil: LogUtil,
                                  JobLogUtil: JobLogUtil, bradalorQualityController: BradalorQualityController,
                                  quavoTroDao: QuavoTroDao) extends Model {
  /**
   * Dispatches on the routing key; an unknown key is only logged, and nothing is thrown back to
   * the caller.
   */
  override def execute(routingKey: String, message: JsValue): Unit = routingKey match {
    case IntegrationEngineRouting.INTEGRATION_FICHIER_QSOUT_PIEZO => executeImportFichierPiezo(message)
    case IntegrationEngineRouting.INTEGRATION_FICHIER_QSOUT_QUALITY => bradalorQualityController.executeImportFichierQuality(message)
    case _ => LogUtil.error("Bad routing key => " + routingKey.toString)
  }

  override def getRoutingKey(): String = IntegrationEngineRouting.INTEGRATION_FICHIER_QSOUT_TOPIC

  /**
   * Records the exception message as an ERROR entry on the job execution, with an empty station
   * field.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  private val dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss")
  /**
   * Date-only pattern, as in "2024-01-31", used for the reference start and end dates.
   */
  private val dateFormatterLigth = DateTimeFormat.forPattern("yyyy-MM-dd")

  def executeImportFichierPiezo(message: JsValue) : Unit = {
    message.validate[JobParameters].fold(
      error => LogUtil.error("Error validate Json to execute integration :\n" + JsError.toJson(error).toString()),
      jobParameters => {
        val jobExecutionId = jobParameters.jobExecutionId
        // The user is required; a message without one throws here, before any unzip or file work.
        val user = jobParameters.user.get
        implicit val stationBuffer : ListBuffer[(String, String)] = ListBuffer.empty
        // Unzip
        val baseDir = sys.env.getOrElse("UPLOAD_DIRECTORY", "")
        // The job path is appended to UPLOAD_DIRECTORY with no separator added, so any separator
        // must come from one of the two values.
        val directory: String = baseDir + jobParameters.path.getOrElse("")

        val piezoCodes = piezometerDaeau.getAllOldOrNewBssCodes ++ piezometerDaeau.getAllCodes()

        // If unzipping fails, no parameter set or file is processed.
        if (ZipUtil.unzipFiles(directory)(JobLogUtil, jobExecutionId)) {
          // Set only when the exact STATION_INTEGRATION type is listed; it makes existing stations
          // get deleted and recreated below.
          val stationIntegration = jobParameters.dataTypes.getOrElse(Seq()).find(_.equals(IntegrationType.STATION_INTEGRATION))
          val parameters = JobUtil.getParameters[BradalorParameters](jobParameters, jobExecutionId)
          // Uses the first data type whose text contains DATA and passes it to insertMeasures;
          // without one, stations are still resolved or created, but no measures are inserted.
          val dataIntegration = jobParameters.dataTypes.getOrElse(Seq()).find(_.contains(IntegrationType.DATA))

          JobParametersUtil.hasDataType(jobParameters, IntegrationType.DATA_REPLACE_INTEGRATION)

          // Each parameter set is a separate pass, with its own subdirectory, filter, validation
          // and rename flags.
          parameters foreach {
            params =>
              val subDir = params.directory.getOrElse("")
              val validation = params.validation.getOrElse(false)
              val rename = params.rename.getOrElse(false)
              val filter = params.filter.getOrElse("QESOUT*.xml")

              // listFiles gives null for a missing path or for a path that is not a directory;
              // this turns that case into no files.
              val testFiles = Option(new File(directory + subDir).listFiles()).getOrElse(Array.empty[File])

              LogUtil.debug("nombre de fichier bradalor à traiter avant le filtre : " + testFiles.length  + " dans le dossier " + directory + subDir)

              // The -1 limit keeps trailing empty pieces: "QESOUT*.xml" gives "QESOUT" and ".xml",
              // and "QESOUT*" gives "QESOUT" and "", which matches any name starting with QESOUT.
              // With several stars, only the first two pieces are used.
              val splitted: Seq[String] = filter.split("\\*", -1)
              val starts = if (splitted.nonEmpty) splitted.head else filter
              val ends = if (splitted.length > 1) splitted(1) else ""

              val filesToProcess = testFiles.filter(
                eachFile => {
                  // A single piece means the filter had no star, so the file name must equal it
                  // exactly.
                  if(splitted.length == 1)
                    eachFile.getName == filter
                  else
                    eachFile.getName.startsWith(starts) && eachFile.getName.endsWith(ends)
                }
              )

              LogUtil.debug("nombre de fichier bradalor à traiter après le filtre : " + filesToProcess.length + " dans le dossier " + directory + subDir)
              JobLogUtil.log(jobExecutionId, JobState.INFO, "nombre de fichier bradalor à traiter après le filtre : " + filesToProcess.length
                + " dans le dossier " + directory + subDir, "")

              if(filesToProcess.length > 0) {
                filesToProcess.foreach(f => {
                  // Wrapping each file separately means a parse, validation or database error ends
                  // only that file; nodes already integrated from it stay.
                  val t = Try[Unit] {
                    LogUtil.debug("traitement du fichier " + f)
                    // external entities and external DTDs are not resolved
                    val parserFactory = SAXParserFactory.newInstance()
                    // These three features keep the parser from fetching external general
                    // entities, parameter entities or DTDs while reading the file.
                    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                    parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                    val xmlResult = XML.withSAXParser(parserFactory.newSAXParser()).loadFile(f)

                    // With validation off, every file counts as passing with code 200. With it on,
                    // any other code rejects the file.
                    val (resultNb, resultString) = if(validation) xsd.validate(xmlResult, "bradalor.xsd", Some(jobParameters.jobExecutionId))
                      else (200, "")

                    // A rejected file is logged by name and is neither marked processed nor
                    // renamed.
                    if (resultNb != 200) {
                      LogUtil.error(resultString + f)
                      JobLogUtil.log(jobExecutionId, JobState.ERROR, resultString + f.getName, " ")
                    } else {
                      // An empty element gives None. Text that is not a yyyy-MM-dd date throws,
                      // and the whole file falls into the Failure branch.
                      val dteDebRef = if((xmlResult \\ "DateDebutReference").text.isEmpty) None
                      else
                        Some(dateFormatterLigth.parseDateTime((xmlResult \\ "DateDebutReference").text))

                      val dteFinRef = if((xmlResult \\ "DateFinReference").text.isEmpty) None
                      else
                        Some(dateFormatterLigth.parseDateTime((xmlResult \\ "DateFinReference").text))

                      val noeudatraiterBis = xmlResult \\ "Quantite"

                      // Each Quantite node is handled on its own, so stations in one file can
                      // differ per node.
                      noeudatraiterBis foreach {
                        channelNode => {
                          // A missing or non-numeric value gives None, and the insert then falls
                          // back to chronicle type 2.
                          val chronicleType = Try((channelNode \\ "ExpCoteChroniquePiezometre").text.toInt).toOption
                          val schemeID = (channelNode \\ "PointEau") \\ "CdNationalPointEau"
                          // With no CdNationalPointEau, head throws and the rest of the file is
                          // abandoned.
                          val station = schemeID.head.text
                          // Only the part before the first slash is used for lookup and logging,
                          // e.g. "01234X0056/P1" gives "01234X0056". The full code is still sent
                          // when creating the station.
                          val bss = station.split("/").head

                          val stationId = piezometerDaeau.find(bss).map(_.id) match {
                            // For a known station under STATION_INTEGRATION, the old station is
                            // deleted before it is recreated. If creation returns no piezometer
                            // id, the node's chronicles are skipped as "Station not found".
                            case Some(id) if stationIntegration.isDefined && stationIntegration.get == IntegrationType.STATION_INTEGRATION =>
                              stationDao.deletePiezometerStation(id.toInt)
                              stationDao.createAdesStation(station, "piezometry").piezometer match {
                                case Some(id) =>
                                  JobLogUtil.log(jobParameters.jobExecutionId, JobState.INFO, "Station updated", bss, f.getName)
                                  Some(id.toLong)
                                case _ => None
                              }
                            // A known station without station integration keeps its existing id.
                            case Some(id) => Some(id)
                            case _ =>
                              // An unknown code gets a new station created from the full point
                              // code.
                              stationDao.createAdesStation(station, "piezometry").piezometer match {
                                case Some(id) =>
                                  JobLogUtil.log(jobParameters.jobExecutionId, JobState.INFO, "Station created", bss, f.getName)
                                  Some(id.toLong)
                                case _ => None
                              }
                          }

                          stationId match {
                            case None => JobLogUtil.log(jobParameters.jobExecutionId, JobState.ERROR, "Station not found", bss, f.getName)
                            case Some(id) => dataIntegration match {
                              case Some(integration) =>

                                // Each ChroniquePiezometrique element under the node is inserted
                                // by its own insertMeasures call.
                                val samples = channelNode \\ "ChroniquePiezometrique"

                                // Insert piezometry
                                samples foreach (chronicles => {
                                  LogUtil.info("Integrate " + chronicles.length + " chronicles for station " + bss)
                                  JobLogUtil.log(jobExecutionId, JobState.INFO, "Integrating " + chronicles.length + " chronicles", bss)

                                  // The two trailing None arguments are passed as is; the count
                                  // returned is only logged.
                                  val result = adesPiezometerIntegration
                                    .insertMeasures(chronicles, bss, id, jobExecutionId, chronicleType.getOrElse(2),
                                      user, integration, None, None)
                                  LogUtil.debug(s"$result  samples for station $bss")
                                  JobLogUtil.log(jobExecutionId, JobState.END_DATA, s"$result records,  samples for " +
                                    s"station $bss", bss, f.getName)
                                })
                              case _ =>
                            }
                          }
                        }
                      }
                      // Marked processed only after all its Quantite nodes are done. A file that
                      // throws partway never reaches this line.
                      JobLogUtil.setFileProcessed(f, jobExecutionId)
                      if(rename){
                        val now = new DateTime
                        // The timestamp and a .DONE suffix are appended to the full name. A failed
                        // rename is only a WARNING, and the file still counts as processed.
                        if(!f.renameTo(new File(f.getAbsolutePath + "." + now.toString("YYYMMddHHmmss") + ".DONE"))) {
                          LogUtil.error("Error to rename file " + f.getName)
                          JobLogUtil.log(jobExecutionId, JobState.WARNING, "Error to rename file " + f, " ", f.getName)
                        }
                      }
                    }
                  }
                  t match {
                    // Logs the stack trace and tells the job log that the file may be corrupt; the
                    // loop continues with the next file.
                    case Failure(error) =>
                      LogUtil.printError(error)
                      JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't read file data, possible corrupted file : " + f.getName, "")

                    case _ =>
                  }
                })
              }
          }
        }
      }
    )
  }

}
