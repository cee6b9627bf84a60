/*
 * Imports water-quality samples from XML files into qualitometer stations, either as a queued job
 * over files in an upload directory or from one base64-encoded file sent in a JSON message.
 * execute routes a job message to executeJobImportFichier, which unzips the job directory, picks
 * files per parameter set and parses each one; executeImportFichier writes its decoded content to
 * a temporary file and parses it the same way. Both hand the parsed document to processFile, which
 * runs processPartFile on the OuvrageDepollution nodes and then on the SystemeCollecte nodes. For
 * each sample node, gestionStation finds or creates the station and its measurement point. The
 * sample's operation, analyses and environmental measures are then built and sent to
 * quavoTroDao.importQuality, after any data fetched through aqua6boSurfaceQualitometerDao for that
 * station. Progress and errors go to the job log through JobParametersUtil and JobLogUtil.
 */
package Quality.rsde.controller

import Quality.GenericFilter
import Quality.ades.dao.{AnalysisDao, OperationDao, SampleDao}
import Quality.rsde.model.{RsdeIntegrationParameter, RsdeParameters}
import Quality.surfaceQualitometer.controller.SurfaceQualitometerController
import Quality.surfaceQualitometer.dao.Aqua6boSurfaceQualitometerDao
import Quality.surfaceQualitometer.domain.input.SurfaceQualitometerStationInput
import ades.dao.rpc.StationDao
import api.Model
import constant.IntegrationType.STATION_INTEGRATION
import constant.{ImportMode, JobState}
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.daeau.quality.chronicAnalysis.AnalysisImport
import fr.aquasys.daeau.quality.domain.QualitometerWithLinks
import fr.aquasys.daeau.quality.itf.{QualitometerDao, QualitometerPointDao}
import fr.aquasys.daeau.quality.model.{EnvironnementalMeasure, Qualitometer, QualitometerPoint}
import fr.aquasys.daeau.quality.operation.{CompleteOperationImport, OperationImport}
import fr.aquasys.daeau.quality.sample.SampleImport
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting.INTEGRATION_FICHIER_RSDE
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import quavoTro.itf.QuavoTroDao
import quavoTro.model.ImportOptions
import model.{ImportQualityDefaultValue, ImportQualityDefaultValueFind}
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import play.api.libs.json.{JsError, JsValue, Json}
import play.api.libs.ws.WSClient
import util.qualito.ContributorUtil
import util.{DateUtil, ZipUtil, JobParametersUtil}

import java.io.File
import java.nio.file.Files
import java.util.Base64
import javax.inject.{Inject, Singleton}
import javax.xml.parsers.SAXParserFactory
import scala.util.{Failure, Try}
import scala.xml._

/**
 * One instance serves every message; all collaborators are injected as implicit constructor
 * parameters, so calls inside the class that need an implicit WSClient or DAO take them from here.
 */
