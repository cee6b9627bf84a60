/*
 * Takes integration messages that carry job parameters, unzips the upload directory and imports
 * surface-water quality XML files whose names match a per-parameter filter. Files with "_STQ_" in
 * their name are station files: each StationMesure node goes to gestionStation, which updates the
 * existing qualitometer, pulls it through aqua6boSurfaceQualitometerDao, or inserts one built from
 * the XML. Any other matching file is a result file: each ResPC node's station is resolved the
 * same way, and then its samples, analyses and environmental measures are parsed into
 * CompleteOperationImport values and passed to quavoTroDao.importQuality. Errors are caught and
 * logged to the job log per analysis, per sample, per station and per file, so one bad element
 * does not stop the rest.
 */
package Quality.quesu.controller

import java.io.File
import javax.inject.{Inject, Singleton}
import javax.xml.parsers.SAXParserFactory

import Quality.GenericFilter
import Quality.ades.dao.OperationDao
import Quality.quesu.model.QuesuParameters
import Quality.surfaceQualitometer.controller.SurfaceQualitometerController
import Quality.surfaceQualitometer.dao.Aqua6boSurfaceQualitometerDao
import ades.dao.rpc.StationDao
import ades.model.Contributor
import api.Model
import constant.{ImportMode, IntegrationType, JobState}
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.daeau.quality.chronicAnalysis.AnalysisImport
import fr.aquasys.daeau.quality.domain.QualitometerWithLinks
import fr.aquasys.daeau.quality.itf.{QualitometerDao, QualitometerPointDao}
import fr.aquasys.daeau.quality.model.{EnvironnementalMeasure, QualitometerPoint}
import fr.aquasys.daeau.quality.operation.{CompleteOperationImport, OperationImport}
import fr.aquasys.daeau.quality.sample.SampleImport
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.contributor.model.ContributorLight
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.{LogUtil => RabbitLogUtil}
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import quavoTro.itf.QuavoTroDao
import quavoTro.model.ImportOptions
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import play.api.libs.json.{JsError, JsValue}
import play.api.libs.ws.WSClient
import util.{DateUtil, JobParametersUtil, ZipUtil, xsd}

import scala.collection.mutable.ListBuffer
import scala.util.{Failure, Try}
import scala.language.postfixOps
import scala.xml.{NodeSeq, XML}

/**
 * A singleton, so the two formatters below are shared by every message; Joda formatters are
 * immutable, so sharing them across calls is fine. The constructor list is implicit, so every
 * injected dependency is also in implicit scope inside the class.
 */
@Singleton
class QuesuController  @Inject()(implicit ws: WSClient, qualitometerDao: QualitometerDao, qualitometerPointDao: QualitometerPointDao, surfaceQualitometerController: SurfaceQualitometerController, stationDao:StationDao, contributorDao : ContributorsDao, operationDao: OperationDao, aqua6boSurfaceQualitometerDao: Aqua6boSurfaceQualitometerDao, quavoTroDao: QuavoTroDao, LogUtil: RabbitLogUtil, JobLogUtil : JobLogUtil) extends Model {

  /**
   * A full timestamp with a literal T and no zone or fraction. It parses HeureParEnv and HeureAna
   * as they are, and HeurePrel after cutting it to its first 19 characters.
   */
  private val mydateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss")
  /**
   * A date-only pattern, used for the reference dates and for DateParEnv.
   */
  private val dateFormatterLigth = DateTimeFormat.forPattern("yyyy-MM-dd")

