/*
 * Imports EDILABO XML files along two paths. The RAI path turns each Prelevement into an
 * operation, a sample, analyses and environmental measures, which are imported per station through
 * quavoTroDao.importQuality. The DAI path turns the samples of the first Prelevement into
 * campaigns with contributors, stations, parameters and a plan. Job entry points unzip and list
 * the upload files, optionally validate them against edilabo.xsd, process each file in its own
 * Try, then rename it and mark it processed. Direct entry points decode Base64 content into a temp
 * file and delete it afterwards. Station codes come from gestionStation, which searches locally,
 * then externally, and otherwise inserts a minimal station.
 */
package Quality.edilabo.controller

import java.io.File
import java.util.Base64

import Quality.ades.controller.AdesQualityStationImport
import Quality.ades.dao.{ADESQualitometerDao, AnalysisDao, OperationDao, SampleDao}
import Quality.edilabo.model._
import Quality.surfaceQualitometer.controller.SurfaceQualitometerController
import Quality.surfaceQualitometer.dao.Aqua6boSurfaceQualitometerDao
import Quality.tap.constants.TapWaterConstants
import ades.AdesWSUtil
import ades.controller.AdesFilter
import ades.dao.rpc.StationDao
import ades.model.Bss
import api.Model
import constant.{ImportMode, IntegrationType, JobState}
import fr.aquasys.daeau.campaign.domain.input.{CampaignInput, CampaignParameterInput, CampaignPlanInput, CampaignStationInput}
import fr.aquasys.daeau.campaign.itf.{CampaignDao, CampaignParameterDao, CampaignPlanningDao, CampaignStationDao}
import fr.aquasys.daeau.campaign.model.CampaignParameterPlan
import fr.aquasys.daeau.job.itf.JobFileDao
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.daeau.quality.chronicAnalysis.AnalysisImport
import fr.aquasys.daeau.quality.domain.QualitometerWithLinks
import fr.aquasys.daeau.quality.itf.{QualitometerDao, QualitometerPointDao}
import fr.aquasys.daeau.quality.model.{EnvironnementalMeasure, QualitometerPoint}
import fr.aquasys.daeau.quality.operation.{CompleteOperationImport, OperationImport}
import fr.aquasys.daeau.quality.sample.SampleImport
import fr.aquasys.daeau.referentials.contributor.domain.ContributorInput
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.contributor.model.Contributor
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import quavoTro.itf.QuavoTroDao
import quavoTro.model.ImportOptions
import model.ImportQualityDefaultValue
import play.api.libs.json._
import play.api.libs.ws.WSClient
import _root_.util.{DateUtil, JobParametersUtil, WSUtil, ZipUtil, xsd}

import scala.util.{Failure, Success, Try}
import scala.xml.{Elem, Node, NodeSeq, XML}
import java.nio.file.{Files, Path}

import javax.inject.{Inject, Singleton}
import javax.xml.parsers.SAXParserFactory
import org.joda.time.format.DateTimeFormat

/**
 * Two constructor parameters share the SurfaceQualitometerController type.
 * surfaceQualitometerController is used only by getStationAlvoria. SurfaceQualitometerController
 * is used by getAdesSndreStation and getAlvoriaSndreStation for the getSandreStation fallback.
 */