@Singleton
class RsdeController  @Inject() (implicit ws: WSClient,
                                 qualitometerDao: QualitometerDao,
                                 surfaceQualitometerController: SurfaceQualitometerController,
                                 stationDao: StationDao,
                                 contributorDao: ContributorsDao,
                                 operationDao: OperationDao,
                                 aqua6boSurfaceQualitometerDao: Aqua6boSurfaceQualitometerDao,
                                 qualitometerPointDao: QualitometerPointDao,
                                 sampleDao: SampleDao,
                                 analysisDao: AnalysisDao,
                                 sandreCodeDao: SandreCodeDao,
                                 quavoTroDao: QuavoTroDao,
                                 LogUtil: LogUtil,
                                 JobLogUtil: JobLogUtil) extends Model {

  private val dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss")

  /**
   * execute starts an import only for messages carrying this key.
   */
  override def getRoutingKey(): String = INTEGRATION_FICHIER_RSDE

  /**
   * Records the exception's message as an ERROR entry on the job execution's log; nothing is
   * rethrown.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  /**
   * Any other routing key only produces an info log line and no job work.
   */
  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case INTEGRATION_FICHIER_RSDE => executeJobImportFichier(message)
      case _: String => LogUtil.info("Bad routing key => " + routingKey)
    }
  }

  /**
   * Runs a file-import job. A message that does not parse as JobParameters only logs its
   * validation errors. The job directory is UPLOAD_DIRECTORY (empty when unset) followed by the
   * job path, so /data/up plus /job12/ gives /data/up/job12/. ZipUtil.unzipFiles must return true
   * for anything to be imported. Each RsdeParameters entry then selects files in its own
   * subdirectory, and each selected file is parsed and passed to processFile.
   */
  def executeJobImportFichier(message: JsValue): Unit = {
    message.validate[JobParameters].fold(
      err => LogUtil.error("Error validate Json to execute integration :\n" + JsError.toJson(err).toString()),
      read => {
        val jobExecutionId = read.jobExecutionId;
        // A user is required: read.user.get throws when the job carries none, and that happens
        // before any file is touched.
        val user = read.user.get
        val arrivedDirectory: String = sys.env.getOrElse("UPLOAD_DIRECTORY", "")
        val baseDirectory = arrivedDirectory + read.path.getOrElse("")

          if(ZipUtil.unzipFiles(baseDirectory)(JobLogUtil, jobExecutionId)) {

            val datatype = read.dataTypes.getOrElse(Seq.empty).find(_.equals(STATION_INTEGRATION))

            val parameters = JobUtil.getParameters[RsdeParameters](read, jobExecutionId, JobLogUtil)

            // Passed down through processFile and processPartFile to gestionStation as the
            // station-integration flag.
            val stationIntegrationValue: Boolean = JobParametersUtil.hasDataType(read, STATION_INTEGRATION)

            // Only excludedProducers is taken from the filters, and it reaches
            // quavoTroDao.importQuality only on the Aqua6BO branch of processPartFile.
            val filters : GenericFilter = JobUtil.getFilters[GenericFilter](read, jobExecutionId, JobLogUtil, GenericFilter(), false)
            val defaultValue : ImportQualityDefaultValue = JobUtil.getFilters[ImportQualityDefaultValue](read, jobExecutionId, JobLogUtil, ImportQualityDefaultValue(), false)
            val excludedProducers = filters.excludedProducers
            // The first data type containing ImportMode.DATA; when it is None or DATA_NOTHING,
            // processPartFile stops after the station and point work for each sample.
            val importMode = read.dataTypes.getOrElse(Seq.empty).find(_.contains(ImportMode.DATA))
            // Each parameter set is handled on its own, with its own subdirectory, file pattern,
            // rename and purge flags, campaign and default values.
            parameters.foreach(param => {

              val directory = param.directory.getOrElse("");
              val rename = param.rename.getOrElse(false)
              val purge = param.histoPurge.getOrElse(false)
              val campaignId = param.campaignId

              // Pattern used when the parameter set gives none.
              val filter = param.filter.getOrElse("FctAssain*.xml")
              // listFiles returns null when the path cannot be listed as a directory; that null is
              // logged as zero files here and replaced by an empty array before filtering.
              val testFiles = new File(baseDirectory+directory).listFiles()
              if (testFiles != null) {
                LogUtil.debug("nombre de fichier Quality.rsde à traiter avant le filtre : " + testFiles.length + " dans le dossier " + baseDirectory+directory)
              } else {
                LogUtil.debug("nombre de fichier Quality.rsde à traiter avant le filtre : " + 0 + " dans le dossier " + baseDirectory+directory)
                // This parameter set then has no files to process, and later parameter sets still
                // run when this directory cannot be listed.
              }

              // Only the first '*' acts as a wildcard: 'FctAssain*.xml' splits into 'FctAssain'
              // and '.xml', and a file matches when its name starts with the first and ends with
              // the second. With more '*', the text between the first and second one becomes the
              // suffix. A pattern without '*' must equal the file name exactly, and '*' alone
              // matches every file.
              val splitted: Seq[String] = filter.split("\\*", -1)
              val starts = if(splitted.nonEmpty) splitted.head else filter
              val ends = if(splitted.length > 1) splitted(1) else ""

              val filesToProcess = Option(testFiles).getOrElse(Array.empty[File])
                .filter(f => if(splitted.length == 1) f.getName == filter else f.getName.startsWith(starts) && f.getName.endsWith(ends))

              LogUtil.debug("nombre de fichier Quality.rsde à traiter après le filtre : " + filesToProcess.length + " dans le dossier " + baseDirectory+directory)
              // The else branch only writes a WARNING to the job log; the next parameter set still
              // runs.
              if (filesToProcess.length > 0) {
                // for each file
                filesToProcess.foreach({ f =>
                  //traitement du fichier
                  val t = Try({
                    LogUtil.debug("traitement du fichier " + f.getName)
                    JobLogUtil.log(jobExecutionId, JobState.INFO, "Threatment of  file " + f, " ")
                    // parser without external entities nor external DTD loading
                    val parserFactory = SAXParserFactory.newInstance()
                    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                    parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                    // The whole file is loaded into memory as one scala.xml Elem before any import
                    // starts.
                    val xmlResult = XML.withSAXParser(parserFactory.newSAXParser()).loadFile(f)
                    // The defaults handed to processFile are built from this parameter set through
                    // parseFromRsdeParameters, and the purge flag applies only to the
                    // OuvrageDepollution pass.
                    processFile(excludedProducers, importMode, xmlResult, purge, stationIntegrationValue, Some(read.jobExecutionId),campaignId,Some(ImportQualityDefaultValue.parseFromRsdeParameters(param)), f.getName, user)

                    // The rename appends a timestamp and '.DONE', so 'FctAssain01.xml' no longer
                    // ends with '.xml' and is not picked up by the default pattern on a later run.
                    if (rename) {
                      val now = new DateTime()

                      // A failed rename is only a warning, and the file still counts as processed.
                      if (!f.renameTo(new File(f.getAbsolutePath + "." + now.toString("YYYMMddHHmmss") + ".DONE"))) {
                        LogUtil.error("Error to rename file " + f)
                        JobLogUtil.log(jobExecutionId, JobState.WARNING, "Error to rename file " + f, " ")
                      }
                    }
                  })

                  // A failure is logged as a possibly corrupted file; the rename is then skipped
                  // because it sits after processFile inside the Try.
                  t match {
                    case Failure(error) =>
                      LogUtil.printError(error)
                      JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't read file data, possible corrupted file : " + f.getName, "");
                    case _ =>
                  }
                  // Runs for every file, success or failure, so the job log marks each file as
                  // processed.
                  JobLogUtil.setFileProcessed(f, jobExecutionId);
                })

              } else {
                LogUtil.info("No files to process (due to filter or files found on job logs) " + baseDirectory+directory)
                JobParametersUtil.jobLog(Some(jobExecutionId), JobState.WARNING, "No files to process (due to filter or files found on job logs) " + baseDirectory+directory, "", "")(JobLogUtil)
              }

            })
          }
      })
  }

  /**
   * Imports one parsed document in two passes: first the OuvrageDepollution nodes with the
   * caller's purge flag, then the SystemeCollecte nodes with purge set to false. Both passes get
   * the same import mode, defaults, campaign and user. Sample-level errors are caught inside
   * processPartFile, so one bad sample does not keep the final END_DATA entry, which carries the
   * file name, from being written.
   */
  def processFile(excludedProducers : Option[Seq[Int]], importMode : Option[String], xmlResult:Elem, purge : Boolean, stationIntegrationValue: Boolean, jobExecutionId: Option[Long], campaignId: Option[Double],defaultValueOption: Option[ImportQualityDefaultValue] = None, name : String, user: String) : Unit = {

    processPartFile(excludedProducers, importMode, xmlResult,"OuvrageDepollution",purge, stationIntegrationValue, jobExecutionId, campaignId, defaultValueOption, name, user)

    processPartFile(excludedProducers, importMode, xmlResult,"SystemeCollecte",false, stationIntegrationValue, jobExecutionId, campaignId, defaultValueOption, name, user)

    // log the commande's result
    JobParametersUtil.jobLog(jobExecutionId,JobState.END_DATA,"END", "", name)(JobLogUtil)
  }

  /**
   * Imports every node named myNode at any depth in the document. For each PointMesure/Prlvt pair
   * below it, the station code goes through gestionStation. When a code comes back and importMode
   * allows data, the station id is resolved. Aqua6BO data since the station's last operation is
   * imported first, then the sample described by the Prlvt node itself.
   */
  def processPartFile(excludedProducers : Option[Seq[Int]], importMode : Option[String], xmlResult:Elem, myNode: String, purge : Boolean, stationIntegrationValue: Boolean, jobExecutionId: Option[Long], campaignId: Option[Double],defaultValueOption: Option[ImportQualityDefaultValue] = None, name: String, user:String) : Unit = {

    // Without defaults every field is None, so each later fallback to defaultValue yields None.
    val oldDefaultValue : ImportQualityDefaultValue = defaultValueOption.getOrElse(ImportQualityDefaultValue(None,None,None,None,None,None,None))
    //Update default value with new contributor code
    val defaultValue: ImportQualityDefaultValueFind = ContributorUtil.getDefaultValue(oldDefaultValue)(LogUtil, contributorDao)

    val myPurge = purge
    //On récupère la liste des noeuds réseaux du fichier xml passé en argument
    val noeudatraiter = xmlResult \\ myNode

    noeudatraiter.foreach { channelNode: Node =>
      // On recupere l'identifiant de la station dans le fichier IDS

      val nodeToFind = "Cd" + myNode
      // For myNode 'SystemeCollecte' this looks up the direct child CdSystemeCollecte; deeper
      // elements are not searched.
      val schemeID = channelNode \ nodeToFind

      val nameToFind = "Nom" + myNode
      val nameStation = channelNode \ nameToFind
      // CdCommune is searched at any depth below the node, so several can match; only the first
      // one's text is passed on, and a single space is used when there is none.
      val commune = channelNode \\ "CdCommune"

      val schemeAgencyID = "0"
      // The producer comes from Destinataire/CdIntervenant searched from the document root, not
      // from this node, so every station in one file gets the same producer; the default producer
      // is used when that text is empty.
      val producerCode = if((xmlResult \\ "Destinataire" \ "CdIntervenant").text.isEmpty) defaultValue.producer.map(_.toString) else Option((xmlResult \\ "Destinataire" \ "CdIntervenant").text)

      // Pour chacun des points de mesures

      val samples = channelNode \ "PointMesure"
      samples foreach { channelPointMesureNode: Node =>

        // pour chaque prelevement
        val samplesbis = channelPointMesureNode \ "Prlvt"
        samplesbis foreach { channelPrelevementNode: Node =>
          // Any exception for one Prlvt node is caught at the end of this block, so the loop moves
          // on to the next sample.
          try {
            // schemeID.head throws when the node has no station code element, which skips this
            // sample. The code is the text before the first '/', so '0123/ABC' gives '0123'.
            val station = schemeID.head.text
            val bss = station.split("/").head
            val point = (channelPointMesureNode \\ "LocGlobalePointMesure").text
            val namePoint = (channelPointMesureNode \\ "LbPointMesure").text
            // This date ignores HeurePrlvt; it only decides which measurement point gestionStation
            // reuses, moves or creates.
            val dtePrel = DateUtil.dateFormater.parseDateTime((channelPrelevementNode \\ "DatePrlvt").text)
            gestionStation(stationIntegrationValue, Some(bss), jobExecutionId, schemeAgencyID.toInt, dtePrel, point, namePoint, nameStation.head.text, "8", if(commune.text.isEmpty) " " else commune.head.text, name) match {
              case Some(codebss) => {
                // With no import mode, or DATA_NOTHING in any letter case, nothing more happens
                // for this sample once the station and point exist.
                if(importMode.isDefined && !importMode.get.equalsIgnoreCase("DATA_NOTHING")) {
                  // Looked up first by code, then by internal reference; when both fail the miss
                  // is logged here and logged again in the else branch below.
                  val stationId: Option[Double] = qualitometerDao.get(codebss) match {
                    case Some(station) =>
                      Some(station.id)
                    case None => qualitometerDao.getInternalReferenceByCode(codebss) match {
                      case Some(station) =>
                        Some(station.id)
                      case None =>
                        JobParametersUtil.jobLog(jobExecutionId, JobState.END_DATA, " Station not found for codebss " + codebss, "", name)(JobLogUtil)
                        None
                    }
                  }

                  if (stationId.isDefined) {
                      // Start of the station's latest operation for this campaign, or None when
                      // there is none; passed as the start date of the Aqua6BO request.
                      val beginDate = operationDao.getLastOperation(codebss, campaignId) match {
                        case Some(operation) => Some(operation.start)
                        case _ => None
                      }

                      // None is logged as a retrieval WARNING, an empty list only as INFO with no
                      // data.
                      aqua6boSurfaceQualitometerDao.getOperationAnalysis(codebss, beginDate, None, jobExecutionId, None) match {
                        case Some(values) => {
                          if (!values.isEmpty) {
                            // Counts analyses across all returned operations for the log line:
                            // three operations with 2, 0 and 5 analyses give 8.
                            val analysis = values.flatMap(value => value.analysis.getOrElse(List.empty)).length
                            JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "End call Aqua6BO, " + values.length + " operations, " + analysis + " analysis found.", codebss, name)(JobLogUtil)

                            // Each returned operation is imported on its own call, with its own
                            // sample, analyses and environmental measures, the job's importMode
                            // and excludedProducers, and the operation's campaign.
                            values.map(sqo => {
                              val sample: SampleImport = SampleImport(0, stationId.get, sqo.dateOperation, None, None, None, sqo.producerCode, None,
                                None, None, None, None, None, None, None,
                                None, None, None, None, None, None, None,
                                None, None, None, None, None, None)

                              val operationImport = OperationImport(stationId.get, 0, sqo.dateOperation,
                                None, None, None, None,
                                None, None, None, None,
                                None, None, None, None,
                                None, None, None, sqo.producerCode,
                                None, None, sqo.samplerCode, None, sqo.supportCode.map(_.toDouble),
                                None, None, None, None,
                                None, None, None, None,
                                None, None, None, None,
                                None, None, None, None,
                                jobExecutionId, None, None, None, sqo.campaignId, None, None
                              )

                              val listAnalys = sqo.analysis match {
                                case Some(analysis) =>
                                  analysis.map(ana => {
                                    // Missing qualification, status, fraction and laboratory codes
                                    // fall back to the defaults; methodCode goes through Try, so
                                    // an absent one becomes None instead of throwing.
                                    AnalysisImport(stationId.get, 0, 0, 0, None,
                                      ana.measureDate, Some(ana.parameterCode), None, ana.unitCode, None,
                                      None, ana.measure, ana.remarkCode.map(_.toString), None, ana.quantificationLimit,
                                      ana.detectionLimit, ana.saturationLimit,
                                      if (ana.qualificationCode.isDefined) Some(ana.qualificationCode.get.toString) else if (defaultValue.qualification.isDefined) Some(defaultValue.qualification.get.toString) else None,
                                      if (ana.statusCode.isDefined) Some(ana.statusCode.get.toString) else if (defaultValue.status.isDefined) Some(defaultValue.status.get.toString) else None,
                                      if (ana.fractionCode.isDefined) Some(ana.fractionCode.get.toString) else if (defaultValue.fraction.isDefined) Some(defaultValue.fraction.get.toString) else None,
                                      None, Try(ana.methodCode.get).toOption, None, None, None,
                                      if (ana.laboratoryCode.isDefined) ana.laboratoryCode else if (defaultValue.labo.isDefined) Some(defaultValue.labo.get.toString) else None,
                                      None, ana.laboratoryRef, None, None,
                                      None, None, None, None, ana.accreditationCode.map(_.toString),
                                      None, None, None, None, None,
                                      ana.extractionMethodCode, None, None, None, None,
                                      None, None, jobExecutionId, None, None, None)
                                  })

                                case _ => List.empty
                              }
                              // Stays None when the operation has no environmental measures;
                              // otherwise each measure is re-attached to the resolved station id.
                              val listMe = sqo.listMesureEnvironnementale.map(_.map(mesur => {
                                EnvironnementalMeasure(stationId.get, mesur.codeOperation, mesur.codeCondition, mesur.dteMeasure,
                                  mesur.timeMeasure, mesur.comment, mesur.qualification, mesur.status, mesur.method, None,
                                  mesur.param, mesur.unit, mesur.data
                                )
                              }))

                              val completeOperations = CompleteOperationImport(operationImport, sample, listAnalys, None, listMe, None, None, None)
                              // The station id is passed as an integer string, so 42.0 becomes
                              // "42", while the station code is the one on the Aqua6BO record.
                              quavoTroDao.importQuality(stationId.get.toInt.toString, sqo.stationCode.get, jobExecutionId.get, List(completeOperations), user, Some(ImportOptions(None, importMode, None, None, campaignId.map(_.toInt), excludedProducers, None)))
                            })
                          } else {
                            JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "No data found for surface qualitometer for code : " + codebss, codebss, name)(JobLogUtil)
                          }
                        }
                        case _ => JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, "Error on data recuperation for surface qualitometer for code : " + codebss, codebss, name)(JobLogUtil)
                      }

                    LogUtil.info("Integrate " + channelPrelevementNode.length + " samples for station " + codebss)
                    // This try covers only the sample read from the XML; a failure here is logged
                    // as sample not imported, after any Aqua6BO data has already been sent.
                    try {
                      val supportXml = (channelPrelevementNode \\ "Support" \ "CdSupport").text

                      // Without HeurePrlvt the date alone is parsed; otherwise date and time are
                      // joined with a space and parsed with quesuDatehourFormater.
                      val opDate = if ((channelPrelevementNode \\ "HeurePrlvt").text.isEmpty) {
                        DateUtil.dateFormater.parseDateTime((channelPrelevementNode \\ "DatePrlvt").text)
                      } else {
                        DateUtil.quesuDatehourFormater.parseDateTime((channelPrelevementNode \\ "DatePrlvt").text + " " + (channelPrelevementNode \\ "HeurePrlvt").text)
                      }
                      // Sampler code from Preleveur/CdIntervenant, falling back to the default
                      // sampler.
                      val productcode = if ((channelPrelevementNode \\ "Preleveur" \ "CdIntervenant").text.isEmpty) defaultValue.sampler.map(_.toString) else Option((channelPrelevementNode \\ "Preleveur" \ "CdIntervenant").text)

                      // Each MesureEnvironnementale becomes one measure with only station, date,
                      // parameter and unit set. A non-numeric CdParametre throws
                      // NumberFormatException, and because nothing catches it per measure, the
                      // whole sample is rejected by the outer catch.
                      val listMesureEnvironnementale = (channelPrelevementNode \\ "MesureEnvironnementale").flatMap(mesureEnvironnementale => {
                        val parameterCode = (mesureEnvironnementale \\ "Parametre" \ "CdParametre").text
                        val measureDate = if ((mesureEnvironnementale \\ "DateParEnv").text.isEmpty) None else Some(DateUtil.dateFormater.parseDateTime((mesureEnvironnementale \ "DateParEnv").text))
                        val unitCode = (mesureEnvironnementale \\ "UniteReference" \ "CdUniteReference").text
                        val mesureEnv = EnvironnementalMeasure(stationId.get, None, None, measureDate, None,
                          None, None, None, None, None, Some(parameterCode.toDouble),
                          Some(unitCode), None
                        )
                        Some(mesureEnv)
                      })

                      // Analyses are converted one by one: a bad number or any other Exception
                      // drops only that analysis with a WARNING, while throwables that are not
                      // Exceptions are rethrown.
                      val listanalyse = (channelPrelevementNode \\ "Analyse").flatMap(monanalyse => {
                        try {
                          val parameterCode = (monanalyse \ "Parametre" \ "CdParametre").text
                          val measureDate = if ((monanalyse \ "DateAnalyse").text.isEmpty) None else Some(DateUtil.dateFormater.parseDateTime((monanalyse \ "DateAnalyse").text))
                          // The text 'n interprétable' in any letter case gives no measure;
                          // anything else must parse as a double, such as '0.05'. An empty
                          // RsAnalyse also throws and drops the analysis.
                          val measure = if ((monanalyse \ "RsAnalyse").text.equalsIgnoreCase("n interprétable")) None else Some((monanalyse \ "RsAnalyse").text.toDouble)
                          val fractionCode = if ((monanalyse \ "FractionAnalysee" \ "CdFractionAnalysee").text.isEmpty) defaultValue.fraction.map(_.toString) else Option((monanalyse \ "FractionAnalysee" \ "CdFractionAnalysee").text)
                          val methodCode = if ((monanalyse \ "MethodeAna" \ "CdMethode").text.isEmpty) None else Option((monanalyse \ "MethodeAna" \ "CdMethode").text)
                          // Laboratory order: the analysis's own Laboratoire, then the sample's
                          // Echantillon/Laboratoire, then the default laboratory.
                          val laboratoryCode = if ((monanalyse \ "Laboratoire" \ "CdIntervenant").text.isEmpty) {
                            if ((channelPrelevementNode \ "Echantillon" \ "Laboratoire" \ "CdIntervenant").text.isEmpty)
                              defaultValue.labo.map(_.toString)
                            else Option((channelPrelevementNode \ "Echantillon" \ "Laboratoire" \ "CdIntervenant").text)
                          }
                          else Option((monanalyse \ "Laboratoire" \ "CdIntervenant").text)
                          val unitCode = (monanalyse \ "UniteMesure" \ "CdUniteMesure").text
                          val parameterName = Option((monanalyse \ "Parametre" \ "NomParametre").text)
                          val quantificationLimit = if((monanalyse \ "LQAna").text.isEmpty) None else Option((monanalyse \ "LQAna").text.toDouble)
                          val detectLimit = if((monanalyse \ "LDAna").text.isEmpty) None else Option((monanalyse \ "LDAna").text.toDouble)
                          val satLimit = if((monanalyse \ "LSAna").text.isEmpty) None else Option((monanalyse \ "LSAna").text.toDouble)
                          val accreditationCode = if ((monanalyse \ "AccreAna").text.isEmpty) None else Option((monanalyse \ "AccreAna").text)
                          val location = if((monanalyse \ "InSituAnalyse").text.isEmpty) None else Option((monanalyse \ "InSituAnalyse").text)
                          val remark = if((monanalyse \ "CdRemAnalyse").text.isEmpty) None else Option((monanalyse \ "CdRemAnalyse").text)
                          // QualRsAnalyse must be an integer, otherwise NumberFormatException
                          // drops the analysis.
                          val qualificationCode = if((monanalyse \ "QualRsAnalyse").text.isEmpty) defaultValue.qualification else Option((monanalyse \ "QualRsAnalyse").text.toInt)
                          // The status text is translated through
                          // sandreCodeDao.findByCodeReferencial; an unknown code gives None here
                          // and then falls back to the default status when the analysis is built.
                          val statusCode =  if((monanalyse \ "StatutRsAnalyse").text.isEmpty)  defaultValue.status else {
                            sandreCodeDao.findByCodeReferencial((monanalyse \ "StatutRsAnalyse").text) match {
                              case Some(sandrecode) => Some(sandrecode.code)
                              case _ => None
                            }}

                          // Defaults are applied again here, so a code missing from both the file
                          // and the defaults stays None; the method code is kept only when it
                          // parses as an integer.
                          val analys = Some(AnalysisImport(stationId.get, 0, 0, 0, None,
                            measureDate, Some(parameterCode), None, if(unitCode != null && unitCode.length > 0) Some(unitCode) else None, None,
                            None, measure, remark, location, quantificationLimit,
                            detectLimit, satLimit,
                            if(qualificationCode.isDefined) Some(qualificationCode.get.toString) else if(defaultValue.qualification.isDefined) Some(defaultValue.qualification.get.toString) else None,
                            if(statusCode.isDefined) Some(statusCode.get.toString) else if(defaultValue.status.isDefined) Some(defaultValue.status.get.toString) else None,
                            if(fractionCode.isDefined) Some(fractionCode.get.toString) else if(defaultValue.fraction.isDefined) Some(defaultValue.fraction.get.toString) else None, None, Try(methodCode.get.toInt).toOption, None, None,
                            None, laboratoryCode.orElse(defaultValue.labo), None, None, None,
                            None, None, None, None, None,
                            accreditationCode, None, None, None, None,
                            None, None, None, None, None,
                            None, None, None, jobExecutionId, None, None, None
                          ))
                          analys
                        } catch {
                          case nfe: NumberFormatException =>
                            JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, "NumberFormatException " + nfe.getMessage, codebss, name)(JobLogUtil)
                            None
                          case e: Exception =>
                            JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, "Analysis ignored : " + e.getMessage, codebss, name)(JobLogUtil)
                            None
                          case e: Throwable => throw e
                        }
                      })

                      val sample: SampleImport = SampleImport(0, stationId.get, opDate, None, None, None, producerCode.orElse(defaultValue.producer), None,
                        None, None, None, None, None, None, None,
                        None, None, None, None, None, None, None,
                        None, None, None, None, None, None
                      )

                      // CdSupport must be an integer, so '3' becomes 3.0; a missing or non-numeric
                      // support throws before the import, and the outer catch rejects the sample.
                      val operationImport = OperationImport(stationId.get, 0, opDate,
                        None, None, None, None,
                        None, None, None, None,
                        None, None, None, None,
                        None, None, None, producerCode.orElse(defaultValue.producer),
                        None, None, productcode.orElse(defaultValue.sampler), None, Some(supportXml.toInt.toDouble),
                        None, None, None, None,
                        None, None, None, None,
                        None, None, None, None,
                        None, None, None, None,
                        jobExecutionId, None, None, None, campaignId, None, None
                      )

                      JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, myNode + " : Begin enreg data", codebss, name)(JobLogUtil)

                      // An import failure is logged to the job, and the END line below is still written.
                      try {
                        val completeOperations = CompleteOperationImport(operationImport, sample, listanalyse, None, Some(listMesureEnvironnementale), None, None, None)
                        // Unlike the Aqua6BO branch, only the campaign is passed as an import
                        // option, with no import mode or excluded producers; 0 is used when there
                        // is no job id.
                        quavoTroDao.importQuality(stationId.get.toInt.toString, codebss, jobExecutionId.getOrElse(0L), Seq(completeOperations), user, Some(ImportOptions(None, None, None, None, campaignId.map(_.toInt), None, None)))

                      } catch {
                        case err: Exception =>
                          LogUtil.printError(err)
                          JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, myNode + " : import failed for station " + codebss + " : " + err.getMessage, codebss, name)(JobLogUtil)
                      }

                      JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, myNode + " : END for station " + codebss, codebss, name)(JobLogUtil)
                    } catch {
                      case e: Exception =>
                        LogUtil.error(e.getMessage)
                        LogUtil.printError(e)
                        JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "END for station " + codebss + " : sample not imported : " + e.getMessage, codebss, name)(JobLogUtil)
                    }
                  } else {
                       JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, " Station not found for codebss " + codebss, "", name)(JobLogUtil)
                  }
                }
              }
             case _ =>
                JobParametersUtil.jobLog(jobExecutionId,JobState.WARNING,"Station not found ", "", name)(JobLogUtil)
            }
          } catch {
            // Errors caught here, such as a missing station code or a bad sampling date, are only
            // printed and not written to the job log.
            case e: Exception =>
              LogUtil.printError(e)
          }
        }
      }
    }
  }


  /**
   * Makes sure a station with the given code exists, along with a point matching the sampling
   * date, and returns the code. It returns None with an ERROR entry when no code is given. The
   * station comes from qualitometerDao, else is built from Aqua6BO data through
   * surfaceQualitometerController, else is inserted from the file's name, commune and type. In
   * each case the point named by point is reused if it covers dtePrel, has its start moved back if
   * it starts later, or is inserted starting at dtePrel.
   */
  def gestionStation(integration: Boolean = true, code: Option[String], jobExecutionId: Option[Long], schemeAgencyID: Int, dtePrel: DateTime, point: String, namePoint: String, nameStation: String, typeStation: String, commune: String, name: String): Option[String] = {
    var pointId :Option[Double] = None

      if (code.isDefined) {

        qualitometerDao.get(code.get) match {
          case Some(station: Qualitometer) =>
            // La station existe, Verification que le point existe
            val ListPoints =  qualitometerPointDao.find(station.id, Some(point), None)
            if (ListPoints.isDefined) {
              // A point covers the date when it started strictly before dtePrel and has no end or
              // ends after it, or when it started exactly on dtePrel; a point with no start
              // matches any date. A point starting on day 10 with no end covers a sample on day
              // 15.
              val exist = ListPoints.get.find(p => if (p.start.isDefined) (p.start.get.isBefore(dtePrel) && (p.end.isEmpty ||p.end.get.isAfter(dtePrel)))
              || p.start.get.isEqual(dtePrel) else true)

              if (exist.size > 0) {
                pointId = exist.get.codepoint
              } else {
               // Every point reaching this search has a start, since a point without one would
               // have matched above; the first one starting after dtePrel gets its start moved
               // back to dtePrel.
               val exist =  ListPoints.get.find(p => p.start.get.isAfter(dtePrel))
                if (exist.size>0) {
                  //Mise a jour date dee debut du point
                  qualitometerPointDao.updateDate(station.id,exist.get.code,Some(dtePrel))
                  pointId = exist.get.codepoint
                } else {
                  // No point fits, so a new one is inserted with its start at the sampling date,
                  // the file's point code and the point's name.
                  val pointInsert = qualitometerPointDao.insert(QualitometerPoint(
                    station.id,
                    None,
                    None,
                    None,
                    Some(dtePrel),
                    None,
                    None,
                    None,
                    None,
                    None,
                    Some(namePoint),
                    Some(point),
                    None,
                    None
                  ))
                  pointId = pointInsert.codepoint
                  JobParametersUtil.jobLog(jobExecutionId,JobState.INFO,"Point is create", code.get, name)(JobLogUtil)
                }
              }
            } else {
              val pointInsert = qualitometerPointDao.insert(QualitometerPoint(
                station.id,
                None,
                None,
                None,
                Some(dtePrel),
                None,
                None,
                None,
                None,
                None,
                Some(namePoint),
                Some(point),
                None,
                None
              ))
              pointId = pointInsert.codepoint
              JobParametersUtil.jobLog(jobExecutionId,JobState.INFO,"Point is create", code.get, name)(JobLogUtil)
            }
            // An existing station returns the same code it was looked up with.
            code
          case None =>
            // The code is unknown locally, so the station is fetched from Aqua6BO and created
            // through surfaceQualitometerController; the WARNING is written before creation is
            // attempted.
            aqua6boSurfaceQualitometerDao.getStation(code.get, jobExecutionId) match {
              case Some (s: SurfaceQualitometerStationInput) => {
                JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, "Station created with internal code : " + code.get, code.get, name)(JobLogUtil)
                val qualito = s.toQualitometer(0, jobExecutionId, None, Some(1))
                val resultat = surfaceQualitometerController.createOrUpdateQualitometer(qualito, jobExecutionId)
                // When creation returns no id the point step is skipped, but the code is still
                // returned.
                if (resultat.isDefined) {
                  val ListPoints = qualitometerPointDao.find(resultat.get, Some(point), None)
                  if (ListPoints.isDefined) {
                    val exist = ListPoints.get.find(p => if (p.start.isDefined)(p.start.get.isBefore(dtePrel) && (p.end.isEmpty ||p.end.get.isAfter(dtePrel))) || p.start.get.isEqual(dtePrel) else true)
                    if (exist.size > 0) {
                      pointId = exist.get.codepoint
                    } else {
                      val exist = ListPoints.get.find(p => p.start.get.isAfter(dtePrel))
                      if (exist.size > 0) {
                        //Mise a jour date dee debut du point
                        qualitometerPointDao.updateDate(resultat.get, exist.get.code, Some(dtePrel))
                        pointId = exist.get.codepoint
                      }
                      else {
                        val pointInsert = qualitometerPointDao.insert(QualitometerPoint(
                          resultat.get,
                          None,
                          None,
                          None,
                          Some(dtePrel),
                          None,
                          None,
                          None,
                          None,
                          None,
                          Some(namePoint),
                          Some(point),
                          None,
                          None
                        ))
                        pointId = pointInsert.codepoint
                        JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Point is create", code.get, name)(JobLogUtil)
                      }
                    }
                  } else {
                    val pointInsert = qualitometerPointDao.insert(QualitometerPoint(
                      resultat.get,
                      None,
                      None,
                      None,
                      Some(dtePrel),
                      None,
                      None,
                      None,
                      None,
                      None,
                      Some(namePoint),
                      Some(point),
                      None,
                      None
                    ))
                    pointId = pointInsert.codepoint
                    JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Point is create", code.get, name)(JobLogUtil)
                  }
                }
                code
              }

                // Unknown to Aqua6BO as well: a minimal station is inserted with only the code,
                // station name, commune, type and job id set.
                case None =>
                JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, "No station found for code : " + code.get, code.get, name)(JobLogUtil)
                  // jobExecutionId may be absent here, and the station is then created without
                  // one.
                  val qualitometer = QualitometerWithLinks(None,
                    code,
                    Some(nameStation),
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    Some(commune),
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    Some(typeStation),
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    jobExecutionId.map(_.toInt),
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None,
                    None)
                 // The second element of the insert result is used as the new station's id; a None
                 // result makes the .get throw, and processPartFile's catch then skips the sample.
                 val resultat = qualitometerDao.insert(qualitometer)
                 val ListPoints = qualitometerPointDao.find(resultat.get._2, Some(point), None)
                 if (ListPoints.isDefined) {
                   val exist = ListPoints.get.find(p => if (p.start.isDefined) (p.start.get.isBefore(dtePrel) && (p.end.isEmpty ||p.end.get.isAfter(dtePrel))) || p.start.get.isEqual(dtePrel) else true)
                   if (exist.size > 0) {
                     pointId = exist.get.codepoint
                   } else {
                     val exist = ListPoints.get.find(p => p.start.get.isAfter(dtePrel))
                     if (exist.size > 0) {
                       //Mise a jour date dee debut du point
                       qualitometerPointDao.updateDate(resultat.get._2, exist.get.code, Some(dtePrel))
                       pointId = exist.get.codepoint
                     }
                     else {
                       val pointInsert = qualitometerPointDao.insert(QualitometerPoint(
                         resultat.get._2,
                         None,
                         None,
                         None,
                         Some(dtePrel),
                         None,
                         None,
                         None,
                         None,
                         None,
                         Some(namePoint),
                         Some(point),
                         None,
                         None
                       ))
                       pointId = pointInsert.codepoint
                       JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Point is create", code.get, name)(JobLogUtil)
                     }
                   }
                 } else {
                   val pointInsert = qualitometerPointDao.insert(QualitometerPoint(
                     resultat.get._2,
                     None,
                     None,
                     None,
                     Some(dtePrel),
                     None,
                     None,
                     None,
                     None,
                     None,
                     Some(namePoint),
                     Some(point),
                     None,
                     None
                   ))
                   pointId = pointInsert.codepoint
                   JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Point is create", code.get, name)(JobLogUtil)
                 }
                 resultat.get._2
                 // The creation is logged only after the point has been handled.
                 JobParametersUtil.jobLog(jobExecutionId,JobState.WARNING,"Station create for code : " + code.get, code.get, name)(JobLogUtil)
                 code
            }

        }
      } else {
        // Without a station code no station or point is touched, and the caller logs a missing
        // station.
        JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Bad Format for file, station is mandatory : ", "", name)(JobLogUtil)
        None
      }
  }

  /**
   * Imports one base64-encoded XML file from a RsdeIntegrationParameter message and returns the
   * JSON text {"error":400} when the message does not validate and {"success":200} otherwise. The
   * import uses mode DATA_ADD_NEW_DATA, no job id, no defaults, no excluded producers, no purge
   * and an empty user. A parse error propagates to the caller instead of producing the error JSON.
   */
  def executeImportFichier(message: JsValue): String = {
    message.validate[RsdeIntegrationParameter].fold(
      err => {
        LogUtil.error("Error validate Json to execute integration :\n" + JsError.toJson(err).toString())
        Json.obj("error" -> 400).toString()
      },
      read => {
        // Invalid base64 throws IllegalArgumentException here, before any temporary file exists.
        val data = Base64.getDecoder.decode(read.fileContent)
        // Content goes to a fresh temporary file with prefix tmp_rsde, because the XML loader
        // reads from a file.
        val path = Files.write(Files.createTempFile("tmp_rsde", ".xml"), data)

        try {
        val file = new File(path.toUri)
        // parser without external entities nor external DTD loading
        val parserFactory = SAXParserFactory.newInstance()
        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        // Same hardened parser settings as the job path, so both entry points read documents
        // alike.
        val xmlResult = XML.withSAXParser(parserFactory.newSAXParser()).loadFile(file)
        val stationIntegrationValue = false
        val dataIntegration = true
        val dataFullIntegration = false
        // Station integration is off and the campaign comes from the message; the file name passed
        // in is the temporary file's name.
        processFile(None, Some("DATA_ADD_NEW_DATA"), xmlResult, false,stationIntegrationValue, None, read.campaignId, name = file.getName, user = "")
        } finally {
          // The temporary file is deleted whether processing succeeds or throws.
          Files.delete(path)
        }

        Json.obj("success" -> 200).toString()
      }
    )
  }
}