  /**
   * Only the QUESU file routing key starts an import; a message on any other key is logged and
   * dropped, with no job log entry.
   */
  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match { case IntegrationEngineRouting.INTEGRATION_FICHIER_QUESU => executeImportFichier(message)
    case key: String => LogUtil.info("Bad routing key => " + key)}
  }
  /**
   * The key this consumer is bound to, the same one execute handles.
   */
  override def getRoutingKey(): String ={
    IntegrationEngineRouting.INTEGRATION_FICHIER_QUESU
  }

  /**
   * Writes the exception message as an ERROR entry on the given job execution.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")

  /**
   * Parses the message into JobParameters. Invalid JSON is only written to the application log,
   * because there is no jobExecutionId yet to attach a job log entry to.
   */
  def executeImportFichier(message : JsValue): Unit = {

    message.validate[JobParameters].fold(

      errors => {
        LogUtil.error("Error validate Json to execute integration :\n" + JsError.toJson(errors).toString())
      },
      jobParameters => {
        val jobExecutionId = jobParameters.jobExecutionId
        // A user must be present: get throws before any file is touched when it is absent.
        val user = jobParameters.user.get
        // The base directory and the job path are joined by plain concatenation, so one of them
        // must carry the separator: "/data/" + "quesu/" gives "/data/quesu/".
        val baseDir = sys.env.getOrElse("UPLOAD_DIRECTORY", "")
        val directory = baseDir + jobParameters.path.getOrElse("")
        // The GenericFilter passed in is the default when the job gives no filters.
        val filters = JobUtil.getFilters[GenericFilter](jobParameters,jobExecutionId,JobLogUtil,new GenericFilter(), true)
        val excludedProducers = filters.excludedProducers
        // Takes the first data type that contains ImportMode.DATA. When dataTypes is absent, the
        // list defaults to DATA_ADD_LAST_DATA. When dataTypes is present but nothing matches, the
        // mode is None, and no station in a result file gets data imported.
        val importMode = jobParameters.dataTypes.getOrElse(List("DATA_ADD_LAST_DATA")).find(e => e.contains(ImportMode.DATA))

        JobLogUtil.log(jobExecutionId, JobState.INFO, "Integration mode : " + importMode.getOrElse(""), "")
        // Archives in the directory are expanded first; if unzipping reports failure, no parameter
        // set and no file is processed.
        if (ZipUtil.unzipFiles(directory)(JobLogUtil, jobExecutionId)) {
          //Find files in sub directory with the param only want only station integration
          val onlyIntegrationStation = jobParameters.dataTypes.getOrElse(List()).find(_.equals(IntegrationType.STATION_INTEGRATION))
          // Each QuesuParameters entry is handled in turn, with its own subdirectory, validation
          // flag, rename flag, filename filter and campaign.
          val parameters = JobUtil.getParameters[QuesuParameters](jobParameters, jobExecutionId, JobLogUtil)
          val isOpenData = jobParameters.dataTypes.getOrElse(List()).find(_.contains("DATA"))
          for (param <- parameters) {
            val subDir = param.directory.getOrElse("")
            val validation = param.validation.getOrElse(false)
            val rename = param.rename.getOrElse(false)
            // When no filter is given, the default is the QUESU prefix with an .xml suffix.
            val filter = param.filter.getOrElse("QUESU*.xml")
            // listFiles returns null when the path is missing or is not a directory; the Option
            // turns that into zero files instead of an exception.
            val listQuesuFiles = Option(new File(directory + subDir).listFiles).getOrElse(Array.empty[File])
            LogUtil.info("nombre de fichier quesu à traiter avant le filtre : " + listQuesuFiles.length + " dans le dossier "+directory + subDir)
            // The limit of -1 keeps trailing empty parts: "QUESU*.xml" splits to ["QUESU",
            // ".xml"], "ABC*" to ["ABC", ""], and "*" to ["", ""], which matches every file.
            val splitted = filter.split("\\*", -1)
            val starts = if(splitted.nonEmpty) splitted(0) else filter
            val ends = if(splitted.length>1) splitted(1) else ""
            val processList =
              // A filter without a star must equal the file name exactly. With a star, only the
              // text before the first star is checked as a prefix and the text after it (up to any
              // second star) as a suffix, so "A*B*C" checks prefix "A" and suffix "B".
              listQuesuFiles.filter(f => if (splitted.length==1) f.getName == filter else f.getName.startsWith(starts)&&f.getName.endsWith(ends))
            JobLogUtil.log(jobExecutionId, JobState.INFO, "nombre de fichier quesu à traiter après le filtre : " + processList.length + " dans le dossier "+directory + subDir, "")

            if (processList.length > 0) {
                processList.foreach {
                  f =>
                    // The Try covers all the work on one file. Non-fatal exceptions that escape
                    // the inner handlers, such as a malformed XML document, become a Failure that
                    // is handled below. InterruptedException is fatal to Try, so it still
                    // propagates.
                    val t = Try {
                      LogUtil.info("traitement du fichier " + f)
                      val fileName = f.getName
                      // parser without external entities
                      val parserFactory = SAXParserFactory.newInstance()
                      parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                      parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                      // This feature name is Xerces-specific; a parser that rejects it throws
                      // here, and the Try reports the file as unreadable.
                      parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                      // Loads the whole document into memory before any station is handled.
                      val xmlResult = XML.withSAXParser(parserFactory.newSAXParser()).loadFile(f)
                      (if (validation) xsd.validate(xmlResult, "quesu.xsd", Some(jobParameters.jobExecutionId))(JobLogUtil) else (200, "")) match {
                        // With validation off, the tuple (200, "") is used directly, so every file
                        // takes this branch; with validation on, only a 200 code from xsd.validate
                        // gets here.
                        case (200, _) =>
                          // The file name alone decides between the station path and the result
                          // path.
                          if (f.getName.contains("_STQ_")) {
                            LogUtil.info(" fichier des stations")

                            // The double backslash searches at every depth, so StationMesure nodes
                            // are found wherever they are nested.
                            val myNode = xmlResult\\"StationMesure"
                            // A failing station is skipped and logged; the rest of this file's
                            // stations go on.
                            for (channelNode <- myNode) try {
                                val schemeID = channelNode\\"CdStationMesureEauxSurface"
                                // head throws when the station code element is missing; the
                                // per-station catch below logs it and moves to the next
                                // StationMesure.
                                val station = schemeID.head.text
                                // Only the text before the first "/" is kept as the code.
                                val bss = station.split("/").head
                                val stationIntegrationValue = JobParametersUtil.hasDataType(jobParameters, IntegrationType.STATION_INTEGRATION)
                                // Replaces "+" and ":" with "_" and left-pads with zeros to 13
                                // characters; takeRight also cuts longer codes from the left. For
                                // "06123+45": "06123_45", then 13 zeros plus those 8 characters,
                                // and the last 13 are "0000006123_45".
                                val codeBSSwithzerosAgauche = "0000000000000".concat(bss.replace("+", "_").replace(":", "_")).takeRight(13)
                                // The whole StationMesure node is passed as schemeID, so
                                // buildQualitometer finds the station fields as its direct
                                // children. A station file creates or updates stations only; it
                                // logs a start message but imports no data.
                                if(gestionStation(stationIntegrationValue, codeBSSwithzerosAgauche, jobParameters, channelNode,jobParameters.jobExecutionId.toInt).isDefined){

                                  importMode match {
                                    case Some(mode) if !mode.equalsIgnoreCase("DATA_NOTHING") =>
                                      JobLogUtil.log(jobExecutionId, JobState.INFO, "Start integration for station with code : " + codeBSSwithzerosAgauche, codeBSSwithzerosAgauche, fileName)
                                    case _ => }
                                } else
                                  JobLogUtil.log(jobExecutionId, JobState.WARNING, "Station not found", codeBSSwithzerosAgauche, fileName)
                            } catch {
                              // Rethrown so that an interrupted job stops instead of being logged
                              // as one failed station.
                              case ie: InterruptedException => throw ie
                              case e: Exception =>
                                LogUtil.error(e.getMessage)
                                JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error on a station : " + e.getMessage, "", fileName)
                            }

                          } else {
                            // A reference date that is present but malformed throws here, outside
                            // the per-station try, and fails the whole file through the outer Try.
                            val dteDebRef = if((xmlResult\\"DateDebutReference").text.isEmpty) None else Some(dateFormatterLigth.parseDateTime((xmlResult\\"DateDebutReference").text))
                            val dteFinRef = if((xmlResult\\"DateFinReference").text.isEmpty) None else Some(dateFormatterLigth.parseDateTime((xmlResult\\"DateFinReference").text))
                            // Each ResPC node holds the results of one station.
                            val myNode = xmlResult\\"ResPC"
                            for (channelNode <- myNode) try {

                                val schemeID = channelNode\\"CdStationMesureEauxSurface"

                                val station = schemeID.head.text
                                val bss = station.split("/").head
                                // Unlike station files, the code is not padded or rewritten here;
                                // the raw text before "/" is used both for lookups and in log
                                // entries.
                                val codeBSSwithzerosAgauche = bss
                                val stationIntegrationValue = JobParametersUtil.hasDataType(jobParameters, IntegrationType.STATION_INTEGRATION)
                                //handle integration data with import mode different of DATA_NOTHING
                                val filters = JobUtil.getFilters[GenericFilter](jobParameters,jobExecutionId,JobLogUtil,new GenericFilter(), true)
                                val excludedProducers = filters.excludedProducers
                                // Only the station code nodes are passed as schemeID, so a station
                                // created from here gets its fields from children of those nodes.
                                // The Double returned is the qualitometer id used for the
                                // operations and the import call.
                                gestionStation(stationIntegrationValue, codeBSSwithzerosAgauche, jobParameters, schemeID,jobParameters.jobExecutionId.toInt) match {
                                  case Some(id ) =>
                                    importMode match {
                                      // Data is imported only when a mode was found and it is not
                                      // DATA_NOTHING; otherwise the station is resolved and
                                      // nothing more is done.
                                      case Some(mode) if !mode.equalsIgnoreCase("DATA_NOTHING") =>

                                  val beginDate = operationDao.getLastOperation(bss, param.campaignId).map(_.start)

                                        val openDataImport = JobParametersUtil.hasDataType(jobParameters, IntegrationType.OPEN_DATA_INTEGRATION)
                                        val varPrelevementsPhysicoChimie = channelNode\\"PrelevementsPhysicoChimie"
                                        val varPrelevement = channelNode\\"Prelevement"
                                        // Prelevement nodes are preferred;
                                        // PrelevementsPhysicoChimie nodes are used only when no
                                        // Prelevement appears anywhere under this ResPC.
                                        val samples = if(varPrelevement!=null && !varPrelevement.isEmpty) varPrelevement else varPrelevementsPhysicoChimie
                                        // Each sample yields an Option, so a sample whose parsing
                                        // throws becomes None and is left out, while the other
                                        // samples still go to the import.
                                        val ops = samples.flatMap {
                                          channelPrelevementNode =>
                                          try {
                                            // creation des operations
                                            val station = qualitometerDao.get(codeBSSwithzerosAgauche)

                                            // Looks the station up by code, then by internal
                                            // reference. When both fail, an error is logged, and
                                            // any environmental measure in this sample then makes
                                            // stationId.get throw, which the sample-level catch
                                            // logs before dropping the sample.
                                            val stationId = station match {
                                              case None =>
                                                qualitometerDao.getInternalReferenceByCode(codeBSSwithzerosAgauche) match {
                                                  case None =>
                                                    JobParametersUtil.jobLog(Some(jobExecutionId), JobState.ERROR, " Station not found for codebss " + codeBSSwithzerosAgauche, "", f.getName)(JobLogUtil)
                                                    None
                                                  case Some(station) => Some(station.id)
                                                }
                                              case Some(station) => Some(station.id)
                                            }


                                            // Only direct MesureEnvironnementale children of the
                                            // sample are read. A NumberFormatException in any of
                                            // them propagates out of this flatMap and drops the
                                            // whole sample, not just the measure.
                                            val listMesureEnvironnementale = channelPrelevementNode \ "MesureEnvironnementale" flatMap { channelMesureEnvironnementale =>
                                              //creation de la liste des mesures environnementale suivant le prelevement
                                              val parameterCode = channelMesureEnvironnementale\"ParametreEnv"\"CdParametre" text
                                              val measureDate = if((channelMesureEnvironnementale\"DateParEnv").text.isEmpty) None else Some(dateFormatterLigth.parseDateTime((channelMesureEnvironnementale\"DateParEnv").text))
                                              val measureTime = if((channelMesureEnvironnementale\"HeureParEnv").text.isEmpty) None else
                                              Some(mydateFormatter.parseDateTime((channelMesureEnvironnementale \"HeureParEnv").text))
                                              val statutCode = (channelMesureEnvironnementale\"RqParEn").text
                                              // When StatutParEn is present it must be numeric;
                                              // the same holds for QualParEnv on the next line.
                                              val statutEnv = if((channelMesureEnvironnementale\"StatutParEn").text.isEmpty) None else Some((channelMesureEnvironnementale\"StatutParEn").text toDouble)
                                              val qualParEnv = if((channelMesureEnvironnementale\"QualParEnv").text.isEmpty) None else Some((channelMesureEnvironnementale\"QualParEnv").text toDouble)
                                              val uniteenv = if((channelMesureEnvironnementale\\"CdUniteMesure").text.isEmpty) None else Some((channelMesureEnvironnementale\\"CdUniteMesure").text)
                                              val uniteenvRef = if((channelMesureEnvironnementale\\"CdUniteReference").text.isEmpty) None else Some((channelMesureEnvironnementale\\"CdUniteReference").text)
                                              val dataenv = (channelMesureEnvironnementale\"RsParEnv").text toDouble
                                              val methodEnv = if((channelMesureEnvironnementale\"Methode"\"CdMethode").text.isEmpty) None else Some((channelMesureEnvironnementale\"Methode"\"CdMethode").text toDouble)
                                              // NodeSeq.text does not throw, so this is Some("")
                                              // when ComParEnv is absent, never None.
                                              val comParEnv = Try{(channelMesureEnvironnementale \"ComParEnv").text}.toOption
                                              // The date prefers the HeureParEnv timestamp over
                                              // the DateParEnv date, and the unit prefers
                                              // CdUniteMesure over CdUniteReference. The parameter
                                              // code is stored as a number, so "1340" becomes
                                              // 1340.0.
                                              Some(EnvironnementalMeasure(qualitometer = stationId.get, date = measureTime orElse measureDate,
                                                comment = comParEnv,
                                                qualification = qualParEnv,
                                                status = statutEnv,
                                                method = methodEnv,
                                                parameter = Some(parameterCode toDouble),
                                                unit = uniteenv orElse uniteenvRef,
                                                value = Some(dataenv)))
                                            }

                                            // creation de l'objet operation

                                            val supportXml = (channelPrelevementNode \ "Support"\"CdSupport" text)

                                            // An empty support code falls back to "03". That value
                                            // converts to 3.0 below and names the point "Eau".
                                            val support = supportXml.length match {
                                              case 0 => "03"
                                              case _ => supportXml
                                            }
                                            // A method code that is missing or not an integer
                                            // gives None instead of dropping the sample.
                                            val methodPrlv = Try{(channelPrelevementNode \ "MethodePrlvt" \ "CdMethode" text) toInt } toOption

                                            val depth= Try{(channelPrelevementNode \ "ProfondeurPrelevement").text.toDouble} toOption

                                            // The first 19 characters are exactly the length of
                                            // the pattern, so fractional seconds or a zone suffix
                                            // are cut off; a missing or malformed HeurePrel throws
                                            // and drops the sample.
                                            val opDate = mydateFormatter.parseDateTime((channelPrelevementNode \ "HeurePrel").text.take(19))
                                            // Empty when the producer is absent; it is still
                                            // passed on as Some.
                                            val productcode = channelPrelevementNode \ "ProducteurPrelevement"\ "CdIntervenant" text

                                            // Gives Some("") when Preleveur is absent, because
                                            // text does not throw.
                                            val samplerCode = Try{(channelPrelevementNode \ "Preleveur" \ "CdIntervenant" text)} toOption

                                            // Each analysis has its own try, so a bad analysis is
                                            // logged and left out while its sample is kept.
                                            val listanalyse = (channelPrelevementNode \ "Analyse") flatMap { monanalyse =>
                                              try {
                                                val parameterCode = monanalyse\"Parametre"\"CdParametre" text

                                                // A missing or malformed date gives None; the
                                                // analysis date prefers HeureAna over DateAna.
                                                val anaDate = Try {
                                                  DateUtil.dateFormater.parseDateTime((monanalyse \ "DateAna").text)
                                                } toOption
                                                val anaHour = Try {
                                                  mydateFormatter.parseDateTime((monanalyse \ "HeureAna").text)
                                                } toOption
                                                // These fields are optional, but when present they
                                                // must parse: RsAna as a double, and RqAna,
                                                // InsituAna and QualAna as integers. Otherwise a
                                                // NumberFormatException drops the analysis.
                                                val measure = if ((monanalyse\"RsAna").text.length > 0) Some((monanalyse\"RsAna").text.toDouble) else None
                                                val remarkCode = if ((monanalyse\"RqAna").text.length > 0) Some((monanalyse\"RqAna").text.toInt) else None
                                                val insituCode = if ((monanalyse\"InsituAna").text.length > 0) Some((monanalyse\"InsituAna").text.toInt) else None
                                                val qualification = if ((monanalyse\"QualAna").text.length > 0) Some((monanalyse\"QualAna").text.toInt) else None
                                                val fractionCode = monanalyse\"FractionAnalysee"\"CdFractionAnalysee" text
                                                val methodCode = Try{(monanalyse\"Methode"\"CdMethode" text) toInt} toOption
                                                val laboratoryCode = monanalyse\"Laboratoire"\"CdIntervenant" text
                                                val unitCode = monanalyse\"UniteMesure"\"CdUniteMesure" text
                                                val unitCodeRef = Try{(monanalyse\"Unite"\"CdUniteReference" text)} toOption
                                                val statusCode = if ((monanalyse\"StatutAna").text.length > 0) Some((monanalyse\"StatutAna").text.toInt) else None
                                                val commentaires = Try{(monanalyse \ "CommentairesAna").text} toOption

                                                // The unit uses UniteMesure unless it is empty, then
                                                // Unite/CdUniteReference, which is Some("") when
                                                // that is absent. Fraction and laboratory are
                                                // wrapped in Some even when their text is empty.
                                                Some(AnalysisImport(qualitometer = 0, id = 0, quantifiedValue = 0, rawValue = 0,
                                                  analysisDate = anaHour orElse anaDate,
                                                  parameter = Some(parameterCode),
                                                  unit = (if (unitCode != null && unitCode.length > 0) Some(unitCode) else None) orElse unitCodeRef,
                                                  quantificationLimit = None,
                                                  result = measure,
                                                  remark = remarkCode map {
                                                    // Codes pass through toInt before becoming strings,
                                                    // so "01" is stored as "1".
                                                    _.toString
                                                  },
                                                  insitu = insituCode map {
                                                    _.toString
                                                  },
                                                  qualification = qualification map {
                                                    _.toString
                                                  },
                                                  status = statusCode map {
                                                    _.toString
                                                  },
                                                  fraction = Some(fractionCode),
                                                  methodId = methodCode,
                                                  laboCode = Some(laboratoryCode),
                                                  analysisComment = commentaires,
                                                  jobExecutionId = Some(jobExecutionId)
                                                ))
                                              } catch {
                                                // Logged against the padded-or-raw station code and
                                                // the file name; the analysis becomes None.
                                                case e: NumberFormatException => {
                                                  JobLogUtil.log(jobExecutionId, JobState.ERROR, "Result is not a member " + e.getMessage, codeBSSwithzerosAgauche, fileName)
                                                  None
                                                }
                                                // Any other error in one analysis is printed,
                                                // logged, and drops only that analysis.
                                                case e: Throwable => {
                                                  LogUtil.printError(e)
                                                  JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, codeBSSwithzerosAgauche, fileName)
                                                  None
                                                }
                                              }

                                            }
                                            //create operation
                                            val Ope = OperationImport(id, 0.0, opDate, producerCode = Some(productcode), samplerCode = samplerCode, support = Some(support.toDouble), jobExecutionId = Some(jobExecutionId), method = methodPrlv, campaign = param.campaignId)
                                            // Some("") when CommentairesPrel is absent.
                                            val commentairesPrel = Try{(channelPrelevementNode \ "CommentairesPrel" text)} toOption

                                            // The sample shares the operation's date, producer and
                                            // method, with the method turned back into a string.
                                            val sample = (SampleImport(id =  0.0 ,qualitometer = id, date = opDate, comment = commentairesPrel, producerCode = Some(productcode), method = methodPrlv map {_.toString}))
                                            // One depth value sets both the start and end depth,
                                            // and the point is named "Eau" only when the support
                                            // is 3.0.
                                            val point = QualitometerPoint(codequalitometre = id, startDepth = depth, endDepth = depth, support = Ope.support, name = (if (Ope.support.contains(3.0)) Some("Eau") else None))
                                            // Collects the CodeSandreRdd text of every Rsx node
                                            // under the sample; it is None when there are no Rsx
                                            // nodes.
                                            val rsx = Some((channelPrelevementNode\\"Rsx").map(node => node\"CodeSandreRdd" text)).filter(_.nonEmpty)
                                            // Bundles the operation, sample, surviving analyses,
                                            // point and measures for one sample.
                                            Some(CompleteOperationImport(Ope, sample, listanalyse, Some(point),Some(listMesureEnvironnementale),None, None, rsx))

                                          } catch {
                                            // Raised by sample-level fields such as support or
                                            // RsParEnv; the whole sample, including its analyses,
                                            // is dropped.
                                            case e: NumberFormatException => {
                                              JobLogUtil.log(jobExecutionId, JobState.ERROR, "Result is not a member " + e.getMessage, codeBSSwithzerosAgauche, fileName)
                                              None
                                            }
                                            case e: Exception => {
                                              LogUtil.printError(e)
                                              JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, codeBSSwithzerosAgauche, fileName)
                                              None
                                            }
                                          }
                                        }

                                        // Called once per station with every surviving sample,
                                        // even an empty list. The id goes through Int, so 1234.0
                                        // becomes "1234". The import mode is chosen again with
                                        // startsWith("DATA"), and the campaign and excluded
                                        // producers come from the filters read for this station.
                                        quavoTroDao.importQuality(id.toInt.toString, codeBSSwithzerosAgauche, jobExecutionId, ops, user, Some(ImportOptions(importMode = jobParameters.dataTypes.getOrElse(List("DATA_ADD_LAST_DATA")).find(_.startsWith("DATA")), campaignId = filters.campaignId, excludeProducers = excludedProducers)))
                                        // END_DATA is logged after importQuality returns, whatever
                                        // number of samples was imported.
                                        JobLogUtil.log(jobExecutionId, JobState.END_DATA, " records,  samples for station " + codeBSSwithzerosAgauche, codeBSSwithzerosAgauche, fileName)

                                      case _ =>
                                    }
                                  // Reached when gestionStation returns None, including after a
                                  // failed update or insert.
                                  case None => JobLogUtil.log(jobExecutionId, JobState.WARNING, "Station not found", codeBSSwithzerosAgauche, fileName)
                                }
                            } catch {
                              // Same as the station-file handler: interruption stops the job, and
                              // any other error skips only this ResPC.
                              case ie: InterruptedException => throw ie
                              case e: Exception =>
                                LogUtil.error(e.getMessage)
                                JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error on a station : " + e.getMessage, "", fileName)
                            }
                          }

                          // The file is marked processed even when a station failed on an
                          // exception. A file that fails validation skips this and the rename.
                          JobLogUtil.setFileProcessed(f, jobExecutionId)
                          // Renaming runs only after processing, and only for files that passed
                          // validation.
                          if (rename) {
                            val now = new DateTime()
                            // The timestamp and ".DONE" suffix mean the default "QUESU*.xml"
                            // filter no longer matches the file on a later run. If renameTo
                            // returns false, the file keeps its name and will be picked up again.
                            if (!f.renameTo(new File(f.getAbsolutePath + "." + now.toString("YYYMMddHHmmss") + ".DONE"))) {
                              LogUtil.error("Error to rename file " + f.getName)
                              JobLogUtil.log(jobExecutionId, JobState.WARNING, "Error to rename file " + f.getName, " ", fileName)
                            }
                          }

                        // An xsd.validate failure: its message plus the file name goes to both
                        // logs, and the file is neither marked processed nor renamed.
                        case (_, message) =>
                          LogUtil.error(message + f.getName)
                          JobLogUtil.log(jobExecutionId, JobState.ERROR, message + f.getName, " ", fileName)
                      }

                    }

                    // Only errors that escape every inner handler reach this point, and they are
                    // reported as a possibly corrupted file.
                    t match {
                      case Failure(error) =>
                        LogUtil.printError(error)
                        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't read file data, possible corrupted file : " + f.getName, "")
                      case _ =>
                    }

                }
              }
            }
          }

      }

    )}
  /**
   * Resolves a station code to a qualitometer id. A known station is updated from the XML when
   * integration is true, or just returned when it is false. An unknown station is first looked up
   * through aqua6boSurfaceQualitometerDao and created or updated through the controller. If that
   * yields nothing, a qualitometer is built from the XML and inserted. None means the update or
   * insert failed, and the callers log "Station not found".
   */
  private def gestionStation(integration: Boolean = true, code: String, parameters: JobParameters, schemeID: NodeSeq,jobExecutionId:Int): Option[Double] = {
    qualitometerDao.get(code) match {
      case Some(station) if integration =>
        try{
          // The existing id is passed so that the update targets that row; any error returns None,
          // and the caller skips the station's data.
          qualitometerDao.update(buildQualitometer(Some(station.id), code, schemeID,jobExecutionId))
          JobLogUtil.log(parameters.jobExecutionId, JobState.INFO, "Station updated for code : " + code, code)
          return Some(station.id)
      } catch{
        case e:Throwable =>{
          LogUtil.printError(e)
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "ERROR to update station " + code, code)
          return None
        }
      }
      // Without station integration, a known station is reused unchanged.
      case Some(station) if !integration => Some(station.id)
      // This branch does not check the integration flag, so an unknown code leads to a creation
      // even when station integration was not requested.
      case None =>
        val station = aqua6boSurfaceQualitometerDao.getStation(code, Some(parameters.jobExecutionId))
        val stationIntegration = station match {
          case Some(stationInput) =>
            val qualito = stationInput.toQualitometer(0, Some(parameters.jobExecutionId), None, Some(1))
            surfaceQualitometerController.createOrUpdateQualitometer(qualito, Some(parameters.jobExecutionId))
          case None =>
            None
        }

        // Only when the external lookup or its creation gave nothing does the code fall back to a
        // qualitometer built from the XML.
        if(stationIntegration.isEmpty){
        try{
          JobLogUtil.log(parameters.jobExecutionId, JobState.WARNING, "No station found for code : " + code, code)
            val qualitometer = buildQualitometer( None,  code, schemeID,jobExecutionId)
            val res = qualitometerDao.insert(qualitometer)
            JobLogUtil.log(parameters.jobExecutionId, JobState.INFO, "Station created for code : " + code, code)
            // The new id is the second element of the insert result; an empty result makes get
            // throw, which the catch turns into None.
            return Some(res.get._2)

        } catch{ case e:Throwable =>{
            LogUtil.printError(e)
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "ERROR to create station " + code, code)
            return None
          }
        }
        } else {stationIntegration}
    }
  }

  def buildQualitometer(id: Option[Double], code: String, schemeID: NodeSeq,jobExecutionId:Int): QualitometerWithLinks ={
    val dte = if((schemeID\"DateCreationStationMesureEauxSurface").text.nonEmpty) Some(DateUtil.dateFormater.parseDateTime((schemeID\"DateCreationStationMesureEauxSurface").text))
    else None
    val nature = if((schemeID\"NatureStationMesureEauxSurface").text.nonEmpty) Some((schemeID\"NatureStationMesureEauxSurface").text.toDouble)
    else None
    val coordx = if((schemeID\"CoordXStationMesureEauxSurface").text.nonEmpty) Some((schemeID\"CoordXStationMesureEauxSurface").text.toDouble)
    else None
    val coordy = if((schemeID\"CoordYStationMesureEauxSurface").text.nonEmpty) Some((schemeID\"CoordYStationMesureEauxSurface").text.toDouble)
    else None
    val altitude = if((schemeID\"AltitudePointCaracteritisque").text.nonEmpty) Some((schemeID\"AltitudePointCaracteritisque").text.toDouble)
    else None
    val com = Some((schemeID\"ComStationMesureEauxSurface").text)
    val locPrecise = Some((schemeID\"LocPreciseStationMesureEauxSurface").text)

   // The arguments are positional, so their order must follow the QualitometerWithLinks field
   // order exactly; the id, code, label, nature, creation date, coordinates, altitude, comment and
   // precise location sit at fixed places, and jobExecutionId is last.
   QualitometerWithLinks(id, Some(code), Some((schemeID\"LbStationMesureEauxSurface").text), nature,
   dte, None, coordx, coordy, None, altitude, com, None, None, None, None, None, None, None, None, None, None, None, locPrecise, None, Some("1"),
   None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None,
   Some(jobExecutionId))
  }

  /**
   * Registers the contributor through createContributors and then reads it back. When the read
   * finds a contributor, its id is appended to contributorBuffer with the SANDRE code, or the
   * SIRET when there is none, and the id is returned. An empty read returns None and leaves the
   * buffer unchanged.
   */
  def getContributorId(contributor: Contributor, contributorBuffer: ListBuffer[(Double, String)], jobExecutionId: Option[Long] = None, user: String): Option[Double] = {
    val producersToImport =
      // siret.get requires a SIRET; a missing SANDRE code is sent as an empty string.
      ContributorLight(None, Some(contributor.siret.get), Some(contributor.name), Some(contributor.sandre.getOrElse("")), jobExecutionId, Some(user))
    contributorDao.createContributors(List(producersToImport), Some(user))
    val producers = contributor match {
      // The SIRET lookup is tried first.
      case cont if cont.siret.isDefined => contributorDao.getContributorWithSiret(contributor.siret.get)
      case cont if cont.sandre.isDefined => contributorDao.getAllWithSandreCode()
      case _ => List()
    }

    // Only the first contributor in the result is used; when the read returns none, the buffer is
    // not changed.
    producers.headOption match {
      case Some(prod) =>
        contributorBuffer += Tuple2(prod.id.get, contributor.sandre.getOrElse(contributor.siret.get))
        Some(prod.id.get)
      case None => None
    }
  }
}
