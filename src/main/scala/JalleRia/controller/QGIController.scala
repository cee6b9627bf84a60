/*
 * Runs quality-data import jobs received as JSON messages. Each message becomes JobParameters; the
 * upload directory is unzipped, files are picked by name pattern, and each file is read into rows
 * by ExcelToCSVUtil. For each row, a header map (field code to column index) locates the station,
 * which is found, updated or created in the database. The row is then added to an operation whose
 * key is built from its sample fields, and QGI_ReadAnalysis supplies the analyses. After a file is
 * read, its operations are grouped by station and handed to QuavoTroDao.importQuality, and
 * processed files can finally be renamed.
 */
package JalleRia.controller

import java.io.File
import javax.inject.{Inject, Singleton}

import JalleRia.Model.{PiveauParameters, QGIFilter, QGIParameters}
import JalleRia.constants._
import JalleRia.itf.QGIDao
import anorm.{NamedParameter, SQL, SqlStringInterpolation}
import api.Model
import fr.aquasys.daeau.quality.sample.SampleImport
import fr.aquasys.daeau.job.itf.JobFileDao
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.daeau.quality.domain.QualitometerWithLinks
import fr.aquasys.daeau.quality.itf.QualitometerDao
import fr.aquasys.daeau.quality.model.QualitometerPoint
import fr.aquasys.daeau.quality.operation.{CompleteOperationImport, OperationImport}
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.readFileUtil.ReadFileParams
import fr.aquasys.utils.{FileUtil, JobLogUtil, JobUtil, MathUtil}
import fr.aquasys.utils.readFileUtil.{ExcelToCSVUtil, FileData}
import quavoTro.itf.QuavoTroDao
import quavoTro.model.ImportOptions
import model.ImportQualityDefaultValue
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{JsError, JsValue, Json}

import scala.collection.mutable
import util.ZipUtil

/**
 * The whole constructor parameter list is marked implicit, so every injected collaborator is also
 * in implicit scope inside the class body.
 */