@Singleton
class EdilaboController @Inject()(
                                   implicit ws: WSClient,
                                   qualitometerDao: QualitometerDao,
                                   surfaceQualitometerController: SurfaceQualitometerController,
                                   aqua6boSurfaceQualitometerDao: Aqua6boSurfaceQualitometerDao,
                                   quavoTroDao: QuavoTroDao,
                                   LogUtil: LogUtil,
                                   stationDao: StationDao,
                                   contributorDao: ContributorsDao,
                                   operationDao: OperationDao,
                                   sampleDao: SampleDao,
                                   SurfaceQualitometerController: SurfaceQualitometerController,
                                   adesWSUtil: AdesWSUtil,
                                   analysisDao: AnalysisDao,
                                   campaignDao: CampaignDao,
                                   JobFileDao: JobFileDao,
                                   AdesQualityStationImport: AdesQualityStationImport,
                                   ADESQualitometerDao: ADESQualitometerDao,
                                   campaignStationDao: CampaignStationDao,
                                   qualitometerPointDao: QualitometerPointDao,
                                   campaignParameterDao: CampaignParameterDao,
                                   sandreCodeDao: SandreCodeDao,
                                   campaignPlanningDao: CampaignPlanningDao,
                                   JobLogUtil: JobLogUtil
                                 ) extends Model {
  import Quality.edilabo.model.EdilaboParameters._
  import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._

  private val dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss")

  /**
   * The generic EDILABO key and the RAI key both start the RAI job. Only the DAI key starts
   * processFileDAI. Any other key is logged and ignored, without touching the job log.
   */
  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case INTEGRATION_FICHIER_EDILABO => executeJobImportFichierRAI(message)
      case INTEGRATION_FICHIER_RAI_EDILABO => executeJobImportFichierRAI(message)
      case INTEGRATION_FICHIER_DAI_EDILABO => executeJobImportFichierDAI(message)
      case _: String => LogUtil.info("Bad routing key => " + routingKey)
    }
  }
  /**
   * Job entry for RAI files. Invalid JobParameters are only logged and no file is read. Otherwise
   * every parameter entry is processed in order against the same upload directory.
   */
  def executeJobImportFichierRAI(message: JsValue): Unit = {

    message.validate[JobParameters].fold(
      error => {
        LogUtil.error("Error validate Json to execute integration :\n" + JsError.toJson(error).toString())
      },
      jobParameters => {
        val jobExecutionId = jobParameters.jobExecutionId
        // The job must carry a user. Because this .get sits outside the per-file Try, a missing
        // user aborts the whole job before any file is read.
        val user = jobParameters.user.get

        // When UPLOAD_DIRECTORY is unset, the base is empty and the job path alone locates the
        // files.
        val baseDir = sys.env.getOrElse("UPLOAD_DIRECTORY", "")

        // The list must not be empty, because head is used just below to pick the unzip directory
        // and filter.
        val parameters: Seq[EdilaboParameters] = JobUtil.getParameters(jobParameters, jobExecutionId)

        val directory = baseDir + jobParameters.path.getOrElse("")
        // Only the first parameter entry's directory and filter are used for unzipping. When
        // unzipFiles returns false, no parameter entry is processed at all.
        if (ZipUtil.unzipFiles(directory+parameters.head.directory.getOrElse(""), Some(parameters.head.filter.getOrElse("LABO*.xml")))(JobLogUtil, jobExecutionId)) {
          val stationIntegration = jobParameters.dataTypes.getOrElse(Seq()).find(p => p == IntegrationType.STATION_INTEGRATION)
          val stationIntegrationValue = JobParametersUtil.hasDataType(jobParameters, IntegrationType.STATION_INTEGRATION)
          // The first data type that contains ImportMode.DATA becomes the import mode. When none
          // matches, readRAI_SampleNode still resolves or creates stations but returns None for
          // every sample, so no data is imported.
          val importMode = jobParameters.dataTypes.getOrElse(Seq()).find(p => p.contains(ImportMode.DATA))

          parameters.foreach(param => {
            val subDir = param.directory.getOrElse("")
            val rename = param.rename.getOrElse(false)
            val validation = param.validation.getOrElse(false)
            // The create flag is passed on as noCreateStation. When it is true, gestionStation
            // only looks up existing stations and never calls external sources or inserts.
            val noCreateStation = param.create.getOrElse(false)
            val purge = param.histoPurge.getOrElse(false)
            val campaignId = param.campaignId
            val filter = param.filter.getOrElse("LABO*.xml");
            // Files must match the parameter's filter inside directory + subDir.
            // dontProcessFilesInLogs lets getFilesToProcess skip files already recorded in the job
            // logs, as the message at the empty branch says.
            val filesToProcess = JobParametersUtil.getFilesToProcess(directory + subDir, jobParameters, Some(filter), param.dontProcessFilesInLogs, "*.xml" )
            LogUtil.debug("nombre de fichier Quality.edilabo à traiter après le filtre : "+filesToProcess.length + " dans le dossier " + directory + subDir)
            if (filesToProcess.nonEmpty) {

              filesToProcess.foreach(f => {
                // Each file runs in its own Try, so a parse or import failure is logged for that
                // file and the loop moves on to the next one.
                Try({
                  LogUtil.debug("traitement du fichier " + f)
                  JobLogUtil.log(jobExecutionId, JobState.INFO, "Threatment of  file " + f.getName, " ", f.getName)

                  // external entities and DTDs are never fetched
                  val parserFactory = SAXParserFactory.newInstance()
                  parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                  parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                  parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                  val xmlResult = XML.withSAXParser(parserFactory.newSAXParser()).loadFile(f)
                  // xsd.validate yields a status code and newline-separated messages. Only status
                  // 200 lets the file be imported. With validation off, the pair (200, "") skips
                  // the check.
                  val (resultNb, resultString) = if (validation)
                    xsd.validate(xmlResult, "edilabo.xsd", Some(jobParameters.jobExecutionId))
                  else
                    (200, "")

                  if (resultNb == 200) {
                    // On an accepted file, any validator messages are kept as INFO warnings, one
                    // job log line per message line.
                    if (resultString.nonEmpty) {
                      resultString.split("\n").foreach(res => {
                        JobLogUtil.log(jobExecutionId, JobState.INFO, "warning in file " + res, " ", f.getName)
                      })

                    }
                    // A job-driven import passes no excluded producers and no station filter.
                    // Default qualification, status, fraction, labo, producer and sampler come
                    // from this parameter entry.
                    processFileRAI(
                      None,
                      importMode,
                      xmlResult,
                      purge,
                      stationIntegrationValue,
                      Some(jobParameters.jobExecutionId),
                      campaignId,
                      None,
                      Some(ImportQualityDefaultValue.parseFromEDILABOParameters(param)),
                      noCreateStation,
                      f.getName,
                      user
                    )
                    // Renaming appends a timestamp and ".DONE" to the full path. A failed rename
                    // is only a warning, and the data already imported stays.
                    if (rename) {
                      val now = new org.joda.time.DateTime()
                      if (!f.renameTo(new File(f.getAbsolutePath + "." + now.toString("YYYMMddHHmmss") + ".DONE"))) {
                        LogUtil.error("Error to rename file " + f)
                        JobLogUtil.log(jobExecutionId, JobState.WARNING, "Error to rename file " + f.getName, " ", f.getName)
                      }
                    }
                  } else {
                    // On a rejected file, each validator message line is written to the job log as
                    // an ERROR. The file is neither imported nor renamed.
                    LogUtil.error(resultString + f)
                    resultString.split("\n").map(res => {
                      JobLogUtil.log(jobExecutionId, JobState.ERROR, res, "", f.getName)
                    })
                  }
                }) match {
                  // Parse errors, validation exceptions and import errors that escape
                  // processFileRAI all end here with the same corrupted-file message.
                  case Failure(error) => LogUtil.printError(error); JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't read file data, possible corrupted file : " + f.getName, "", f.getName)
                  case Success(s) => None
                }
                // Runs after both success and failure, so every listed file is recorded as
                // processed for this job execution.
                JobLogUtil.setFileProcessed(f, jobExecutionId)
              }
              )
            }else {
              LogUtil.info("No files to process (due to filter or files found on job logs) " + directory + subDir)
              JobParametersUtil.jobLog(Some(jobExecutionId), JobState.WARNING, "No files to process (due to filter or files found on job logs) " + directory + subDir, "", "")
            }
          })
        }
      })
  }

  /**
   * Builds one list of station codes and labels for the whole document. It then reads every
   * Prelevement under each Demande through readRAI_SampleNode, groups the readable samples by
   * station id and imports each group in one importQuality call. A failing sample is logged and
   * dropped. A failing group is logged and the other groups still import.
   */
  def processFileRAI(excludedProducers: Option[Seq[Int]], importMode: Option[String], xmlResult: Elem, purge: Boolean,stationIntegrationValue: Boolean, jobExecutionId: Option[Long], campaignId: Option[Double], stations: Option[Seq[String]], defaultValueOption: Option[ImportQualityDefaultValue] = None, noCreateStation: Boolean, f: String, user: String) = {
    // Without defaults, every fallback field (fraction, qualification, status, labo, producer,
    // sampler) is None.
    val oldDefaultValue:ImportQualityDefaultValue = defaultValueOption.getOrElse(ImportQualityDefaultValue(None, None, None, None, None, None, None))
    val noeudatraiter = (xmlResult \\ "Demande")

    //Recup Info Station Prelevement
    val listStationPrelevement = xmlResult \\ "StationPrelevement"
    //create seq[(code_BSS, Some(LbStationPrelevement)]
    val listStation = listStationPrelevement.foldLeft(Seq[(String, Option[String])]())((acc, station) => {
      val schemeID = (station \\ "CdStationPrelevement")
      val scheme3ID = (station \\ "LbStationPrelevement")

      // The code is the text before the first "/" of the first CdStationPrelevement, for example
      // "ABC/12" gives "ABC". A missing or empty code becomes the literal string "None".
      val BSS = if (schemeID.nonEmpty && schemeID.head.text.nonEmpty && schemeID.head.text.split("/").nonEmpty) schemeID.head.text.split("/").head else "None"
      // The label is cut the same way. It stays None only when no LbStationPrelevement exists, and
      // an empty element yields Some("").
      val name = if (scheme3ID.isEmpty) None else Some(scheme3ID.head.text.split("/").head)

      acc :+ (BSS, name)
    })

    noeudatraiter.foreach(channelNode => {
      // The descendant search also finds Prelevement nodes nested deeper than direct children of
      // the Demande.
      val sample = channelNode \\ "Prelevement"

      // flatMap over the optional results keeps only the samples that produced an operation.
      val allCompleteOperations = sample.flatMap(channelPrelevementNode => {
        try {
          readRAI_SampleNode(channelPrelevementNode,
            listStation, xmlResult,
            stations, stationIntegrationValue,
            jobExecutionId, noCreateStation,
            defaultValueOption,
            importMode, oldDefaultValue,f, campaignId)
        }
        catch {
          // Any exception while reading one sample, for example a missing schemeAgencyID quote, a
          // non-numeric support or a bad date, is logged against the file, and only that sample is
          // skipped.
          case e: Exception =>
            JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Error while reading station Prelevement Node : " + e.getMessage, "", f)
            logUtil.printError(e)
            None
        }
      })

      // Groups are keyed by the station id truncated to Int. The first entry's bss is used as the
      // code for the whole group. jobExecutionId.get throws for None, and the catch below logs
      // that throw per group.
      allCompleteOperations.groupBy(_._1).values.foreach(stationCompleteOperations => {
        try {
          // The import options carry the purge flag, the import mode and the producers to exclude.
          // The campaign id is truncated to Int, so 12.0 becomes 12.
          quavoTroDao.importQuality(
            stationCompleteOperations.head._1.toString,
            stationCompleteOperations.head._2,
            jobExecutionId.get,
            stationCompleteOperations.map(_._3),
            user,
            Some(ImportOptions(
              purgeTable = Some(purge),
              importMode = importMode,
              campaignId = if (campaignId.isDefined) Some(campaignId.get.toInt) else None,
              excludeProducers = excludedProducers))
          )
        }
        catch {
          // Catches every Throwable, so one station's database failure is logged and the remaining
          // groups still import.
          case t: Throwable =>
            JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Error during DB import : " + t.getMessage, "", f)
            LogUtil.printError(t)
        }
      })
    })
  }

  /**
   * Turns one Prelevement node into (station id as Int, bss, CompleteOperationImport). It returns
   * None when a station filter excludes the bss, when gestionStation resolves nothing, when the
   * import mode is absent or DATA_NOTHING, or when the resolved code matches no qualitometer.
   * Parse errors propagate to processFileRAI.
   */
  def readRAI_SampleNode(channelPrelevementNode: Node, listStation: Seq[(String, Option[String])], xmlResult: Elem, stations: Option[Seq[String]], stationIntegrationValue: Boolean, jobExecutionId: Option[Long], noCreateStation: Boolean, defaultValueOption: Option[ImportQualityDefaultValue] = None, importMode: Option[String], oldDefaultValue:ImportQualityDefaultValue, fileName: String, campaignId: Option[Double]): Option[(Int, String, CompleteOperationImport)] = {
    val schemeID = channelPrelevementNode \\ "StationPrelevement" \\ "CdStationPrelevement"
    val scheme2ID = (channelPrelevementNode \\ "LocalPrelevement" \\ "CdLocalPrelevement")
    // the schemeAgencyID attribute value is the first quoted text of the serialized node
    val schemeAgencyID = if (schemeID.toString.split("\"", 10000)(1).length > 0) schemeID.toString.split("\"", 10000)(1) else "0"
    // This version checks for a quote first, so a sample without a LocalPrelevement code gets "0"
    // instead of an exception.
    val schemeAgencyID2 = if (scheme2ID.toString.split("\"", 10000).size > 1) if (scheme2ID.toString.split("\"", 10000)(1).length > 0) scheme2ID.toString.split("\"", 10000)(1) else "0" else "0"

    // The producer is read from the document-level Destinataire, so every sample in the file
    // shares it. A blank code becomes None, and the default producer then applies.
    val producerCode = Option((xmlResult \\ "Destinataire" \ "CdIntervenant").text).filter(_.trim.nonEmpty)

    // Falls back to CdPrelevement when LocalExactePrel is empty. Both branches give Some, and the
    // value is used only in the log line before the sample is built.
    val localisation = if (!((channelPrelevementNode \ "LocalExactePrel").text.nonEmpty)) Option((channelPrelevementNode \ "CdPrelevement").text) else Option((channelPrelevementNode \ "LocalExactePrel").text)

    // head throws when the sample has no CdStationPrelevement, which makes the caller skip the
    // sample.
    val station = schemeID.head.text
    val bss = station.split("/").head

    // The LocalPrelevement code becomes the secondary station code, cut before "/". It is None
    // when the element is absent or empty.
    val bss2 = if (scheme2ID.size > 0 && scheme2ID.head.text.nonEmpty && scheme2ID.head.text.split("/").size > 0) Some(scheme2ID.head.text.split("/").head) else None

    // The label comes from the file-wide list built by processFileRAI, matched on the cut code.
    // The first match wins.
    val myStation = listStation.find(f => f._1 == bss)
    val name = if (myStation.isDefined) myStation.head._2 else None

    // On Option, nonEmpty means a filter was given. Example: Some(Seq("A")) with bss "B" returns
    // None before any station lookup or creation. Some(Seq()) drops every sample.
    if (stations.nonEmpty && !stations.getOrElse(Seq()).contains(bss)) None
    else {
      // DatePrel is required. Missing or malformed text throws, and the caller skips the sample.
      val dtePrel = DateUtil.dateFormater.parseDateTime((channelPrelevementNode \ "DatePrel").text)
      // Empty coordinates give None. Non-numeric ones throw NumberFormatException.
      val coordX: Option[Double] = Option((channelPrelevementNode \\ "CoordXStationPrelevement").text).filter(_.nonEmpty).map(_.toDouble)
      val coordY: Option[Double] = Option((channelPrelevementNode \\ "CoordYStationPrelevement").text).filter(_.nonEmpty).map(_.toDouble)
      // The support code is kept as text here. It is converted with toInt when the operation and
      // point are built, so a non-numeric support fails the sample.
      val supportXml = (channelPrelevementNode \ "Support" \ "CdSupport").text
      // Station resolution runs before the import-mode check, so stations and points can be
      // created even when no data will be imported.
      gestionStation(supportXml,stationIntegrationValue, Some(bss), bss2, jobExecutionId, name, schemeAgencyID.toInt, schemeAgencyID2.toInt, dtePrel, coordX, coordY, noCreateStation, fileName) match {
        case Some(codebss) => {
          if (importMode.isDefined && !importMode.get.equalsIgnoreCase("DATA_NOTHING")) {
            val goodCodeBss = qualitometerDao.get(codebss) match {
              case Some(station) => station.code
              case _ => qualitometerDao.getInternalReferenceByCode(codebss) match {
                case Some(station) => station.code
                case _ => codebss
              }
            }
            // The same two lookups as above yield the numeric id. The code first counts as a
            // qualitometer code and then as an internal reference. When both fail, the sample is
            // dropped with an error.
            val stationId : Option[Double]= qualitometerDao.get(codebss) match {
              case Some(station) => Some(station.id)
              case _ =>  qualitometerDao.getInternalReferenceByCode(codebss) match {
                case Some(station) => Some(station.id)
                case _ =>
                  JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, " Station not found for codebss " + codebss, "", fileName)
                  None
              }
            }
            if (stationId.isDefined) {
              LogUtil.info("Integrate " + channelPrelevementNode.length + " samples for station " + codebss)
              // Without HeurePrel, the operation date is DatePrel alone. Otherwise "date hour" is
              // parsed with the combined date-hour formatter.
              val opDate = if (!((channelPrelevementNode \ "HeurePrel").text.nonEmpty)) DateUtil.dateFormater.parseDateTime((channelPrelevementNode \ "DatePrel").text) else DateUtil.quesuDatehourFormater.parseDateTime((channelPrelevementNode \ "DatePrel").text + " " + (channelPrelevementNode \ "HeurePrel").text)
              // A blank Preleveur code becomes None, so the default sampler is used on the
              // operation.
              val samplerCode = Option((channelPrelevementNode \ "Preleveur" \ "CdIntervenant").text).filter(_.trim.nonEmpty)

              // Each MesureEnvironnementale becomes one measure on the resolved station. The
              // parameter code must be numeric because it is converted to Double. An empty
              // RsParEnv gives no value, and qualification and status come only from the defaults.
              val listMesureEnvironnementale = (channelPrelevementNode \ "MesureEnvironnementale").flatMap(mesureEnvironnementale => {
                val parameterCode = (mesureEnvironnementale \ "Parametre" \ "CdParametre").text
                val measureDate = if ((mesureEnvironnementale \ "DateParEnv").text.isEmpty) None else Some(DateUtil.dateFormater.parseDateTime((mesureEnvironnementale \ "DateParEnv").text))
                val codeUnit = (mesureEnvironnementale \ "UniteReference" \ "CdUniteReference").text
                val data = (mesureEnvironnementale \ "RsParEnv").text
                val dataOpt = if(data.isEmpty) None else Some(data.toDouble);
                Some(EnvironnementalMeasure(stationId.get, None, None, measureDate, None, None,
                  if (defaultValueOption.isDefined) defaultValueOption.get.qualification.map(f => f.toDouble) else None,
                  if (defaultValueOption.isDefined) defaultValueOption.get.status.map(f => f.toDouble) else None,
                  None, None, Some(parameterCode.toDouble), Some(codeUnit), dataOpt))
              })
              // The texts of the comment elements under every Echantillon and directly under the
              // Prelevement are concatenated. The result is always Some, possibly of an empty
              // string.
              val DsCommemoratif = Option((channelPrelevementNode \ "Echantillon" \ "Commemoratif" \ "DsCommemoratif").text + (channelPrelevementNode \ "Commemoratif" \ "DsCommemoratif").text)
              val ValCommemoratif = Option((channelPrelevementNode \ "Echantillon" \ "Commemoratif" \ "ValCommemoratif").text + (channelPrelevementNode \ "Commemoratif" \ "ValCommemoratif").text)

              // Always Some, possibly empty. It is passed as the operation's accreditation.
              var theAccreditation = Option((channelPrelevementNode \ "AccredPrel").text)

              // Each Echantillon contributes its analyses. Its own RefEchantillonLabo and
              // Laboratoire code serve as the sample reference and as the fallback lab for
              // analyses without one.
              val listanalyse = (channelPrelevementNode \ "Echantillon").flatMap(myEchantillon => {

                val laboratoryRef = if ((myEchantillon \ "RefEchantillonLabo").text.isEmpty) None else Option((myEchantillon \ "RefEchantillonLabo").text)
                val labo2 = (myEchantillon \ "Laboratoire" \ "CdIntervenant").text.trim

                // The try covers all analyses of one Echantillon. A NumberFormatException logs a
                // warning, any other Throwable logs an error, and in both cases every analysis of
                // that Echantillon is dropped while the other Echantillons continue.
                try {
                  (myEchantillon \ "Analyse").flatMap(monanalyse => {

                    val parameterCode = (monanalyse \ "Parametre" \ "CdParametre").text
                    val measureDate = if ((monanalyse \ "DateAna").text.isEmpty) None else Some(DateUtil.dateFormater.parseDateTime((monanalyse \ "DateAna").text))
                    val remark = if ((monanalyse \ "RqAna").text.isEmpty) None else Option((monanalyse \ "RqAna").text)
                    // The value is None for the text "n interprétable" or when the remark equals
                    // exactly "0". Option.contains compares the whole string. Example: RqAna "0"
                    // with RsAna "1.5" stores no value. Unparsable numbers also give None instead
                    // of failing.
                    val measure : Option[Double] =
                      if ((monanalyse \ "RsAna").text.equalsIgnoreCase("n interprétable"))
                        None
                      else if (remark.contains("0"))
                        None
                      else
                        Try((monanalyse \ "RsAna").text.toDouble).toOption
                    // A blank fraction takes the default fraction. A present one goes through
                    // toInt, which normalizes "023" to "23" and throws on non-integers.
                    val fractionCode = if ((monanalyse \ "FractionAnalysee" \ "CdFractionAnalysee").text.trim.isEmpty) oldDefaultValue.fraction.map(m => m.toString) else Option(((monanalyse \ "FractionAnalysee" \ "CdFractionAnalysee").text).toInt.toString)
                    val methodCode = if ((monanalyse \ "Methode" \ "CdMethode").text.isEmpty) None else Option((monanalyse \ "Methode" \ "CdMethode").text)
                    val labo1 = (monanalyse \ "Laboratoire" \ "CdIntervenant").text.trim

                    // The analysis-level lab wins over the Echantillon-level lab. When both are
                    // blank, the code is None and the default labo is filled in further down.
                    val laboratoryCode = Option(if (labo1.nonEmpty) labo1 else labo2).filter(_.nonEmpty)

                    val unitCode = (monanalyse \ "UniteReference" \ "CdUniteReference").text
                    // These labels are always Some, possibly of an empty string, because Option of
                    // a non-null text is never None.
                    val parameterName = Option((monanalyse \ "Parametre" \ "NomParametre").text)
                    val fractionName = Option((monanalyse \ "FractionAnalysee" \ "LbFractionAnalysee").text)
                    val methodName = Option((monanalyse \ "Methode" \ "NomMethode").text)

                    val unitSymb = Option((monanalyse \ "UniteReference" \ "SymUniteReference").text)
                    val extractionMethodCode = if ((monanalyse \ "MethExtraction" \ "CdMethode").text.isEmpty) None else Option((monanalyse \ "MethExtraction" \ "CdMethode").text)
                    val quantificationLimit = if ((monanalyse \ "LQAna").text.isEmpty) None else Option((monanalyse \ "LQAna").text.toDouble)
                    val limitDetection = if ((monanalyse \ "LDAna").text.isEmpty) None else Option((monanalyse \ "LDAna").text.toDouble)
                    val accreditationCode = if ((monanalyse \ "AccreAna").text.isEmpty) None else Option((monanalyse \ "AccreAna").text)
                    val location = if ((monanalyse \ "InsituAna").text.isEmpty) None else Option((monanalyse \ "InsituAna").text)

                    //cdConformiteAnalyse
                    val qualificationCode = if ((monanalyse \ "ConformiteAcqAnalyse").text.trim.isEmpty) oldDefaultValue.qualification.map(m => m.toString) else Option(((monanalyse \ "ConformiteAcqAnalyse").text).toInt.toString)
                    //cdStatutResAna
                    val statusCode = if ((monanalyse \ "StatutResAna").text.isEmpty) oldDefaultValue.status.map(m => m.toString) else Option(((monanalyse \ "StatutResAna").text).toInt.toString)
                    val RefLaboAna = Option((monanalyse \ "RefLaboAna").text)
                    // Ids are zero because they are assigned at import. The default labo is set
                    // only when no lab code was found. The method code is kept only if it parses
                    // as Int. The reception date combines DateReceptionEchant and
                    // HeureReceptionEchant, and each part that fails to parse is None.
                    Some(AnalysisImport(
                      0d,
                      0L,
                      0d,
                      0d,
                      None,
                      measureDate,
                      Some(parameterCode),
                      parameterName,
                      if (unitCode != null && (unitCode).length > 0) Some(unitCode) else None,
                      None,
                      unitSymb,
                      measure,
                      remark,
                      location,
                      quantificationLimit,
                      limitDetection,
                      None,
                      qualificationCode,
                      statusCode,
                      fractionCode,
                      fractionName,
                      Try(methodCode.get.toInt).toOption,
                      None,
                      methodName,
                      if (laboratoryCode.isEmpty) oldDefaultValue.labo else None,
                      laboratoryCode,
                      None,
                      RefLaboAna,
                      None,
                      laboratoryRef,
                      Try(((myEchantillon \ "RefEchantillonCommanditaire").text)).toOption,
                      None,
                      Try({ (myEchantillon \ "CommentairesEchant").text }).toOption,
                      fr.aquasys.utils.DateUtil.getFullDate(Try(DateUtil.dateFormater.parseDateTime(((myEchantillon \ "DateReceptionEchant").text))).toOption, Try(DateUtil.hourFormater.parseDateTime(((myEchantillon \ "HeureReceptionEchant").text))).toOption),
                      accreditationCode,
                      None, None, None, None, None,
                      extractionMethodCode,
                      None, None, None, None, None, None,
                      jobExecutionId
                    ))
                  })
                } catch {
                  case e: NumberFormatException =>
                    JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, "NumberFormatException " + e.getMessage, codebss, fileName)
                    None
                  case e: Throwable =>
                    logUtil.printError(e)
                    JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Error while reading analysis : " + e.getMessage, codebss, fileName)
                    None
                }
              })
              // Example: description "pH" and value "7" give "pH ( 7 )". An empty value gives the
              // description alone. Both sources are always Some, so the result is Some, possibly
              // empty.
              val comm = if (ValCommemoratif.isDefined && ValCommemoratif.get.length > 0) {
                if (DsCommemoratif.isDefined) Some(DsCommemoratif.get + " ( " + ValCommemoratif.get + " )")
                else ValCommemoratif
              } else if (DsCommemoratif.isDefined) DsCommemoratif
              else None
              LogUtil.info("Création d'opération : Localisation " + localisation)
              // The sample uses the same date and station id as the operation. The default
              // producer fills in only when the file gives no producer code.
              val sample = SampleImport(
                0.0,
                stationId.get,
                opDate,
                Try((channelPrelevementNode \ "CommentairesPrel").text).toOption,
                None,
                if (producerCode.isEmpty) oldDefaultValue.producer else None,
                producerCode
              )
              // Positional fields. The station id, the date, the combined comment, the producer
              // and sampler (with their defaults only when the codes are missing), the support as
              // Double, the accreditation and the campaign id are set. Everything else stays None.
              val Ope = OperationImport(
                stationId.get,
                0,
                opDate,
                None, None, None, None, None,
                comm,
                None, None, None, None,
                None,
                None, None, None,
                if (producerCode.isEmpty) oldDefaultValue.producer else None,
                producerCode,
                None,
                if (samplerCode.isEmpty) oldDefaultValue.sampler else None,
                samplerCode,
                None,
                Some(supportXml.toInt.toDouble),
                None, None, None, None, None, None, None, None,
                None, None, None, None, None, None, None, None,
                jobExecutionId,
                None,
                theAccreditation,
                None,
                campaignId
              )

              // A point is attached only when X is present and non-zero, starting at the operation
              // date with the sample's support. Y is copied as read, even when it is None.
              val theCompletOpe = CompleteOperationImport(
                Ope,
                sample,
                listanalyse,
                if (coordX.isDefined && coordX.get!=0) Some(QualitometerPoint(
                  stationId.get,
                  None,
                  None,
                  None,
                  Some(opDate),
                  None,
                  None,
                  coordX,
                  coordY,
                  Some(supportXml.toInt.toDouble),
                  None,
                  None,
                  None,
                  None
                )) else None,
                Some(listMesureEnvironnementale),
                None,
                None,
                None
              )
              // The id is truncated to Int. processFileRAI uses it to group samples per station.
              Some(stationId.get.toInt, bss, theCompletOpe)
            } else {
              JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, " Station not found for codebss " + codebss, "", fileName)
              None
            }
          }
          else {
            // The station was resolved, but an absent or DATA_NOTHING import mode means nothing is
            // imported for this sample.
            None
          }
        }
        case None => None
      }
    }
  }

  /**
   * Delegates to the surface qualitometer controller with its first flag true. A defined id means
   * the station now exists locally.
   */
  def getStationAlvoria( codeBss : String, jobExecutionId : Long): Option[Double]={

    val result = surfaceQualitometerController.stationIntegration(true, codeBss)(jobExecutionId)
    return result
  }

  /**
   * Tries the ADES station import with a single Bss first and counts any returned station as
   * created. Otherwise it asks getSandreStation. The two success log lines differ so the job log
   * shows which source answered. jobExecutionId must be defined, because .get is used.
   */
  def getAdesSndreStation( code : String, jobExecutionId : Option[Long], f: String): Boolean = {

    val results = AdesQualityStationImport.manageQualitometerStations(Seq(Bss(code)), jobExecutionId.get, None, "", Seq(), AdesFilter())
    if( results.size > 0){
      JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Station created, D", code, f)
      return true
    }
    val res = SurfaceQualitometerController.getSandreStation(code, 0, 3)(jobExecutionId.get)
      if (res.isDefined) {
        JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Station created, C", code, f)
        return true
      }
    return false
  }

  /**
   * getStationAlvoria is tried first, and getSandreStation is used only when it returns nothing.
   */
  def getAlvoriaSndreStation( code : String, jobExecutionId : Long, f: String): Boolean = {

    val resultAlvoria = getStationAlvoria( code , jobExecutionId)
    if ( resultAlvoria.isDefined ){
      return true
    }
    // The getSandreStation fallback runs only when the Alvoria call yields nothing. A success
    // through Alvoria is not written to the job log, only this path is.
    val res = SurfaceQualitometerController.getSandreStation(code, 0.0, 3)(jobExecutionId)
    if (res.isDefined) {
      JobParametersUtil.jobLog(Some(jobExecutionId), JobState.INFO, "Station created, B", code, f)
      return true
    }
    return false

  }

  /**
   * Queries the remote station service by code and, on a response, inserts a local qualitometer
   * with the code, the returned name and INSEE code, and the job id truncated to Int. The insert
   * result is not checked. Any response counts as created, and no response returns false.
   */
  def getArsStation(code: String, jobExecutionId: Long, f: String): Boolean = {
    val url = TapWaterConstants.URLVERIFSTATION + "code="+ code
    JobParametersUtil.jobLog(Some(jobExecutionId), JobState.INFO, "Call url : " + url, code, "")
    val futureQuality: Option[PointLight] = WSUtil.getWithAuth[PointLight](url, 4);
    futureQuality match {
      case Some(quali) =>
        println(quali)
        val qualitometer = QualitometerWithLinks(None, Some(code), Some(quali.name),
          None, None, None, None, None, None, None, None,
          Some(quali.inseeCode),
          None, None, None, None, None, None, None, None, None, None,
          None, None, None, None, None, None, None, None, None, None,
          None, None, None, None, None, None, None, None, None, None,
          None, None, None, None, None, None, None, None,
          Some(jobExecutionId.toInt))

        qualitometerDao.insert(qualitometer)
        true;
      case _ => false
    }
  }

  /**
   * Keeps the sampling points of the station with this code in step with a sample, and only acts
   * for schemeAgencyID2 from 1 to 5. Points are searched by station id and support. The return
   * value is ignored by every caller.
   */
  def creationPoint(support: String, schemeAgencyID2: Int, code: String, code2: String, dtePrel: org.joda.time.DateTime, coordX: Option[Double], coordY: Option[Double], jobExecutionId: Long, f: String): Any = {
    if (schemeAgencyID2 >= 1 && schemeAgencyID2 <= 5) {
      qualitometerDao.get(code) match {
        case Some(station) =>
          val list_qualito_point = qualitometerPointDao.find(station.id, Some(support), None)
          if (list_qualito_point.isDefined && list_qualito_point.get.size > 0) {
            val exist = list_qualito_point.get.find(point => {
              point.start match {
                // A point covers the sample when its start is before the sample date and it has no
                // end or an end after the date, or when its start equals the date, or when it has
                // no start. Example: a point with start S and no end covers any sample dated after
                // S.
                case Some(s) => (s.isBefore(dtePrel) && (point.end.isEmpty || point.end.get.isAfter(dtePrel))) || s.isEqual(dtePrel)
                case None => true
              }
            })
            // exist is an Option, so size > 0 means some point already covers the date and nothing
            // is changed.
            if (exist.size > 0) return Some(code)
            // Only the first point returned is compared. Without coordinates, or with exactly the
            // sample's coordinates, its start date is moved to the sample date instead of adding a
            // new point.
            if (!list_qualito_point.get.head.x.isDefined && !list_qualito_point.get.head.y.isDefined) {
              JobParametersUtil.jobLog(Some(jobExecutionId), JobState.INFO, "Update start date of point ", code, f)
              qualitometerPointDao.updateDate(list_qualito_point.get.head.codequalitometre, Some(code), Some(dtePrel))
            } else if (list_qualito_point.get.head.x == coordX && list_qualito_point.get.head.y == coordY) {
              JobParametersUtil.jobLog(Some(jobExecutionId), JobState.INFO, "Update start date of point ", code, f)
              qualitometerPointDao.updateDate(list_qualito_point.get.head.codequalitometre, Some(code), Some(dtePrel))
            } else {
              // Differing coordinates add a new point under the first point's qualitometer code,
              // with code2 stored in both code fields.
              JobParametersUtil.jobLog(Some(jobExecutionId), JobState.INFO, "Point is create " + code2, code, f)
              qualitometerPointDao.insert(
                QualitometerPoint(
                  list_qualito_point.get.head.codequalitometre,
                  None,
                  None,
                  None,
                  Some(dtePrel),
                  None,
                  None,
                  coordX,
                  coordY,
                  Some(support.toDouble),
                  None,
                  Some(code2),
                  Some(code2),
                  None
                )
              )
            }

          } else {
            // A station with no point for this support gets its first point, starting at the
            // sample date.
            val point = QualitometerPoint(
              station.id,
              None,
              None,
              None,
              Some(dtePrel),
              None,
              None,
              coordX,
              coordY,
              Some(support.toDouble),
              None,
              Some(code2),
              Some(code2),
              None
            )

            JobParametersUtil.jobLog(Some(jobExecutionId), JobState.INFO, "Point is create : " + code2, code, f)
            qualitometerPointDao.insert(point);
          }
        // An unknown station code leaves the points untouched.
        case _ => None
      }
    }
  }

  /**
   * Resolves the station code that the sample is imported against, or returns None. Lookups always
   * go local first, then to an external source, and only then to a minimal local creation. The
   * external source is chosen by the shape of the code. Codes that start with "BSS" or contain X,
   * S or Z go to getAdesSndreStation. 8-character codes starting with "0" go to
   * getAlvoriaSndreStation. Other 13-character codes go to getArsStation. Anything else counts as
   * not found. For example, "01234567" uses the Alvoria path and "1234" is not found.
   */
  def gestionStation(supportXml: String, integration: Boolean = true, code: Option[String], code2: Option[String], jobExecutionId: Option[Long], name: Option[String], schemeAgencyID: Int, schemeAgencyID2: Int, dtePrel: org.joda.time.DateTime, coordX: Option[Double], coordY: Option[Double], noCreateStation: Boolean, f: String):Option[String] = {

    // Si la station n'existe pas, alors on cherche dans le sandre. Si elle existe dans le sandre on créé la station dans aquadmin.
    if (!noCreateStation) {

      // *********** SCHEME CODE & CODE2 ***********
      if (code2.isDefined) {
        // Code-pair branch: the secondary code is searched locally first, and a hit returns the
        // stored code without any external call.
        qualitometerDao.findStation(code2.get, code2.get) match {
          case Some(station) =>
            return Some(station.code)
          case _ =>
            //Verification que le schemeAgencyID2 soit bon
            if (schemeAgencyID2 >= 1 && schemeAgencyID2 <= 5) {
              val find = if (!code2.get.startsWith("BSS") && !code2.get.contains('X') && !code2.get.contains('S') && !code2.get.contains('Z'))
                if (code2.get.startsWith("0") && code2.get.length == 8) {
                  getAlvoriaSndreStation(code2.get, jobExecutionId.get, f)
                } else if (code2.get.length == 13) {
                  getArsStation(code2.get, jobExecutionId.get, f)
                } else false
              else getAdesSndreStation(code2.get, jobExecutionId, f)

              //Si ce n'est pas dans le sandre alors on regarde si la premiere reference existe dans aquadmin
              if (!find) {
                qualitometerDao.findStation(code.get, code.get) match {
                  case Some(station) => return Some(station.code)
                  case _ => {
                    //Si la premiere reference n'existe pas, on regarde dans le sandre.
                    val find2 = if (!code.get.startsWith("BSS") && !code.get.contains('X') && !code.get.contains('S') && !code.get.contains('Z'))
                      if (code.get.startsWith("0") && code.get.length == 8) {
                        getAlvoriaSndreStation(code.get, jobExecutionId.get, f)
                      } else if (code.get.length == 13) {
                        getArsStation(code.get, jobExecutionId.get, f)
                      } else false
                    else getAdesSndreStation(code.get, jobExecutionId, f)

                    // gestionStationAqua6bo inserts a bare station with the primary code and
                    // returns that code, so the sample still resolves.
                    if (!find2) return gestionStationAqua6bo(code, code, jobExecutionId, name, dtePrel, noCreateStation, f)

                    //Si c'est dans le sandre et que point n'éxiste pas alors on créé le point dans aquadmin.
                    if (schemeAgencyID2 == 0) {
                      JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, "The schemeAgencyID is unknown for the LocalPrelevement", code.get, f)
                    }
                    // The primary code was found externally, so the secondary code is recorded as
                    // a sampling point of that station.
                    creationPoint(supportXml, if (schemeAgencyID2 == 0) schemeAgencyID else schemeAgencyID2, code.get, code2.get, dtePrel, coordX, coordY, jobExecutionId.get, f)
                    return code
                  }
                }
              }

              // On return la station si elle a ete trouvé dans le SANDRE
              return code2

            } else if (schemeAgencyID2 == 0 || (schemeAgencyID2 >= 10 && schemeAgencyID2 <= 13)) {
              //Verification dans aquadmin
              qualitometerDao.findStation(code.get, code.get) match {
                case Some(station) =>

                  return Some(station.code)

                case _ =>
                  //Verification que le schemeAgencyID soit bon
                  if (schemeAgencyID >= 1 && schemeAgencyID <= 5) {
                    val find = if (!code.get.startsWith("BSS") && !code.get.contains('X') && !code.get.contains('S') && !code.get.contains('Z'))
                      if (code.get.startsWith("0") && code.get.length == 8) {
                        getAlvoriaSndreStation(code.get, jobExecutionId.get, f)
                      } else if (code.get.length == 13) {
                        getArsStation(code.get, jobExecutionId.get, f)
                      } else false
                    else getAdesSndreStation(code.get, jobExecutionId, f)

                    //Si ce n'est pas dans le sandre alors on regarde si la deuxieme reference existe dans le sandre
                    if (!find) {
                      val find2 = if (!code2.get.startsWith("BSS") && !code2.get.contains('X') && !code2.get.contains('S') && !code2.get.contains('Z'))
                        if (code2.get.startsWith("0") && code2.get.length == 8) {
                          getAlvoriaSndreStation(code2.get, jobExecutionId.get, f)
                        } else if (code2.get.length == 13) {
                          getArsStation(code2.get, jobExecutionId.get, f)
                        } else false
                      else getAdesSndreStation(code2.get, jobExecutionId, f)

                      // Neither code was found externally, so the secondary code is created
                      // locally and returned.
                      if (!find2) return gestionStationAqua6bo(code2, code2, jobExecutionId, name, dtePrel, noCreateStation, f)

                      return code2
                    }

                    //Si c'est dans le sandre et que point n'éxiste pas alors on créé le point dans aquadmin.
                    if (schemeAgencyID2 == 0) {
                      JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, "The schemeAgencyID is unknown for the LocalPrelevement", code.get, f)
                    }
                    // Here schemeAgencyID2 is 0 or 10 to 13, and creationPoint only acts for 1 to
                    // 5. Example: secondary id 0 and primary id 2 log the warning and create the
                    // point with id 2. Secondary id 11 creates no point.
                    creationPoint(supportXml, if (schemeAgencyID2 == 0) schemeAgencyID else schemeAgencyID2, code.get, code2.get, dtePrel, coordX, coordY, jobExecutionId.get, f)
                    return code

                  } else {
                    // With a primary agency id outside 1 to 5, only the secondary code is searched
                    // externally. When it is not found there, it is created locally.
                    val find = if(!code2.get.startsWith("BSS") && !code2.get.contains('X') && !code2.get.contains('S') && !code2.get.contains('Z'))
                      if (code2.get.startsWith("0") && code2.get.length == 8){
                        getAlvoriaSndreStation(code2.get, jobExecutionId.get, f)
                      } else if (code2.get.length == 13){
                        getArsStation(code2.get, jobExecutionId.get,f) ;
                      } else false
                    else getAdesSndreStation(code2.get, jobExecutionId, f)

                    if (!find){
                      return gestionStationAqua6bo(code2, code2, jobExecutionId, name, dtePrel, noCreateStation, f)
                    }
                    return code2
                  }
              }
            } else {
              // Any other secondary agency id cannot create a station. The error is logged and
              // control falls through to the None at the end of this branch.
              JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Station must be created before : " + code2.get, code2.get, f)
            }
        }
      } else {
        //Verification dans aquadmin
        qualitometerDao.findStation(code.get, code.get) match {
          case Some(station) => return Some(station.code)
          case _ =>
            //Verification que le schemeAgencyID soit bon
            if (schemeAgencyID2 >= 1 && schemeAgencyID2 <= 5) {
              val find = if (!code.get.startsWith("BSS") && !code.get.contains('X') && !code.get.contains('S') && !code.get.contains('Z'))
                if (code.get.startsWith("0") && code.get.length == 8) {
                  getAlvoriaSndreStation(code.get, jobExecutionId.get, f)
                } else if (code.get.length == 13) {
                    getArsStation(code.get, jobExecutionId.get,f) ;
                  } else false
              else getAdesSndreStation(code.get, jobExecutionId, f)
              //Si ce n'est pas dans le sandre alors on créé la station dans aquadmin
              if (!find) {
                return gestionStationAqua6bo(code, code, jobExecutionId, name, dtePrel, noCreateStation, f)

              }

              //Si c'est dans le sandre et que point n'éxiste pas alors on créé le point dans aquadmin.
              if (schemeAgencyID2 == 0) {
                JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, "The schemeAgencyID is unknown for the LocalPrelevement", code.get, f)
              }
              // With no secondary code, the point is labelled with the primary code itself.
              creationPoint(supportXml, if (schemeAgencyID2 == 0) schemeAgencyID else schemeAgencyID2, code.get, code2.getOrElse(code.get), dtePrel, coordX, coordY, jobExecutionId.get, f)
              return code

            }
            else if (schemeAgencyID2 == 0 || (schemeAgencyID2 >= 10 && schemeAgencyID2 <= 13)) {
              //Verification dans aquadmin
              qualitometerDao.findStation(code.get, code.get) match {
                case Some(station) => return Some(station.code)
                case _ =>
                  //Verification que le schemeAgencyID soit bon
                  if (schemeAgencyID >= 1 && schemeAgencyID <= 5) {
                    val find = if (!code.get.startsWith("BSS") && !code.get.contains('X') && !code.get.contains('S') && !code.get.contains('Z'))
                      if (code.get.startsWith("0") && code.get.length == 8) {
                        getAlvoriaSndreStation(code.get, jobExecutionId.get, f)
                      } else if (code.get.length == 13) {
                          getArsStation(code.get, jobExecutionId.get,f) ;
                        } else false
                    else getAdesSndreStation(code.get, jobExecutionId, f)

                    //Si ce n'est pas dans le sandre alors on créé la station dans aquadmin
                    if (!find) {
                      return gestionStationAqua6bo(code, code, jobExecutionId, name, dtePrel, noCreateStation, f)

                    }

                    return code
                  } else {
                    val find = if(!code.get.startsWith("BSS") && !code.get.contains('X') && !code.get.contains('S') && !code.get.contains('Z'))
                      if (code.get.startsWith("0") && code.get.length == 8){
                        getAlvoriaSndreStation(code.get, jobExecutionId.get, f)
                      } else if (code.get.length == 13){
                          getArsStation(code.get, jobExecutionId.get,f) ;
                        } else false
                    else getAdesSndreStation(code.get, jobExecutionId, f)

                    if (!find){
                      return gestionStationAqua6bo(code, code, jobExecutionId, name, dtePrel, noCreateStation, f)
                    }
                    return code
                  }
              }
            } else {
              // Agency ids outside 0 to 5 and 10 to 13 stop here. The error is logged and None is
              // returned below.
              JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Station must be created before : " + code.get, code.get, f)
            }
        }
      }
      return None
    } else {
      // *********** Station must be created before

      if (code2.isDefined) {
        //Verification dans aquadmin
        qualitometerDao.findStation(code2.get, code2.get) match {
          case Some(station) => return Some(station.code)
          case _ =>
            //Verification dans aquadmin
            qualitometerDao.findStation(code.get, code.get) match {
              case Some(station) => return Some(station.code)
              case _ => JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Station must be created before : " + code.get, code.get, f)
                return None
          }
        }
      }

      //Verification dans aquadmin
      qualitometerDao.findStation(code.get, code.get) match {
        case Some(station) => return Some(station.code)
        case _ => JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Station must be created before : " + code.get, code.get, f)
          return None
      }
    }
    None
  }

  /**
   * Inserts a qualitometer holding only the code passed second, the label and the job id truncated
   * to Int, then returns that code. Both callers pass the same code twice. jobExecutionId must be
   * defined, and the insert result is not checked.
   */
  def gestionStationAqua6bo(code2: Option[String], code: Option[String], jobExecutionId: Option[Long],
                            name: Option[String],dtePrel: org.joda.time.DateTime,  noCreateStation: Boolean, f: String) = {
    val qualitometer = QualitometerWithLinks(None, code, name,
      None, None, None, None, None, None, None, None, None, None,
      None, None, None, None, None, None, None, None, None, None,
      None, None, None, None, None, None, None, None, None, None,
      None, None, None, None, None, None, None, None, None, None,
      None, None, None, None, None, None, None,
      Some( jobExecutionId.get.toInt ) )
    qualitometerDao.insert(qualitometer)
    code
  }

  /**
   * Only the generic EDILABO key is reported, although execute also accepts the RAI and DAI keys.
   */
  override def getRoutingKey(): String = INTEGRATION_FICHIER_EDILABO

  /**
   * Handling an error only writes its message to the job log. Nothing is retried or rethrown.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  /**
   * The decoded content goes to a temp file and is imported in DATA_ADD_NEW_DATA mode, without
   * purge or user, under job execution 0 (none), and optionally filtered by stations. If parsing or processing throws,
   * the temp file is still deleted and the exception propagates.
   */
  def executeImportFichierRAI(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[EdilaboIntegrationParameter].fold(
      err => {
        LogUtil.error("Error validate Json to execute integration :\n" + JsError.toJson(err).toString())
        // Invalid input returns an error JSON string instead of throwing.
        Json.obj("error" -> 400).toString()
      },
      read => {
        // Invalid Base64 throws here, before any temp file exists.
        val data : Array[Byte] = Base64.getDecoder.decode(read.fileContent)
        val path : Path = Files.write(Files.createTempFile("tmp_edilabo", ".xml"), data)
        val file = new File(path .toUri)
        try {
        // external entities and DTDs are never fetched
        val parserFactory = SAXParserFactory.newInstance()
        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        val xmlResult = XML.withSAXParser(parserFactory.newSAXParser()).loadFile(file)
        val stationIntegrationValue = false
        // The user is a single space, campaignId and stations come from the request, and no
        // defaults apply, so fields that the file leaves empty stay empty.
        processFileRAI(None,
          Some("DATA_ADD_NEW_DATA"),
          xmlResult,
          false,
          stationIntegrationValue,
          Some(0L),
          read.campaignId,
          read.stations,
          None,
          false,
          file.getName,
          " "
        )
        } finally {
        // Delete the file
        Files.delete(path)
        }

        // Success is reported whenever processFileRAI returns. Per-sample and per-station failures
        // inside it are only logged, not reported to the caller.
        Json.obj("success" -> 200).toString()
        }
    )
  }

  /**
   * Job entry for DAI files, following the same unzip, filter, validation, rename and
   * processed-marking steps as the RAI job. Each accepted file goes to processFileDAI. The
   * per-file Try catches the error that processFileDAI rethrows, so the job moves on to the next
   * file.
   */
  def executeJobImportFichierDAI(message: JsValue): Unit = {
    message.validate[JobParameters].fold(
      error => {
        LogUtil.error("Error validate Json to execute integration :\n" + JsError.toJson(error).toString())
      },
      jobParameters => {
        val jobExecutionId = jobParameters.jobExecutionId
        // The user must be present, or the whole job stops before any file is read.
        val user = jobParameters.user.get
        val baseDir = sys.env.getOrElse("UPLOAD_DIRECTORY", "")
        val parameters: Seq[EdilaboParameters] = JobUtil.getParameters(jobParameters, jobExecutionId)

        val directory = baseDir + jobParameters.path.getOrElse("")

        if (ZipUtil.unzipFiles(directory + parameters.head.directory.getOrElse(""), Some(parameters.head.filter.getOrElse("LABO*.xml")))(JobLogUtil, jobExecutionId)) {

          parameters.foreach(param => {
            val subDir = param.directory.getOrElse("")
            val rename = param.rename.getOrElse(false)
            val validation = param.validation.getOrElse(false)
            val filter = param.filter.getOrElse("LABO*.xml");
            val filesToProcess = JobParametersUtil.getFilesToProcess(directory + subDir, jobParameters, Some(filter), param.dontProcessFilesInLogs, "*.xml" )
            JobLogUtil.log(jobExecutionId, JobState.INFO, "nombre de fichier edilabo à traiter après le filtre : "+filesToProcess.length + " dans le dossier " + directory + subDir, "", "")

            // An empty list only logs a warning for this parameter entry, and the other entries
            // still run.
            if (filesToProcess.length > 0) {
              filesToProcess.foreach(f => {

                Try({
                  JobLogUtil.log(jobExecutionId, JobState.INFO, "Threatment of  file " + f.getName, " ", f.getName)

                  // external entities and DTDs are never fetched
                  val parserFactory = SAXParserFactory.newInstance()
                  parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                  parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                  parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                  val xmlResult = XML.withSAXParser(parserFactory.newSAXParser()).loadFile(f)
                  val (resultNb, resultString) = if (validation)
                    xsd.validate(xmlResult, "edilabo.xsd", Some(jobParameters.jobExecutionId))
                  else
                    (200, "")

                  if (resultNb == 200) {
                    if(resultString.length > 0){
                      resultString.split("\n").map( res => {
                        JobLogUtil.log(jobExecutionId, JobState.INFO, "warning in file " + res, " ", f.getName)
                      })
                    }
                    // Station, contributor and campaign creation happens inside this call. Any
                    // failure is rethrown and lands in the Failure case below, which skips the
                    // rename.
                    processFileDAI(xmlResult, Some(jobParameters.jobExecutionId), f.getName,Some(user))
                    if (rename) {
                      val now = new org.joda.time.DateTime()
                      if (!f.renameTo(new File(f.getAbsolutePath + "." + now.toString("YYYMMddHHmmss") + ".DONE"))) {
                        LogUtil.error("Error to rename file " + f)
                        JobLogUtil.log(jobExecutionId, JobState.WARNING, "Error to rename file " + f.getName, " ", f.getName)
                      }
                    }
                  } else {
                    LogUtil.error(resultString + f)
                    resultString.split("\n").map( res => {
                      JobLogUtil.log(jobExecutionId, JobState.ERROR, res, "", f.getName)
                    })
                  }
                }) match {
                  // Failures are also printed to stdout before being written to the job log.
                  case Failure(error) => LogUtil.printError(error); println(error); JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't read file data, possible corrupted file : " + f.getName, "", f.getName)
                  case Success(s) => None
                }
                JobLogUtil.setFileProcessed(f, jobExecutionId)
              })

            }else {
              LogUtil.info("No files to process (due to filter or files found on job logs) " + directory + subDir)
              JobParametersUtil.jobLog(Some(jobExecutionId), JobState.WARNING, "No files to process (due to filter or files found on job logs) " + directory + subDir, "", "")
            }
          })
        }
      }


    )

  }
  /**
   * Reads a DAI file only for scenario version "1.1", "1.0" or "1", case-insensitively. Within the
   * first Prelevement, each Echantillon resolves or inserts its contributors and stations. It then
   * creates one campaign, attaches the stations, parameters and a plan to it, and logs the
   * campaign link. Any other version only logs an error.
   */
  def processFileDAI( xmlResult: Elem, jobExecutionId: Option[Long], f: String, user : Option[String]): Unit = {

    val noeudatraiter = (xmlResult \\ "Demande")
    //récupérer la version du scénario
    val versionScenario = (xmlResult \\ "VersionScenario").text
    // The version test is exact text equality, so for example "1.10" is refused.
    if (versionScenario.equalsIgnoreCase("1.1") || versionScenario.equalsIgnoreCase("1.0")  || versionScenario.equalsIgnoreCase("1")){
    val excelFunnelForm = Try {
      // Read from the Scénario child of the root. The value is always Some, and an empty string is
      // treated as absent further down.
      val referenceFichierEnvoi = Option((xmlResult \ "Scénario" \ "ReferenceFichierEnvoi").text)
      val listeStation = getStationDAI(xmlResult)
      val listeIntervenant = getListeInterlocuteur(xmlResult, "Intervenant")
      val listeGroupeParametre = getListeGroupeParametre(xmlResult)

      //Extraction de la demande

      val demande = xmlResult \ "Demande"
      val commanditaire = getInterlocuteur((demande \ "Commanditaire"))
      val cdDemandePrestataire = Option((demande \ "CdDemandePrestataire").text)
      val typeDemande = (demande \ "TypeDemande").text
      val contexteCodification = (demande \ "ContexteCodification").text
      val dateDemande = Option((demande \ "DateDemande").text)
      val lbDemande = Option((demande \ "LbDemande").text)
      val dateDebutApplicationDemand = Option((demande \ "DateDebutApplicationDemande").text)
      val dateFinApplicationDemande = Option((demande \ "DateFinApplicationDemande").text)
      val referenceMarche = Option((demande \ "ReferenceMarche").text)
      val prestataire = getInterlocuteur((demande \ "Prestataire"))
      val DestinataireRsAna = getListeInterlocuteur(xmlResult, "DestinataireRsAna")
      val listePrelevement = getListePrelevement(demande)
      val listeCommemoratif = getCommemoratif(demande) //TODO Non prise en compte
      // head throws when there is no Prelevement. The Try then logs and rethrows the error.
      val thePrel = listePrelevement.head

      // Every Echantillon of the first Prelevement creates its own campaign. The payer, sampler
      // and commanditaire are looked up again for each one.
      thePrel.echantilllon.map { myEchantillon => {

        // A contributor is looked up by SIRET, else by SANDRE code, else by "". If it is unknown,
        // the Intervenant of the file with the same key supplies the name and city for an insert,
        // and the row is read again. When no Intervenant matches, head throws and the file fails.
        val thePayeur: Option[Contributor] =
          if (thePrel.payeur.isDefined) {
            val contri = contributorDao.get(thePrel.payeur.get.siret.getOrElse(thePrel.payeur.get.sandre.getOrElse("")))
            if (contri.isDefined) {
              contri
            } else {
              // Every Intervenant in the file needs a SIRET or SANDRE code, because f.sandre.get
              // throws for one with neither.
              val myintervenant = listeIntervenant.filter(f => f.siret.getOrElse(f.sandre.get) ==
                thePrel.payeur.get.siret.getOrElse(thePrel.payeur.get.sandre.getOrElse("")))
              contributorDao.insert(
                ContributorInput(
                  myintervenant.head.momIntervenant,
                  thePrel.payeur.get.siret,
                  thePrel.payeur.get.sandre,
                  None, None, None, None, None, None, None, None, None,
                  myintervenant.head.villeIntervenant
                ),
                user
              )
              contributorDao.get(thePrel.payeur.get.siret.getOrElse(thePrel.payeur.get.sandre.getOrElse("")))
            }
          } else {
            None
          }

        // The sampler is resolved and inserted by the same steps as the payer.
        val thePreleveur: Option[Contributor] =
          if (thePrel.preleveur.isDefined) {
            val contri = contributorDao.get(thePrel.preleveur.get.siret.getOrElse(thePrel.preleveur.get.sandre.getOrElse("")))
            if (contri.isDefined) {
              contri
            } else {
              val myintervenant = listeIntervenant.filter(f => f.siret.getOrElse(f.sandre.get) == thePrel.preleveur.get.siret.getOrElse(thePrel.preleveur.get.sandre.getOrElse("")))
              contributorDao.insert(
                ContributorInput(
                  myintervenant.head.momIntervenant,
                  thePrel.preleveur.get.siret,
                  thePrel.preleveur.get.sandre,
                  None, None, None, None, None, None, None, None, None,
                  myintervenant.head.villeIntervenant
                ),
                user
              )
              contributorDao.get(thePrel.preleveur.get.siret.getOrElse(thePrel.preleveur.get.sandre.getOrElse("")))
            }
          } else {
            None
          }

        // The laboratory is not optional. Each Echantillon must name one that exists either in the
        // database or in the file's Intervenant list.
        val theLabo: Option[Contributor] = {
          val l = myEchantillon.laboratoire
          val contri = contributorDao.get(l.siret.getOrElse(l.sandre.getOrElse("")))
          if (contri.isDefined) {
            contri
          } else {
            val myintervenant = listeIntervenant.filter(f => f.siret.getOrElse(f.sandre.get) == l.siret.getOrElse(l.sandre.getOrElse("")))
            contributorDao.insert(
              ContributorInput(
                myintervenant.head.momIntervenant,
                l.siret,
                l.sandre,
                None, None, None, None, None, None, None, None, None,
                myintervenant.head.villeIntervenant
              ),
              user
            )
            contributorDao.get(l.siret.getOrElse(l.sandre.getOrElse("")))
          }
        }

        // The commanditaire comes from the Demande and is resolved the same way. Its id becomes
        // the campaign's commanditaire.
        val theCommanditaire: Option[Contributor] = {
          val contri = contributorDao.get(commanditaire.siret.getOrElse(commanditaire.sandre.getOrElse("")))
          if (contri.isDefined) {
            contri
          } else {
            val myintervenant = listeIntervenant.filter(f => f.siret.getOrElse(f.sandre.get) == commanditaire.siret.getOrElse(commanditaire.sandre.getOrElse("")))
            contributorDao.insert(
              ContributorInput(
                myintervenant.head.momIntervenant,
                commanditaire.siret,
                commanditaire.sandre,
                None, None, None, None, None, None, None, None, None,
                myintervenant.head.villeIntervenant
              ),
              user
            )
          contributorDao.get(commanditaire.siret.getOrElse(commanditaire.sandre.get))
          }
        }

        //Recherche du typeCamapgne
        val typeCamapgne = sandreCodeDao.findByLibelle("CAMPAGNES.STATUT", "En prévision")

        //Creation des stations, stations points et stations plans

        val stationsPlan: Seq[Long] = listeStation.map(stat => {

          val qualito = qualitometerDao.findStation(stat.CdStationPrelevement, stat.CdStationPrelevement)
          if (qualito.isDefined) {
            qualito.get.id.toLong
          } else {
            // A new station carries the code, label, coordinates, projection and altitude from the
            // file. A non-empty projection must be numeric, because it is converted to Double.
            val qualitometer = QualitometerWithLinks(
              None,
              Some(stat.CdStationPrelevement),
              Some(stat.LbStationPrelevement),
              None, None, None,
              stat.CoordXStationPrelevement,
              stat.CoordYStationPrelevement,
              if (stat.ProjectAltiStationPrelevement.isDefined && stat.ProjectAltiStationPrelevement.get.length > 0) Some(stat.ProjectAltiStationPrelevement.get.toDouble) else None,
              stat.AltitudeStationPrelevement
            )
            val result = qualitometerDao.insert(qualitometer)
            if(jobExecutionId.isDefined){
            JobLogUtil.log(jobExecutionId.get, JobState.WARNING, "Station created ", "", stat.CdStationPrelevement)
          }
            if (result.isDefined) {result.get._2.toLong} else 0
          }
        })
        // The name is lbDemande followed by the lab name, or "DAI " followed by the lab name, or
        // lbDemande alone. theLabo.get throws if the lab lookup found nothing. Dates of form
        // YYYY-MM-DD become DD/MM/YYYY, using the last two characters, characters six and seven,
        // and the first four.
        val campaignInput = CampaignInput(
          Some(typeDemande),
          Some(contexteCodification),
          if (lbDemande.isDefined && theLabo.get.name.isDefined) Some(lbDemande.get + " " + theLabo.get.name.get) else if (theLabo.get.name.isDefined) Some("DAI " + theLabo.get.name.get) else lbDemande ,
          if (dateDebutApplicationDemand.isDefined) Some(dateDebutApplicationDemand.get.takeRight(2) + "/" + dateDebutApplicationDemand.get.take(7).takeRight(2) + "/" + dateDebutApplicationDemand.get.take(4)) else None,
          if (dateFinApplicationDemande.isDefined) Some(dateFinApplicationDemande.get.takeRight(2) + "/" + dateFinApplicationDemande.get.take(7).takeRight(2) + "/" + dateFinApplicationDemande.get.take(4)) else None,
          referenceMarche, if (referenceFichierEnvoi.isDefined && referenceFichierEnvoi.get.length>0) Some("Reference du fichier " + referenceFichierEnvoi.get) else None,
          if (theLabo.isDefined) Some(theLabo.get.id.toString) else None,
          None,
          if (theLabo.isDefined) Some(theLabo.get.id.toString) else None,
          if (thePayeur.isDefined) Some(thePayeur.get.id.toString) else None,
          if (thePreleveur.isDefined) Some(thePreleveur.get.id.toString) else None,
          None,
          Some(3),
          None,
          None,
          user,
          if (dateDemande.isDefined) Try(DateUtil.dateFormater.parseDateTime((dateDemande).get)).toOption else None,
          if (typeCamapgne.isDefined) Some(typeCamapgne.get.code) else Some(1),
          if (theCommanditaire.isDefined) Some(theCommanditaire.get.id) else None,
          None,
          None
        )

        // A missing user inserts the campaign with an empty user name.
        val (idCampagne, result) = campaignDao.insert(3, campaignInput, if (user.isDefined) user.get else "")

        //Ajout des stations à la campagne
        val listeStationInput = stationsPlan.map(ls => CampaignStationInput(ls, None, None, None, None, None))
        // The stations are attached with no extra settings.
        campaignStationDao.insert(idCampagne, 3, listeStationInput)

        JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Stations has been add to campaign ", "", f)

        //Ajout des parametres à la campagne

        val listParamInput = if (myEchantillon.cdGroupeParametres.isDefined) {
          Some( myEchantillon.cdGroupeParametres.get.map( echanParam => {
            listeGroupeParametre.filter(grp => grp.CdGroupeParametres == echanParam).flatMap(grpparam => {
            grpparam.Analyse.map(ana => {
              CampaignParameterInput(
                Some(ana.CdParametre),
                Some(ana.CdUniteReference),
                None,
                Some(ana.CdFractionAnalysee),
                None,
                None)
            })
          })
          }).flatten )
        }else {None}
        campaignParameterDao.insert(idCampagne,listParamInput.get)

        JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "Parameters has been add to campaign ", "", f)


        // The plan reuses the same group selection and adds each analysis's InsituAna flag as
        // text.
        val parameterPlan = if (myEchantillon.cdGroupeParametres.isDefined) myEchantillon.cdGroupeParametres.get.map( echanParam => listeGroupeParametre.filter(grp => grp.CdGroupeParametres == echanParam).flatMap(
          grpparam => {
            grpparam.Analyse.map(ana => {
              CampaignParameterPlan(
                ana.CdParametre,
                Some(ana.CdFractionAnalysee),
                Some(ana.CdUniteReference),
                None,
                Some(ana.InsituAna.toString)
              )
            })
          })).flatten else Seq()

        //creation des plans
        val campaignsPlanInt = Seq(CampaignPlanInput(
          if (dateDebutApplicationDemand.isDefined && dateDebutApplicationDemand.get.length > 0 ) DateUtil.dateFormater.parseDateTime(dateDebutApplicationDemand.get) else new org.joda.time.DateTime(),
          if (dateFinApplicationDemande.isDefined && dateFinApplicationDemande.get.length > 0) DateUtil.dateFormater.parseDateTime(dateFinApplicationDemande.get) else new org.joda.time.DateTime(),
          None,
          stationsPlan,
          parameterPlan
        ))

        campaignPlanningDao.createPlan(idCampagne.toLong, campaignsPlanInt)

        // Without APPLICATION_URL, the logged dashboard link is only the relative path.
        val url = sys.env.getOrElse("APPLICATION_URL", "")
        JobParametersUtil.jobLog(jobExecutionId, JobState.INFO, "The campaign is created " + url + "/#/quality/campaign/" + idCampagne.toInt + "/dashboard", "", f)

      }

      }
    }

    // Failures are printed to stdout, written to the job log and rethrown. Inserts made before the
    // failure are not undone here.
    excelFunnelForm match {
      case Failure(error) => {
        println(error)
        JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Error while processing DAI file : " + error.getMessage, "", f)
        throw error
      }
      case Success(s) => None
    }
  }else{
  JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "The version of file is not good " + versionScenario, "", f)
      }
  }

  /**
   * Maps each Prelevement child to the model. DelaiPrel and CdSupport must be integers, otherwise
   * toInt throws and the whole DAI file fails. The payer and sampler are None only when their
   * elements are missing.
   */
  def getListePrelevement(xmlResult: NodeSeq): Seq[Prelevement] = {
    (xmlResult \ "Prelevement").map(prel => {
      Prelevement(
        cdPrelevement = (prel \ "CdPrelevement").text,
        referencePrel = Option((prel \ "ReferencePrel").text),
        datePrel = (prel \ "DatePrel").text,
        heurePrel = Option((prel \ "HeurePrel ").text),
        delaiPrel = (prel \ "DelaiPrel").text.toInt,
        dureePel = Option((prel \ "DureePrel").text),
        finalitePrel = Option((prel \ "FinalitePrel").text),
        risqueProduit = Option((prel \ "RisqueProduit").text),
        stationPrel = (prel \ "StationPrelevement").text,
        localPrel = (prel \ "LocalPrelevement").text,
        localExactPrel = Option((prel \ "LocalExactPrel").text),
        profPrel = Option((prel \ "ProfPrel").text),
        zoneverticalProspecte = Option((prel \ "ZoneverticalProspecte").text),
        cdSupport = (prel \\ "CdSupport").text.toInt,
        lblSupport = Option((prel \ "LblSupport ").text),
        natureProduit = Option((prel \ "NatureProduit").text),
        usageProduit = Option((prel \ "UsageProduit").text),
        normeProduit = Option((prel \ "NormeProduit").text),
        preleveur = if ((prel \ "Preleveur").isEmpty) None else Some(getInterlocuteur((prel \ "Preleveur"))),
        payeur = if ((prel \ "Payeur").isEmpty) None else Some(getInterlocuteur((prel \ "Payeur"))),
        mesureEnvironnementale = Option(getListeMesureEnvironnementale(prel)),
        echantilllon = getListeEchantillon(prel),
        commemoratif = Option(getCommemoratif(prel))
      )
    })
  }

  //Recup de la liste des echantillons
  def getListeEchantillon(xmlResult: NodeSeq): Seq[Echantillon] = (xmlResult \ "Echantillon").map(echan => new Echantillon(
    refEchantillonCommanditaire = Option((echan \ "RefEchantillonCommanditaire").text),
    cdGroupeParametres = {
      // Collects each group code of the Echantillon. The list is wrapped in Some even when it is
      // empty.
      val listGrpParam = (echan \ "GroupeParametres").map(grp => {
        (grp \ "CdGroupeParametres").text
      })
      Option(listGrpParam)
    },
    laboratoire = getInterlocuteur((echan \ "Laboratoire")),
    analyse = Option(getListeAnalyses(echan \ "Analyse")),
    commemoratif = Option(getCommemoratif(echan \ "Commemoratif"))
  ))

  //Recup de la liste des Commemoratif
  def getCommemoratif(xmlResult: NodeSeq): Seq[Commemoratif] = (xmlResult \ "Commemoratif").map(commemo => new Commemoratif(
    cdCommemoratif = (commemo \ "cdCommemoratif").text,
    lbCommemoratif = Option((commemo \ "lbCommemoratif").text),
    dsCommemoratif = Option((commemo \ "dsCommemoratif").text),
    valCommoratif = (commemo \ "valCommoratif").text
  ))

  //Recup de la liste des MesureEnvironnementale
  def getListeMesureEnvironnementale(xmlResult: NodeSeq): Seq[MesureEnvironnementale] = (xmlResult \ "MesureEnvironnementale").map(mesE => new MesureEnvironnementale(
    CdParametre = (mesE \\ "CdParametre").text,
    NomParametre = Option((mesE \\ "NomParametre").text),
    CdMethode = Option((mesE \\ "CdMethode").text),
    NomMethode = Option((mesE \\ "NomMethode").text),
    CdUniteReference = (mesE \\ "CdUniteReference").text,
    LbUniteReference = Option((mesE \\ "LbUniteReference").text),
    SymUniteReference = Option((mesE \\ "SymUniteReference").text)
  ))

  //Recup liste des analyses
  def getListeAnalyses(xmlResult: NodeSeq): Seq[Analyse] = (xmlResult \ "Analyse").map(ana => new Analyse(
    InsituAna = (ana \ "InsituAna").text.toInt,
    CommentairesAna = Option((ana \\ "CommentairesAna").text),
    CdParametre = (ana \\ "CdParametre").text,
    NomParametre = Option((ana \\ "NomParametre").text),
    CdFractionAnalysee = (ana \\ "CdFractionAnalysee").text,
    LbFractionAnalysee = Option((ana \\ "LbFractionAnalysee").text),
    CdMethode = Option((ana \\ "CdMethode").text),
    NomMethode = Option((ana \\ "NomMethode").text),
    CdUniteReference = (ana \\ "CdUniteReference").text,
    LbUniteReference = Option((ana \\ "LbUniteReference").text),
    SymUniteReference = Option((ana \\ "SymUniteReference").text)
  ))

  //Recup de la liste des GroupeParametres
  def getListeGroupeParametre(xmlResult: Elem): Seq[GroupeParametres] = {
    (xmlResult \ "GroupeParametres").map(grpParam => {
      // Analyses are read from each GroupeParametres node. The payer is set only when its text is
      // not empty.
      val listeAnalyse: Seq[Analyse] =  getListeAnalyses(grpParam)
      GroupeParametres(
        (grpParam \ "CdGroupeParametres").text,
        (grpParam \ "LbGroupeParametres").text,
        if ((grpParam \ "Payeur").text.isEmpty) None else Some(getInterlocuteur((grpParam \ "Payeur"))),
        listeAnalyse
      )
    })
  }

  // Recup de la liste des intervenant
  def getListeInterlocuteur(xmlResult: Elem, filtre: String): Seq[Interlocuteur] = (xmlResult \ filtre).map(intervenant => getInterlocuteur(intervenant))

  /**
   * Sorts the code by its schemeAgencyID attribute. Example: <CdIntervenant
   * schemeAgencyID="SIRET">X</CdIntervenant> gives (Some("X"), None), and any other agency gives
   * neither. All the descriptive fields are always Some, possibly of an empty string.
   */
  def getInterlocuteur(xmlResult: NodeSeq): Interlocuteur = {
    val cdIntervenant = (xmlResult \ "CdIntervenant")
    val (siret, sandre) = (cdIntervenant \ "@schemeAgencyID").text match {
      case "SANDRE" => (None, Some(cdIntervenant.text))
      case "SIRET" => (Some(cdIntervenant.text), None)
      case _ => (None, None)
    }
    val momIntervenant = Option((xmlResult \ "NomIntervenant").text)
    val nomService = Option((xmlResult \\ "NomService").text)
    val nomContact = Option((xmlResult \\ "NomContact").text)
    val mnIntervenant = Option((xmlResult \ "MnIntervenant").text)
    val rueIntervenant = Option((xmlResult \ "RueIntervenant").text)
    val villeIntervenant = Option((xmlResult \ "VilleIntervenant").text)
    val depIntervenant = Option((xmlResult \ "DepIntervenant").text)
    val cPIntervenant = Option((xmlResult \ "CPIntervenant").text)
    Interlocuteur(
      siret,
      sandre,
      momIntervenant,
      nomService,
      nomContact,
      mnIntervenant,
      rueIntervenant,
      villeIntervenant,
      depIntervenant,
      cPIntervenant
    )
  }

  /**
   * Reads the StationPrelevement children of the root. Coordinates and altitude become Double only
   * when non-empty, and non-numeric text throws. The projection is kept as text.
   */
  def getStationDAI(xmlResult: Elem): Seq[stationPrelevement] = {
    (xmlResult \ "StationPrelevement").map(station => {
      val cdStationPrelevement = (station \ "CdStationPrelevement").text
      val lbStationPrelevement = (station \ "LbStationPrelevement").text
      val adresseStationPrelevement = Option((station \ "AdresseStationPrelevement").text)
      val coordXStationPrelevement = Option((station \ "CoordXStationPrelevement").text)
      val coordYStationPrelevement = Option((station \ "CoordYStationPrelevement").text)
      val altitudeStationPrelevement = Option((station \ "AltitudeStationPrelevement").text)
      val projectAltiStationPrelevement = Option((station \ "ProjectAltiStationPrelevement").text)
      val cdCommune = (station \ "Commune" \ "CdCommune").text
      val lbCommune = Option((station \ "Commune" \ "LbCommune").text)
      // Always Some. Every station therefore needs a LocalPrelevement with a numeric
      // schemeAgencyID, or getLocalPrelevement throws.
      val local = Some(getLocalPrelevement(station \ "LocalPrelevement"))

      stationPrelevement(
        cdStationPrelevement,
        lbStationPrelevement,
        adresseStationPrelevement,
        if (coordXStationPrelevement.isDefined && coordXStationPrelevement.get.length > 0 ) Some(coordXStationPrelevement.get.toDouble) else None,
        if (coordYStationPrelevement.isDefined && coordYStationPrelevement.get.length > 0 ) Some(coordYStationPrelevement.get.toDouble) else None,
        if (altitudeStationPrelevement.isDefined && altitudeStationPrelevement.get.length > 0 ) Some(altitudeStationPrelevement.get.toDouble) else None,
        projectAltiStationPrelevement,
        cdCommune,
        lbCommune,
        local
      )
    })
  }

  def getLocalPrelevement(local: NodeSeq): LocalPrelevement = {

    val CdLocalPrelevement = (local \ "CdLocalPrelevement").text
    // Missing or non-numeric attribute text throws NumberFormatException, which fails the whole
    // DAI file.
    val schemeAgencyID = (local \ "CdLocalPrelevement" \ "@schemeAgencyID").text.toInt
    val LbLocalPrelevement = (local \ "LbLocalPrelevement").text
    val TypeLocalPrelevement = Option((local \ "TypeLocalPrelevement").text)
    val CoordXLocalPrelevement = Option((local \ "CoordXLocalPrelevement").text)
    val CoordYLocalPrelevement = Option((local \ "CoordYLocalPrelevement").text)
    val AltMinLocalPrelevement = Option((local \ "AltMinLocalPrelevement").text)
    val ProjAltiLocalPrelevement = Option((local \ "ProjAltiLocalPrelevement").text)
    val cdCommune = Option((local \ "Commune" \ "CdCommune").text)
    val lbCommune = Option((local \ "Commune" \ "LbCommune").text)
    return LocalPrelevement(CdLocalPrelevement ,
      schemeAgencyID,
      LbLocalPrelevement,
      TypeLocalPrelevement,
      CoordXLocalPrelevement,
      CoordYLocalPrelevement,
      AltMinLocalPrelevement,
      ProjAltiLocalPrelevement,
      cdCommune,
      lbCommune
    )
  }

  /**
   * Runs under job execution 0 (none) and without user, so the campaign is inserted with user ""
   * and the contributors with no user. The temp file is deleted whether or not processFileDAI returns normally.
   */
  def executeImportFichierDAI(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[EdilaboIntegrationParameter].fold(
      err => {
        LogUtil.error("Error validate Json to execute integration :\n" + JsError.toJson(err).toString())
        Json.obj("error" -> 400).toString()
      },
      read => {
        // Invalid Base64 throws before the temp file is written.
        val data: Array[Byte] = Base64.getDecoder.decode(read.fileContent)
        val path: Path = Files.write(Files.createTempFile("tmp_edilabo", ".xml"), data)
        val file = new File(path.toUri)
        try {
        // external entities and DTDs are never fetched
        val parserFactory = SAXParserFactory.newInstance()
        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        val xmlResult = XML.withSAXParser(parserFactory.newSAXParser()).loadFile(file)

        val stationIntegrationValue = false
        val dataIntegration = true
        val dataFullIntegration = false

        // processFileDAI rethrows its own failures, so they propagate out of this method once the
        // finally block has deleted the file. A wrong scenario version is only logged and still
        // returns success.
        processFileDAI(
          xmlResult,
          Some(0L),
          file.getName,
          None
        )
        } finally {
        // Delete the file
        Files.delete(path)
        }

        // Success is returned only when processFileDAI did not throw.
        Json.obj("success" -> 200).toString()
      }
    )
  }
}