@Singleton
class QGIController @Inject()(implicit LogUtil: LogUtil,
                              jobLogUtil: JobLogUtil,
                              qualitometerDao: QualitometerDao,
                              ExcelToCSVUtil: ExcelToCSVUtil,
                              QuavoTroDao: QuavoTroDao,
                              JobFileDao: JobFileDao,
                              database: Database,
                              qGIDao: QGIDao) extends Model{

  /**
   * Gives the Model base the topic key; execute below tells apart the concrete routing keys that
   * arrive on it.
   */
  override def getRoutingKey(): String = {
    IntegrationEngineRouting.INTEGRATION_QGI_TOPIC
  }

  /**
   * Only records the exception message as an ERROR entry for the execution; nothing is rethrown.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    jobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  /**
   * The String results of the two handlers are discarded here. An unknown key is only logged at
   * info level and nothing else happens.
   */
  override def execute(routingKey: String, message: JsValue): Unit =  {
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_QGI_SIAPLAB => executeSiapLab(message)
      case IntegrationEngineRouting.INTEGRATION_QGI_PIVEAU => executePiveau(message)
      case key: String => LogUtil.info("Bad routing key => " + key)
    }
  }
  /**
   * Builds two parameter sets from the single stored QGIParameters. They share its directory,
   * rename flag, campaign, defaults and dept, but each gets a fixed file prefix and a fixed
   * header-to-column layout. It returns a JSON string: error 400 for invalid JSON or a failed
   * unzip, success 200 otherwise.
   */
  def executeSiapLab(message: JsValue): String = {
    message.validate[JobParameters].fold(
      error => {
        LogUtil.error("Error validate Json to execute Generic Quality Import model :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      jobParameters => {
        val jobExecutionId = jobParameters.jobExecutionId
        // Plain string concatenation with no separator added: "/data" + "/job1" gives
        // "/data/job1". Without UPLOAD_DIRECTORY the path is relative to the working directory.
        val baseDir = sys.env.getOrElse("UPLOAD_DIRECTORY", "")
        val directory = baseDir + jobParameters.path.getOrElse("")
        val filters = JobUtil.getFilters(jobParameters, jobExecutionId, jobLogUtil, new QGIFilter())
        // .head throws if no parameter set is stored, and that exception leaves this method.
        val parametersOld = JobUtil.getParameters[QGIParameters](jobParameters, jobExecutionId, jobLogUtil).head
        // Keys are field codes and values are zero-based column indexes into each parsed row. The
        // largest index here is 20, so threatmentFile asks the reader for 21 columns.
        val headers1 = Map("PRL.2" -> 0, "STQ.4" -> 1, "STQ.2" -> 3, "STQ.3" -> 4, "STQ.6" -> 5, "STQ.26" -> 7, "STQ.11" -> 10, "STQ.12" -> 11, "PRL.5" -> 15,
          "PRL.6" -> 16, "STQ.21" -> 19, "STQ.121" -> 20)
        // Second row layout; its largest index, 7, makes the reader read 8 columns.
        val headers2 = Map("PRL.2" -> 0, "STQ.2" -> 1, "ALQ.2" -> 2, "ALQ.104" -> 3, "ALQ.9" -> 4, "ALQ.12" -> 5, "ALQ.14" -> 6, "PRL.5" -> 7)
        // The pattern "SIAPLABP*" splits on "*" into the single piece "SIAPLABP", so
        // getFilesToProcess keeps only names starting with it.
        val parameter1 = QGIParameters(parametersOld.directory, Some("SIAPLABP*"), parametersOld.renameFile, parametersOld.campagnId, Some(headers1),
          parametersOld.qualityDefaultValue, parametersOld.stationArs, dept = parametersOld.dept, importMode = parametersOld.importMode)
        val parameter2 = QGIParameters(parametersOld.directory, Some("SIAPLABR*"), parametersOld.renameFile, parametersOld.campagnId, Some(headers2),
          parametersOld.qualityDefaultValue, parametersOld.stationArs, dept = parametersOld.dept)

        // Unzipping must succeed before any file is listed, because the listing below reads the
        // unzipped directory.
        if (!ZipUtil.unzipFiles(directory)(jobLogUtil, jobExecutionId)) {
          Json.obj("error" -> 400).toString
        } else {
          // When the job carries no user, the import is recorded under "JOB_PIVEAU_USER".
          ProcessFile(jobParameters, Seq(parameter1, parameter2), filters, jobExecutionId, jobParameters.user.getOrElse("JOB_PIVEAU_USER"))
          Json.obj("success" -> 200).toString
        }
      }
    )
  }

  /**
   * Turns the stored PiveauParameters into one QGIParameters and one QGIFilter, then follows the
   * same unzip-then-process path as executeSiapLab, returning the same 400/200 JSON strings.
   */
  def executePiveau(message: JsValue): String = {
    message.validate[JobParameters].fold(
        error => {
          LogUtil.error("Error validate Json to execute Generic Qaulity Import model :\n" + JsError.toJson(error).toString())
          Json.obj("error" -> 400).toString
        },
        jobParameters => {
          val jobExecutionId = jobParameters.jobExecutionId
          val baseDir = sys.env.getOrElse("UPLOAD_DIRECTORY", "")
          val directory = baseDir + jobParameters.path.getOrElse("")
          val parametersOld = JobUtil.getParameters[PiveauParameters](jobParameters, jobExecutionId, jobLogUtil).head
          // Each fileLink entry maps a field reference to a column, and toMap keeps the last entry
          // when a reference repeats. With no fileLink the map is empty. headers.values.max then
          // throws in threatmentFile, and the per-file catch logs that as a reading error.
          val headers1 = parametersOld.fileLink match {
            case Some(fl) => fl.map(mr => (mr.reference, mr.column)).toMap
            case _ =>Map[String, Int]()
          }
          val qualityDefaultValueParam = Some(ImportQualityDefaultValue(
            parametersOld.sampler, parametersOld.producer, parametersOld.labo, parametersOld.support, parametersOld.fraction,
            parametersOld.status, parametersOld.qualification))
          // QGIFilter is built positionally, so the argument order must match its constructor.
          // hasHeader is Some(true) only when nbHeaders > 0. Each separator flag is a substring
          // test: separator "comma,pipe" sets comma and pipe to Some(true) and the rest to
          // Some(false), while no separator leaves all five None.
          val filters = QGIFilter(None, None, if (parametersOld.nbHeaders.getOrElse(0) > 0) Some(true) else None, parametersOld.nbHeaders,
            parametersOld.rename, parametersOld.dontProcessFilesInLogs, None, parametersOld.separator, None,
            checkSeparator("comma", parametersOld.separator), checkSeparator("semicolon", parametersOld.separator), checkSeparator("tabulation", parametersOld.separator),
            checkSeparator("pipe", parametersOld.separator), checkSeparator("space", parametersOld.separator), parametersOld.sheet, None, None, parametersOld.lineCondition,
            parametersOld.lineValue)
          val parameter = QGIParameters(parametersOld.directory, parametersOld.filter, parametersOld.rename, parametersOld.campaignId.map(_.toInt),
            Some(headers1), qualityDefaultValueParam, createStation = parametersOld.create, importMode = parametersOld.importMode)

          if (!ZipUtil.unzipFiles(directory)(jobLogUtil, jobExecutionId)) {
            Json.obj("error" -> 400).toString
          } else {
            ProcessFile(jobParameters, Seq(parameter), filters, jobExecutionId, jobParameters.user.getOrElse("JOB_PIVEAU_USER"))
            Json.obj("success" -> 200).toString
          }
        }
      )
  }

  /**
   * Processes every stored parameter set as-is, without rewriting headers or filters. If unzipping
   * fails, nothing is processed and no result is returned.
   */
  def execute(message: JsValue): Unit = {
    message.validate[JobParameters].fold(
      error => {
        LogUtil.error("Error validate Json to execute Generic Qaulity Import model :\n" + JsError.toJson(error).toString())
      },
      jobParameters => {
        val jobExecutionId = jobParameters.jobExecutionId
        val baseDir = sys.env.getOrElse("UPLOAD_DIRECTORY", "")
        val filters = JobUtil.getFilters(jobParameters, jobExecutionId, jobLogUtil, new QGIFilter())
        val parameters = JobUtil.getParameters[QGIParameters](jobParameters, jobExecutionId, jobLogUtil)
        val directory = baseDir + jobParameters.path.getOrElse("")

        if(ZipUtil.unzipFiles(directory)(jobLogUtil, jobExecutionId)) {
          ProcessFile(jobParameters, parameters, filters, jobExecutionId, jobParameters.user.getOrElse("JOB_PIVEAU_USER"))
        }
      }
    )
  }

  /**
   * Each parameter set scans its own subdirectory with its own name filter and reads the matching
   * files. If any set has renameFile true, or the filter asks to rename processed files, a second
   * pass runs after all sets are done: it lists the files again, marks them processed and renames
   * them. END_DATA is logged last in every case.
   */
  def ProcessFile(
                   jobParameters: JobParameters, parameters: Seq[QGIParameters], filters: QGIFilter,
                   jobExecutionId: Long, user: String
                 ): Unit = {

    val baseDir = sys.env.getOrElse("UPLOAD_DIRECTORY", "")
    val directory = FileUtil.toPath(FileUtil.toPath(baseDir) + jobParameters.path.getOrElse(""))
    val checkRename = parameters.map(stationParameters => stationParameters.renameFile.isDefined && stationParameters.renameFile.get)
    // One true flag is enough to rename files for every set, not only for the set that asked.
    val renameFile = checkRename.contains(true) || filters.renameProcessedFiles.contains(true)

    parameters.foreach(stationParameters => {
      val jobExecutionId = jobParameters.jobExecutionId
      val subDir = stationParameters.directory.getOrElse("")
      val filesToProcess = getFilesToProcess(directory + subDir, jobParameters, stationParameters, filters, "*")
      LogUtil.debug(s"nombre de fichiers à traiter apres le filtre des logs : ${filesToProcess.length}")
      jobLogUtil.log(jobExecutionId, JobState.INFO, s"nombre de fichiers à traiter apres le filtre des logs : ${filesToProcess.length}", " ")

      // For a manual import getFilesToProcess already returns one element, so this branch is taken
      // even without a real directory listing.
      if (filesToProcess.nonEmpty || jobParameters.isManualImport.contains(true)) {

        threatmentFile(stationParameters, filters, filesToProcess, jobParameters, user)
      } else {
        jobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No files to process (due to filter or files found on job logs)", "")
      }
    })

    // Renaming waits until every set has read its files, so a file matched by several patterns is
    // read once per set before it is renamed. The second listing passes inLogs = false, so files
    // skipped earlier because they were in the logs are renamed too.
    if(renameFile){
      val now = new DateTime()
      parameters.foreach(stationParameters => {
        val subDir = stationParameters.directory.getOrElse("")
        val filesToProcess = getFilesToProcess(directory + subDir, jobParameters, stationParameters, filters, "*", inLogs = false)
        filesToProcess.foreach(f => {
          jobLogUtil.setFileProcessed(f, jobExecutionId)
          // The new name is the absolute path plus "." plus the formatted time plus ".DONE".
          // renameTo returns false on failure, which is only logged as a WARNING and does not stop
          // the loop.
          if(!f.renameTo(new File(f.getAbsolutePath + "." + now.toString("YYYMMddHHmmss") + ".DONE"))) {
            LogUtil.error("Error to rename file " + f)
            jobLogUtil.log(jobExecutionId, JobState.WARNING, s"Error to rename file ${f.getName}", " ")
          }
        })
      })
    }
    jobLogUtil.log(jobExecutionId, JobState.END_DATA, "   ", "")
  }

  /**
   * Reads each file row by row into dataMap and then imports its operations station by station.
   * Once a row fails, parsingErrorFound makes the rest of that file's rows do nothing. The
   * operations gathered so far are still imported, because the import loop runs after both try
   * blocks.
   */
  def threatmentFile(
                             stationParameters: QGIParameters,filters: QGIFilter, filesToProcess: Seq[File], jobParameters: JobParameters, user: String): Unit = {
    filesToProcess.foreach(f => {
      val jobExecutionId = jobParameters.jobExecutionId
      // The abort check runs once per file, not once per row.
      jobLogUtil.checkExecutionAbort(jobExecutionId)
      jobLogUtil.log(jobExecutionId, JobState.INFO, s"File  : ${f.getName}", " ", f.getName)
      // Key: the operation hash built below; value: the station code and the operation with its
      // analyses. A new map is made for each file, so operations never merge across files.
      val dataMap = new mutable.HashMap[String, (String, CompleteOperationImport)]()
      // This .get sits outside the try, so a set without headers escapes the per-file error
      // handling and stops ProcessFile.
      val headers = stationParameters.headers.get
      var parsingErrorFound = false

      try {
        // One more than the highest mapped column: {0, 3, 7} gives 8. An empty header map throws
        // here, and the outer catch logs the error.
        val nbHeadersMax = headers.values.max + 1
        val readFileParams = ReadFileParams(Some(nbHeadersMax), None, filters.hasHeader, filters.nbHeaders, filters.sheet, None,
          filters.commaSeparator, filters.semicolonSeparator, filters.tabulationSeparator, filters.spaceSeparator, if (filters.pipeSeparator.contains(true)) Some("|") else None)
        val allFileData = ExcelToCSVUtil.readFile(f.getAbsolutePath, readFileParams, "", Some(jobExecutionId))
        // The station lookup block below runs whenever a row's code differs from this value,
        // ignoring case.
        var oldCodeStationIdx = "0"
        val defaultValue = stationParameters.qualityDefaultValue.getOrElse(ImportQualityDefaultValue())
        val createStation = stationParameters.createStation.getOrElse(false)
        val stationArs = stationParameters.stationArs.getOrElse(false)
        // These vars keep their values from row to row, so a row that skips the lookup block
        // reuses the previous row's stationId.
        var codeBss: String = ""
        var codeBssWithoutDesignation = ""
        var stationId = 0
        // On this branch setFileProcessed is not called.
        if (allFileData.isEmpty) {
          jobLogUtil.log(jobExecutionId, JobState.ERROR, s"This file is null : ${f.getName}", "", f.getName)
        } else {
          jobLogUtil.log(jobExecutionId, JobState.INFO, s"File being processed  : ${f.getName}", " ", f.getName)
          val nbHeaders = if (filters.hasHeader.getOrElse(true)) filters.nbHeaders.getOrElse(1) else 0

          for((csvLine, lineIndexWithoutHeaders) <- allFileData.zipWithIndex) {
            val lineIndex = lineIndexWithoutHeaders + nbHeaders + 1
            if (!parsingErrorFound) {
              // emptyLine tests only the first cell, so a row with a blank first cell is skipped
              // even if later cells hold data.
              if (csvLine.nonEmpty && !emptyLine(csvLine)) {
                // lineCondition is a column index, and the row is kept only if that cell's text is
                // listed in lineValue. A missing cell is compared as "pas de valeur". With
                // lineCondition set and no lineValue, every row is rejected. This lookup sits
                // outside the inner try, so an index past the row end goes to the outer catch and
                // ends the file.
                if (filters.lineCondition.isEmpty || filters.lineValue.getOrElse(Seq()).contains(csvLine(filters.lineCondition.get).stringValue.getOrElse("pas de valeur"))) {
                  try {
                    // Uses the STATION_CODE column, or the ALQ_3 column when STATION_CODE is not
                    // mapped (see dropWhileHead).
                    val codeStationIndex = getIndexFromConstant(StationConstants.STATION_CODE :: AnalysisConstants.ALQ_3 :: Nil, headers)
                    val codeStation = getStringFromIndex(csvLine, codeStationIndex)
                    if (codeStation.isEmpty) {
                      jobLogUtil.log(jobExecutionId, JobState.INFO, s"Code station is not defined on the line : $lineIndex", "", f.getName)
                    } else {
                      val typeStationIdx = getStringFromIndex(csvLine, getIndexFromConstant(List(StationConstants.STATION_TYPE), headers))
                      // The cases are tested in order and the first match gives the numeric type.
                      // An unmapped or unlisted value gives None, so no type is written to the
                      // station.
                      val typeStation = typeStationIdx match {
                        case Some(typ) if Seq("A", "N1", "N2", "PO", "EB", "PI", "TH", "DY", "T2", "T").contains(typ) => Some(5d)
                        case Some(typ) if Seq("B", "MI", "T1").contains(typ) => Some(0d)
                        case Some(typ) if Seq("A1", "A2", "A3").contains(typ) => Some(1d)
                        case Some(typ) if Seq("CD", "B2").contains(typ) => Some(6d)
                        case Some(typ) if Seq("S", "T").contains(typ) => Some(7d)
                        case _ => None
                      }
                      val dept = getStringFromIndex(csvLine, getIndexFromConstant(List(StationConstants.STATION_DEPT), headers))
                      val analysisDateIdx = getDateFromIndex(csvLine, getIndexFromConstant(AnalysisConstants.ALQ_10 :: Nil, headers))
                      val dateSampleTemplIdx = getDateFromIndex(csvLine, getIndexFromConstant(List(OperationConstants.OPP_3), headers))
                      val codeSandreSupportIdx = getStringFromIndex(csvLine, getIndexFromConstant(List(OperationConstants.OPP_4), headers))
                      val weatherIdx = getStringFromIndex(csvLine, getIndexFromConstant(List(OperationConstants.OPP_7), headers))

                      if(!oldCodeStationIdx.equalsIgnoreCase(codeStation.get)) {
                        // With stationArs set and a code shorter than 13 characters, the code is
                        // prefixed with the department. Codes shorter than 10 characters are first
                        // left-padded with zeros to 10: dept "75" and "1234567" give
                        // "750001234567". For 11 or 12 characters, take gets a negative count and
                        // pads nothing. Every branch turns "+" and ":" into "_".
                        val codeBSSwithzerosAgauche = if (stationArs && codeStation.get.size < 13) {
                          if(codeStation.get.size == 10){
                            dept.getOrElse("") + codeStation.get.replace("+", "_").replace(":", "_")
                          } else{
                            dept.getOrElse("") + "000000000000".take(10 - codeStation.get.size) + codeStation.get.replace("+", "_").replace(":", "_")
                          }
                        } else codeStation.get.replace("+", "_").replace(":", "_")

                        val codeInterne = getStringFromIndex(csvLine, getIndexFromConstant(List(StationConstants.STATION_INTERNE), headers))
                        // Keeps the part before the first "/": "12345/X" becomes "12345".
                        codeBssWithoutDesignation = codeBSSwithzerosAgauche.split("/").head
                        // manageStation finds, updates or creates the station. getCodeBSS then
                        // repeats the lookup so that the stored code, when found, replaces the
                        // computed one.
                        stationId = manageStation(codeInterne, Some(codeBssWithoutDesignation), csvLine, headers, typeStation, jobExecutionId, createStation, f.getName)
                        val realBssCodeInBase = getCodeBSS(codeInterne, Some(codeBssWithoutDesignation), jobExecutionId.toInt, f.getName)
                        if(realBssCodeInBase.nonEmpty) {
                          codeBssWithoutDesignation = realBssCodeInBase
                        }
                        // codeBss changes only when a station id was obtained; otherwise it keeps
                        // the previous row's value.
                        if (stationId > 0)
                          codeBss = codeBSSwithzerosAgauche
                      }
                      val dtePrev = getDatePrelevement(csvLine, headers, analysisDateIdx)
                      val parametre = getStringFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_9), headers))
                        .orElse(getStringFromIndex(csvLine, getIndexFromConstant(List(ParamConstants.PARAMETRE2), headers)))
                        .orElse(getStringFromIndex(csvLine, getIndexFromConstant(List(ParamConstants.PARAMETRE3), headers)))
                        .orElse(getStringFromIndex(csvLine, getIndexFromConstant(List(ParamConstants.PARAMETRE100), headers)))
                      // Rows with neither a sample date nor a parameter are skipped silently. Any
                      // other row needs a resolved station, or it throws at the else below and
                      // stops the file.
                      if (!(dtePrev.isEmpty && parametre.isEmpty)) {
                        if (stationId > 0) {
                          // Logs progress every 500th line number; the message shows lineIndex +
                          // 1.
                          if (lineIndex % 500 == 0)
                            jobLogUtil.log(jobExecutionId, JobState.INFO, s"Reading line n° ${lineIndex + 1}", codeStation.get, f.getName)

                          // The first mapped, non-blank column wins, then the default support
                          // value, then "3". The result is always a non-empty string.
                          val support = getStringFromIndex(csvLine, getIndexFromConstant(List(SampleConstants.PRL_15), headers))
                            .orElse(getStringFromIndex(csvLine, getIndexFromConstant(List(SupportConstants.SUPPORT), headers)))
                            .orElse(defaultValue.support.map(Integer.toString(_)))
                            .getOrElse("3")

                          val contributorSampler = getStringFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_26), headers))
                            .orElse(getStringFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_7), headers)))
                            .orElse(getStringFromIndex(csvLine, getIndexFromConstant(List(SampleConstants.PRL_19), headers)))
                            .orElse(getStringFromIndex(csvLine, getIndexFromConstant(List(SampleConstants.PRL_7), headers)))

                          val numOrdreAnalyse = getStringFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_23), headers))
                          val refSamplingLabo = getStringFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_104), headers))
                          val refSamplingProducer = getStringFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_105), headers))

                          // Tries ALQ_22, then the literal code "FAN.2", then the default
                          // fraction.
                          val fraction = getStringFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_22), headers))
                            .orElse(getStringFromIndex(csvLine, getIndexFromConstant(List("FAN.2"), headers)))
                            .orElse(defaultValue.fraction.map(Integer.toString(_)))

                          val codeProducteur = getStringFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_8), headers))
                            .orElse(getStringFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_25), headers)))

                          val qpIdentifier = getStringFromIndex(csvLine, getIndexFromConstant(List(PointsConstants.POINT_IDENTIFIER), headers))
                          val qpCode = getStringFromIndex(csvLine, getIndexFromConstant(List(PointsConstants.POINT_CODE), headers))
                          val qpStartDepth = getValueFromIndex(csvLine, getIndexFromConstant(List(PointsConstants.POINT_START_DEPTH), headers))
                          val qpEndDepth = getValueFromIndex(csvLine, getIndexFromConstant(List(PointsConstants.POINT_END_DEPTH), headers))
                          // Joins start and end depth with ":", leaving a missing side empty, so
                          // no depth at all gives ":".
                          val qpDepth = qpStartDepth.map(MathUtil.roundAt2(_).toString).getOrElse("") + ":" +
                            qpEndDepth.map(MathUtil.roundAt2(_).toString).getOrElse("")

                          val labo = getStringFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_19), headers))
                            .orElse(getStringFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_24), headers)))

                          val method = getStringFromIndex(csvLine, getIndexFromConstant(List(SampleConstants.PRL_16), headers))
                          val methodId = method.flatMap(m => scala.util.Try(m.toInt).toOption)

                          val dte = getDatePrelevement(csvLine, headers, analysisDateIdx)

                          // Without a date the row only gets a WARNING and contributes no
                          // operation; the row is not treated as an error.
                          if (dte.isEmpty) {
                            jobLogUtil.log(jobExecutionId, JobState.WARNING, s"Undefined sample date on line $lineIndex", codeStation.get, f.getName)
                          } else {
                            // sampleDate station producer support campaign qpIdentifier qpCode/qpDepth
                            val hashOperation = dte.get.getMillis + ":" + stationId + ":" + codeProducteur.orElse(defaultValue.producer.map(Integer.toString(_))) + ":" +
                              support + ":" + stationParameters.campagnId + ":" + qpIdentifier + ":" + qpCode + qpDepth

                            // The block runs only for the first row of a group, so only that row
                            // supplies operation, sample and point fields. Later rows add analyses
                            // only.
                            val (_, c) = dataMap.getOrElse(hashOperation, {

                              val totalLength = getValueFromIndex(csvLine, getIndexFromConstant(List(PointsConstants.POINT_TOTAL_LENGTH), headers))
                              val flowWidth = getValueFromIndex(csvLine, getIndexFromConstant(List(PointsConstants.POINT_FLOW_WIDTH), headers))
                              val weather = getStringFromIndex(csvLine, getIndexFromConstant(List(OperationConstants.OPP_7), headers))
                              val prl109 = getStringFromIndex(csvLine, getIndexFromConstant(List(SampleConstants.PRL_109), headers))
                              val defaultProducer = if (codeProducteur.isEmpty) defaultValue.producer else None
                              val prl108 = getStringFromIndex(csvLine, getIndexFromConstant(List(SampleConstants.PRL_108), headers))
                              val defaultSampler = if (contributorSampler.isEmpty) defaultValue.sampler else None
                              val prl107 = getStringFromIndex(csvLine, getIndexFromConstant(List(SampleConstants.PRL_107), headers))
                              // A support value that cannot be read as a Double throws with the
                              // line number, and the row catch stops the file.
                              val supportValue = Some(scala.util.Try(support.toDouble).toOption.getOrElse(throw new Exception(s"Support can't be cast to Double : $support on line $lineIndex")))
                              // A numeric method gives its id. A non-numeric method falls back to
                              // the default method, and no method at all gives None.
                              val methodValue = methodId.orElse(if (method.isEmpty) None else defaultValue.method)
                              val contactPrev = defaultValue.contactPrev.map(_.toDouble)
                              val contactDeterminateur = defaultValue.contactDeterminateur.map(_.toDouble)
                              val prl102 = getStringFromIndex(csvLine, getIndexFromConstant(List(SampleConstants.PRL_102), headers))
                              val campaign = stationParameters.campagnId.map(_.toDouble)

                              val operationImport = OperationImport(stationId, 0d, dte.get, totalLength, flowWidth,
                                weather = weather, determiner = defaultValue.determiner, prl109 = prl109,
                                producer = defaultProducer, producerCode = codeProducteur, prl108 = prl108,
                                sampler = defaultSampler, samplerCode = contributorSampler, prl107 = prl107,
                                support = supportValue, method = methodValue, methodCode = method,
                                contactPrev = contactPrev, contactDeterminateur = contactDeterminateur,
                                jobExecutionId = Some(jobExecutionId), prl102 = prl102, network = None, campaign = campaign)

                              val prl13 = getStringFromIndex(csvLine, getIndexFromConstant(List(SampleConstants.PRL_13), headers))
                              // Defaults for producer, sampler and labo are used only when the row
                              // has no code of its own, so a row never carries both.
                              val sampleProducer = if (codeProducteur.isEmpty) defaultValue.producer else None
                              val prl2 = getStringFromIndex(csvLine, getIndexFromConstant(List(SampleConstants.PRL_2), headers))
                              val defaultLabo = if (labo.isEmpty) defaultValue.labo else None
                              val samplePrl102 = getStringFromIndex(csvLine, getIndexFromConstant(List(SampleConstants.PRL_102), headers))
                              val sampleMethod = methodId.map(_.toString)
                              val sampleImport = SampleImport(0d, stationId, dte.get, prl13,
                                producer = sampleProducer, producerCode = codeProducteur, prl2 = prl2,
                                labo = defaultLabo, laboCode = labo, laboRef = numOrdreAnalyse, prl102 = samplePrl102,
                                fraction = fraction, method = sampleMethod, support = Some(support))

                              // A point is built only when the row has a point identifier.
                              val qualitoPoint = qpIdentifier.map(i => QualitometerPoint(stationId, startDepth = qpStartDepth, endDepth = qpEndDepth,
                                start = getDateFromIndex(csvLine, getIndexFromConstant(List(PointsConstants.POINT_START_DATE),headers)),
                                end = getDateFromIndex(csvLine, getIndexFromConstant(List(PointsConstants.POINT_END_DATE),headers)),
                                comment = getStringFromIndex(csvLine, getIndexFromConstant(List(PointsConstants.POINT_COMMENT),headers)),
                                x = getValueFromIndex(csvLine, getIndexFromConstant(List(PointsConstants.POINT_X),headers)),
                                y = getValueFromIndex(csvLine, getIndexFromConstant(List(PointsConstants.POINT_Y),headers)),
                                name = getStringFromIndex(csvLine, getIndexFromConstant(List(PointsConstants.POINT_NAME),headers)),
                                support = Some(support.toDouble), code = qpCode, identifier = Some(i)
                              ))

                              codeStation.get -> CompleteOperationImport(operationImport, sampleImport, List(), qualitoPoint)

                            })

                            // The analyses read from this row are prepended to the operation's
                            // list. put then replaces the entry, keeping the current row's station
                            // code.
                            val analysis = QGI_ReadAnalysis.readAnalysis(stationId, csvLine, codeStation.get, headers, defaultValue, dtePrev, labo, numOrdreAnalyse, refSamplingLabo, refSamplingProducer, f.getName, jobExecutionId, jobLogUtil, lineIndex, fraction)

                            dataMap.put(hashOperation, codeStation.get -> c.copy(anaList = analysis ++ c.anaList))

                          }

                        } else {
                          throw new Exception(s"Station does not exist ! ${codeStation.get} on the line : $lineIndex")
                        }
                      }
                    }
                  } catch {
                    // Most errors are logged with the line and set parsingErrorFound, which stops
                    // the remaining rows. Errors whose message has "Illegal instant due to time
                    // zone offset transition" are logged by LogUtil but do not stop the loop.
                    // Joda-Time raises that message when a local time falls in a daylight-saving
                    // gap, for example in withTime. A null message throws here and reaches the
                    // outer catch.
                    case e: Exception => {
                      LogUtil.error("Error during PIVEAU/SIAPLAB job : ")
                      LogUtil.printError(e)

                      if(!e.getMessage.contains("Illegal instant due to time zone offset transition") && !parsingErrorFound){
                        e.printStackTrace()
                        LogUtil.printError(e)
                        jobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error reading data in file ${f.getName} on line $lineIndex, error : " + e.getMessage, "", f.getName)
                        parsingErrorFound = true
                      }
                    }
                  }
                }
              }
            }
          }
          jobLogUtil.log(jobExecutionId, JobState.INFO, s"File processed : ${f.getName}", "", f.getName)
          // The file is marked processed even when a row failed.
          jobLogUtil.setFileProcessed(f, jobExecutionId)
        }
      } catch {
        // Interruption is rethrown, so it ends the whole job. Any other failure is logged, the
        // file is still marked processed, and the operations already gathered are imported below.
        case interupted: InterruptedException => throw interupted
        case err: Throwable =>
          err.printStackTrace()
          jobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error during file reading : ${f.getName}, error : " + err.getMessage, "", f.getName)
          jobLogUtil.setFileProcessed(f, jobExecutionId)
          LogUtil.error(s"Error during file reading : ${f.getName}, error : " + err.getMessage)
          LogUtil.printError(err)
      }

      // Makes one importQuality call per station id, using the code of the group's first entry.
      // Codes come from getStringFromIndex, which drops blank values. A throw here has no
      // surrounding try, so it would end the loop over the remaining files.
      dataMap.values.toSeq.groupBy(_._2.operation.qualitometer.toInt).values.foreach(sameStationOperations => {
        val id = sameStationOperations.head._2.operation.qualitometer
        val code = sameStationOperations.head._1
        if (code.trim == "") {
          jobLogUtil.log(jobExecutionId, JobState.ERROR, "Station code is empty", code, f.getName)
          throw new Exception("Station code is empty")
        }
        jobLogUtil.log(jobExecutionId, JobState.INFO, s"Begin import of ${sameStationOperations.length} operations for station $code", code, f.getName)
        QuavoTroDao.importQuality(id.toInt.toString, code, jobExecutionId, sameStationOperations.map(_._2), user, Some(ImportOptions(importMode = stationParameters.importMode, fileName = Some(f.getName))))
      })

    })

  }

  /**
   * Looks up the station by internal code when present, else by station code; the station code
   * must be Some. For a found station with any descriptive value, it runs an UPDATE that always
   * sets jobexecutionid and adds one clause per present value. Name and town are bound as named
   * parameters; numbers go straight into the SQL text. It returns the id, a new id when creation
   * is allowed, or -1. -1 makes the caller's stationId > 0 test fail.
   */
  def manageStation(codeInterne: Option[String], codeStationIdx: Option[String], csvLine: Seq[FileData], headers: Map[String, Int], typeStation: Option[Double], jobExecutionId: Long, createStation: Boolean, fileName: String): Int = {
    val id = qualitometerDao.findStation(if (codeInterne.isDefined) codeInterne.get else codeStationIdx.get, codeStationIdx.get)

    val name = getStringFromIndex(csvLine, getIndexFromConstant(List(StationConstants.STATION_NAME), headers))
    val x = getValueFromIndex(csvLine, getIndexFromConstant(List(StationConstants.STATION_X), headers))
    val y = getValueFromIndex(csvLine, getIndexFromConstant(List(StationConstants.STATION_Y), headers))
    val projection = getValueFromIndex(csvLine, getIndexFromConstant(List(StationConstants.STATION_PROJECTION), headers))
    val city = getStringFromIndex(csvLine, getIndexFromConstant(List(StationConstants.STATION_TOWN), headers))
    // A town value of 12 or more characters is left out of both the update and the insert.
    val townCode = if(city.isDefined && city.get.size < 12) city else None

    if(id.isDefined) {
      if(List(name, x, y, projection, townCode, typeStation).flatten.nonEmpty) {
        val nameSQL: String = name.map(_ => ", nom = {nom}").getOrElse("")
        val xSQL: String = x.map(v=> s", x = $v").getOrElse("")
        val ySQL: String = y.map(v=> s", y = $v").getOrElse("")
        val projectionSQL: String = projection.map(v => s", typeprojection = $v").getOrElse("")
        val townSQL: String = townCode.map(_ => ", codecommune = {codecommune}").getOrElse("")
        val tStationSQL: String = typeStation.map(v => s", type_qualitometre = $v").getOrElse("")
        val params: Seq[NamedParameter] = name.toSeq.map(n => NamedParameter("nom", n)) ++
          townCode.toSeq.map(v => NamedParameter("codecommune", v))

        database.withConnection { implicit c =>
          SQL(s"""UPDATE qualitometres SET
                        jobexecutionid = ${jobExecutionId.toString}
                        $nameSQL
                        $xSQL
                        $ySQL
                        $projectionSQL
                        $townSQL
                        $tStationSQL
                    WHERE codequalitometre = ${id.get.id.toInt.toString}
                    """).on(params: _*).executeUpdate()
        }
        jobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"Station updated : ${codeStationIdx.get}", " ")
      }
      id.get.id.toInt
    } else if(createStation) {
      jobLogUtil.log(jobExecutionId, JobState.INFO, s"Station not found : ${codeStationIdx.get}", codeStationIdx.get, fileName)

      val qualito = QualitometerWithLinks(code = codeStationIdx, name = name, x = x, y = y, projection = projection, townCode = townCode,
        qualitometerType = typeStation, jobExecutionId = Some(jobExecutionId.toInt))
      val result = qualitometerDao.insert(qualito)

      jobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"Station created : ${codeStationIdx.get}", " ")

      // result.get throws when the insert returns None, and the row catch then stops the file.
      result.get._2.toInt
    } else {
      -1
    }
  }

  /**
   * Repeats manageStation's lookup and returns the stored station code. When nothing is found it
   * logs a WARNING and returns "", which makes the caller keep its computed code.
   */
  def getCodeBSS(codeInterne: Option[String], codeStationIdx: Option[String], jobExecutionId: Int, fileName: String): String = {
    val id = qualitometerDao.findStation(if (codeInterne.isDefined) codeInterne.get else codeStationIdx.get, codeStationIdx.get)

    if(id.isDefined) {
      id.get.code
    } else {
      jobLogUtil.log(jobExecutionId, JobState.WARNING, s"Code BSS not found for the code : $codeInterne/${codeStationIdx.getOrElse("")}", "", fileName)
      ""
    }
  }

  /**
   * The date comes from the first mapped column that parses as a date: PRL_8, OPP_3, PRL_5, the
   * analysis date, then "TXN.4". The PRL_9 cell then sets the time, read either as a date cell or
   * as text. "08:30" gives 08:30:00 and "08:30:15" gives 08:30:15. Text such as "8:30" fails
   * toInt, and that exception reaches the row catch.
   */
  def getDatePrelevement(csvLine: Seq[FileData], headers: Map[String, Int], analysisDateIdx: Option[DateTime]): Option[DateTime] = {
    val date = getDateFromIndex(csvLine, getIndexFromConstant(List(SampleConstants.PRL_8), headers))
      .orElse(getDateFromIndex(csvLine, getIndexFromConstant(List(OperationConstants.OPP_3), headers)))
      .orElse(getDateFromIndex(csvLine, getIndexFromConstant(List(SampleConstants.PRL_5), headers)))
      .orElse(analysisDateIdx)
      .orElse(getDateFromIndex(csvLine, getIndexFromConstant(List("TXN.4"), headers)))

    val hour = getDateFromIndex(csvLine, getIndexFromConstant(List(SampleConstants.PRL_9), headers))
      .map(h => "%02d".format(h.hourOfDay.get()).takeRight(2) + ":" + "%02d".format(h.minuteOfHour.get()).takeRight(2) + ":" + "%02d".format(h.secondOfMinute.get()).takeRight(2))
      .orElse(
        getStringFromIndex(csvLine, getIndexFromConstant(List(SampleConstants.PRL_9), headers))
          .map(_.take(8))
          .filter(h => h.trim.nonEmpty && h.contains(":"))
      )

    if (hour.isEmpty) {
      date
    } else {
      val (h: Int, m: Int, s: Int) = hour.get match {
        case h if h.length == 5 => (h.take(2).toInt, h.takeRight(2).toInt, 0)
        case h => (h.take(2).toInt, h.drop(3).take(2).toInt, h.takeRight(2).toInt)
      }
      date.map(_.withTime(h, m, s, 0))
    }
  }

  /**
   * Returns the column of the first code found in the map, or -1 when none is mapped: List("A",
   * "B") with {"B" -> 4} gives 4.
   */
  def getIndexFromConstant(myConstants: Seq[String], headers: Map[String, Int]): Int = {
    dropWhileHead(myConstants, headers).getOrElse(-1)
  }

  /**
   * Order matters: dropWhile skips codes absent from the map, and the first remaining code is then
   * looked up.
   */
  private def dropWhileHead(constants: Seq[String], headers: Map[String, Int]): Option[Int] = {
    constants.dropWhile(constant => {
      headers.get(constant).isEmpty
    }).headOption.map(constant => headers.apply(constant))
  }

  /**
   * -1 and indexes past the row end both give None, so unmapped fields read as missing.
   */
  def getValueFromIndex(line: Seq[FileData], index: Int): Option[Double] = {
    if (index >= line.size || index < 0)
      None
    else
      line(index).value
  }

  def getDateFromIndex(line: Seq[FileData], index: Int): Option[DateTime] = {
    if (index >= line.size || index < 0)
      None
    else
      line(index).dateValue
  }

  /**
   * A blank or whitespace-only cell reads as None, which lets the orElse fallback chains move on
   * to the next column.
   */
  def getStringFromIndex(line: Seq[FileData], index: Int): Option[String] = {
    if (index >= line.size || index < 0)
      None
    else
      line(index).stringValue.filter(_.trim.nonEmpty)
  }

  /**
   * True only when the first cell has a string value that trims to "". A first cell with no string
   * value gives false.
   */
  def emptyLine(csvLine: Seq[FileData]): Boolean = {
    csvLine.headOption.flatMap(_.stringValue.map(v=>v.trim)).contains("")
  }

  /**
   * A manual import returns a list holding new File("") without reading the directory. Otherwise
   * the pattern is split on "*": the first piece is the prefix, the last the suffix, and the
   * second-to-last must appear in the name. "abc*def*.csv" needs prefix "abc", "def" and suffix
   * ".csv". "*.csv" splits into "" and ".csv", so only the suffix matters.
   */
  def getFilesToProcess(dir: String, jobParameters: JobParameters, stationParameters: QGIParameters, filters: QGIFilter, extension: String, inLogs: Boolean = true): Seq[File] = {
    if (jobParameters.isManualImport.getOrElse(false))
      return Seq(new File(""))

    val filter = stationParameters.filter.getOrElse(extension)
    val splitted = filter.split("\\*").toSeq
    val starts = if(splitted.nonEmpty) splitted.head else filter
    val ends = if(splitted.length > 1) splitted(splitted.length -1) else ""
    val contains = if(splitted.length >= 2) splitted(splitted.length -2) else ""

    // A missing directory is logged and yields an empty list, which ProcessFile reports as nothing
    // to do.
    if (!new File(dir).isDirectory){
      LogUtil.error("Le dossier n'existe pas " + dir)
      return Seq()
    }

    val testFiles = new File(dir).listFiles
    LogUtil.debug(s"nombre de fichier à traiter avant le filtre : ${testFiles.length} dans le dossier $dir")

    val files = testFiles.filter(f => {
      if(splitted.isEmpty){
        f.getName startsWith filter
      } else if(splitted.length >= 2){
        f.getName.startsWith(starts) && f.getName.contains(contains) && f.getName.endsWith(ends)
      } else {
        f.getName.startsWith(starts) && f.getName.endsWith(ends)
      }

    })

    LogUtil.debug(s"nombre de fichier à traiter apres le filtre : ${files.length}")

    // The log filter applies only when dontProcessFilesInLogs is true and inLogs is set. Each
    // skipped file gets a NOTHING_TO_DO entry before it is removed from the list.
    if (filters.dontProcessFilesInLogs.contains(true) && inLogs) {
      val processedFiles = jobLogUtil.getProcessedFileNames(jobParameters.jobExecutionId)
      files.foreach(f => {
        if(processedFiles contains f.getName)
          jobLogUtil.log(jobParameters.jobExecutionId, JobState.NOTHING_TO_DO, "The file has already been processed ", "")
      })
      return files.filter(f => !(processedFiles contains f.getName))
    }

    files.toSeq
  }

  /**
   * Substring test, so "comma;pipe" matches both "comma" and "pipe". A missing separator gives
   * None, not false.
   */
  def checkSeparator(check: String, separator: Option[String]): Option[Boolean] = {
    separator.map(sep => sep.contains(check))
  }

}
