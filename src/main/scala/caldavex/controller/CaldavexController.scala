/*
 * Handles integration job messages: it reads files from an upload directory, parses each one as
 * either an index table or a taxon list, and writes operations and their values through the DAO
 * using the job's integration mode. Control runs from execute to executeImport, then
 * getFilesToProcess, then processFile, which calls a parser, one of four mode methods, and finally
 * insertData or insertIndicesData. The implicit job execution id and file name are passed down
 * every call so each log line is tied to its job and file. After the loop, matching files can be
 * marked processed and renamed.
 */
package caldavex.controller

import javax.inject.{Inject, Singleton}

import api.Model
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{FileUtil, JobLogUtil, JobUtil => Ju}
import model.ImportQualityDefaultValue
import caldavex.itf.CaldavexDao
import caldavex.model._
import org.joda.time.DateTime
import play.api.libs.json.{JsError, JsValue}
import util.DateUtil._

@Singleton
class CaldavexController @Inject()(implicit LogUtil: LogUtil,
                                  caldavexDao: CaldavexDao,
                                  JobLogUtil: JobLogUtil
                                 ) extends Model {

  override def getRoutingKey(): String = IntegrationEngineRouting.INTEGRATION_CALDAVEX_TOPIC

  /**
   * Logs failures that reach the job level as an ERROR against the execution, using the exception
   * message as text.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  override def execute(routingKey: String, message: JsValue): Unit = {
    // Only the job routing key starts an import; any other key is logged at info level and the
    // message is dropped.
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_CALDAVEX_JOB => executeImport(message)
      case _: String => LogUtil.info(s"Bad routing key in MFController => $routingKey")
    }
  }

  private def parseFile(fileContent: String,
                        defaultValues : ImportQualityDefaultValue,
                        caldavexParam : CaldavexParameter)(implicit jobExecutionId: Long, fileName : String): Seq[CaldavexDataTaxon] = {
    try {
      // The lookahead splits before digits followed by '*' without consuming them, so each block
      // keeps its header. For example "1*a\n2*b" gives "1*a" and "2*b". Because lines were joined
      // with CRLF, each block still ends with the '\r' that came before the split '\n'.
      val regexSplit = "\\n(?=(\\d*\\*))"

      val splitContent = fileContent.split(regexSplit)
      splitContent.map(data => {
        val regexOperation = "(?=\\r\\n)*(\\d*\\*[^\\t]*(?=\\t))"
        // Matches digits, a '*' and everything up to the first tab. If no header is found, .get
        // throws, the catch below handles it, and the whole file yields nothing.
        val dataOperation = regexOperation.r.findFirstIn(data).get
        // Header fields are separated by '*': index 1 is the date, index 5 the station code and
        // index 9 the fourth operation field. A header with fewer than ten fields throws an index
        // error, which is caught below.
        val splitDataOperation = dataOperation.split("\\*")
        // The date only needs its day part: " 00:00:00" is appended so it fits fullDateFormat.
        // Sampler, producer and the other settings come from the job defaults, and support falls
        // back to 10.
        val operation = CaldavexOperation(
          DateTime.parse(splitDataOperation(1) + " 00:00:00", fullDateFormat),
          splitDataOperation(5),
          caldavexParam.campaignId,
          splitDataOperation(9),
          defaultValues.sampler,
          defaultValues.producer,
          defaultValues.determiner,
          defaultValues.support.getOrElse(10).toDouble,
          defaultValues.status,
          defaultValues.qualification
        )

        // Removing the header leaves the taxon lines. The first one starts with the tab that
        // followed the header.
        val dataHydrobio = data.replaceAll(regexOperation, "")
        val hydrobioList = dataHydrobio.split("\\r\\n").map(line => {
          // The first character of each line is dropped, then the line is split on tabs into code
          // and value. For example "\tA\t2.5" gives CaldavexList("A", 2.5). An empty line or a
          // value that is not a number throws, and the whole file is then discarded.
          val lineSplit = line.substring(1).split("\\t")
            CaldavexList(lineSplit(0), lineSplit(1).toDouble)
        })
        CaldavexDataTaxon(operation, hydrobioList)
      }).toIndexedSeq
    } catch {
      // Any parse failure is logged for this file and turned into an empty result, so the mode
      // methods then only log that there is nothing to integrate.
      case exception: Exception =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while parsing: " + exception.getMessage, "", fileName)
        LogUtil.printError(exception)
        Seq.empty
    }
  }

  /**
   * Inserts each parsed block in order. The station is found or created first, because the
   * operation needs its id, and the lists need both ids.
   */
  private def insertData(caldavexDatas: Seq[CaldavexDataTaxon], user: Option[String], dontIntegrateTaxon : Boolean)
                        (implicit jobExecutionId: Long, fileName : String) = {
    if(caldavexDatas.nonEmpty) {
      caldavexDatas.foreach { data =>
        val operation = data.operation
        val hydrobioList = data.hydrobioList

        val qualitometerId = caldavexDao.getOrCreateQualitometer(operation.codeBSS, user)
        val operationId = caldavexDao.getOrCreateOperation(operation, qualitometerId, user)

        caldavexDao.createLists(hydrobioList, qualitometerId, operationId, operation.codeBSS, dontIntegrateTaxon)
      }
    }
    else{
      JobLogUtil.log(jobExecutionId, JobState.INFO, "No integration to do", "", fileName)
    }
  }

  private def addLastData(caldavexDatas: Seq[CaldavexDataTaxon], user: Option[String], dontIntegrateTaxon : Boolean)
                         (implicit jobExecutionId: Long, fileName : String) = {
    // The whole filter runs before any insert, so every item is compared with the database as it
    // was before this file. An item on the same date as the station's last operation is dropped,
    // because isBefore is strict.
    val filteredDatas = caldavexDatas.filter(d => {
      val lastOperation = caldavexDao.getLastOperationDate(d.operation.codeBSS)
      lastOperation.isEmpty || lastOperation.get.isBefore(d.operation.date)
    })
    insertData(filteredDatas, user, dontIntegrateTaxon)
  }

  /**
   * Passes every block on without filtering. Existing operations are reused through
   * getOrCreateOperation.
   */
  private def addNewData(caldavexDatas: Seq[CaldavexDataTaxon], user: Option[String], dontIntegrateTaxon : Boolean)
                        (implicit jobExecutionId: Long, fileName : String) = {
    insertData(caldavexDatas, user, dontIntegrateTaxon)
  }

  private def replaceHisto(caldavexDatas: Seq[CaldavexDataTaxon], user: Option[String], dontIntegrateTaxon : Boolean)
                          (implicit jobExecutionId: Long, fileName : String) = {
    // distinct makes sure each station appears once in the delete call. Every operation of every
    // station named in the file is deleted before re-insertion.
    val listCodeBSS = caldavexDatas.map(p => p.operation.codeBSS).distinct
    caldavexDao.deleteAllOperation(listCodeBSS)

    insertData(caldavexDatas, user, dontIntegrateTaxon)
  }

  private def replaceData(caldavexDatas: Seq[CaldavexDataTaxon], user: Option[String], dontIntegrateTaxon : Boolean)
                         (implicit jobExecutionId: Long, fileName : String) = {
    // Only the operation matching station, date and support is deleted, and all deletes finish
    // before any insert.
    caldavexDatas.foreach(d => {
      val opeId = caldavexDao.getOperationId(d.operation.codeBSS, d.operation.date, d.operation.support)
      if(opeId.isDefined) {
        caldavexDao.deleteOperation(opeId.get, d.operation.codeBSS)
      }
    })

    insertData(caldavexDatas, user, dontIntegrateTaxon)
  }

  // Gestion des indices
  private def parseFileIndice(fileContent: String,
                        defaultValues : ImportQualityDefaultValue,
                        caldavexParam : CaldavexParameter)(implicit jobExecutionId: Long, fileName : String): Seq[CaldavexDataIndice] = {
    // Expects a tab-separated table whose first row holds the headers. If "CODE HYDRO" or "DATE"
    // is missing, indexOf returns -1, data(-1) throws, and the file yields nothing.
    try {
      val lines = fileContent.split("\\r\\n")
      val splitDatas = lines.map(l => l.split("\\t"))
      val headers = splitDatas.head

      val indexStationCode = headers.indexOf("CODE HYDRO")
      val indexDate = headers.indexOf("DATE")

      // Maps each column header to the index code it is stored under.
      val mapIndiceCode = Map(
        ("Effectif", "1691"),
        ("NB esp", "1690"),
        ("SLA", "1027"),
        ("DESCY", "1024"),
        ("CEE", "1026"),
        ("IPS", "1022"),
        ("IBD", "5856"),
        ("IDAP", "1081")
      )
      val index1691 = headers.indexOf("Effectif")
      val index1690 = headers.indexOf("NB esp")
      val index1027 = headers.indexOf("SLA")
      val index1024 = headers.indexOf("DESCY")
      val index1026 = headers.indexOf("CEE")
      val index1022 = headers.indexOf("IPS")
      val index5856 = headers.indexOf("IBD")
      val index1081 = headers.indexOf("IDAP")

      // Keeps only the columns found in the header, in this fixed order. A missing column is
      // skipped instead of failing.
      val listIndex = Seq(index1691,index1690,index1027,index1024,index1026,index1022,index5856,index1081).filter(_ != -1)

      // Skips the header row and the last two rows; only the rows between them are treated as
      // data.
      splitDatas.tail.dropRight(2).map(data => {
        // Index rows have no fourth field, so an empty string is used there. The other fields
        // follow the same defaults as taxon blocks.
        val operation = CaldavexOperation(
          DateTime.parse(data(indexDate) + " 00:00:00", fullDateFormat),
          data(indexStationCode),
          caldavexParam.campaignId,
          "",
          defaultValues.sampler,
          defaultValues.producer,
          defaultValues.determiner,
          defaultValues.support.getOrElse(10).toDouble,
          defaultValues.status,
          defaultValues.qualification
        )

        val indices = listIndex.map(i => {
          // An empty or non-numeric cell in a kept column throws, and the catch discards every row
          // of the file.
          CaldavexIndice(mapIndiceCode(headers(i)), headers(i), data(i).toDouble)
        })

        CaldavexDataIndice(operation, indices)
      }).toIndexedSeq
    } catch {
      case exception: Exception =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while parsing: " + exception.getMessage, "", fileName)
        LogUtil.printError(exception)
        Seq.empty
    }
  }

  /**
   * Same order as insertData: station first, then operation, then the indices attached to both
   * ids.
   */
  private def insertIndicesData(caldavexDatas: Seq[CaldavexDataIndice], user: Option[String], dontIntegrateTaxon : Boolean)
                               (implicit jobExecutionId: Long, fileName : String) = {
    if(caldavexDatas.nonEmpty) {
      caldavexDatas.foreach { data =>
        val operation = data.operation
        val indices = data.indices

        val qualitometerId = caldavexDao.getOrCreateQualitometer(operation.codeBSS, user)
        val operationId = caldavexDao.getOrCreateOperation(operation, qualitometerId, user)

        caldavexDao.createIndices(indices, qualitometerId, operationId, operation.codeBSS, dontIntegrateTaxon)
      }
    }
    else{
      JobLogUtil.log(jobExecutionId, JobState.INFO, "No integration to do", "", fileName)
    }
  }

  private def addIndicesLastData(caldavexDatas: Seq[CaldavexDataIndice], user: Option[String], dontIntegrateTaxon : Boolean)
                                (implicit jobExecutionId: Long, fileName : String) = {
    // Keeps rows dated strictly after the station's last stored operation, or rows for stations
    // that have none.
    val filteredDatas = caldavexDatas.filter(d => {
      val lastOperation = caldavexDao.getLastOperationDate(d.operation.codeBSS)
      lastOperation.isEmpty || lastOperation.get.isBefore(d.operation.date)
    })
    insertIndicesData(filteredDatas, user, dontIntegrateTaxon)
  }

  private def addIndicesNewData(caldavexDatas: Seq[CaldavexDataIndice], user: Option[String], dontIntegrateTaxon : Boolean)
                               (implicit jobExecutionId: Long, fileName : String) = {
    // Unlike the taxon path, rows whose operation already exists for that station, date and
    // support are skipped.
    val filteredDatas = caldavexDatas.filter(d => {
      caldavexDao.getOperationId(d.operation.codeBSS, d.operation.date, d.operation.support).isEmpty
    })

    insertIndicesData(filteredDatas, user, dontIntegrateTaxon)
  }

  private def replaceIndicesHisto(caldavexDatas: Seq[CaldavexDataIndice], user: Option[String], dontIntegrateTaxon : Boolean)
                                 (implicit jobExecutionId: Long, fileName : String) = {
    val listCodeBSS = caldavexDatas.map(_.operation.codeBSS).distinct
    // Clears the whole history of every station in the file before re-inserting its rows.
    caldavexDao.deleteAllOperation(listCodeBSS)

    insertIndicesData(caldavexDatas, user, dontIntegrateTaxon)
  }

  private def replaceIndicesData(caldavexDatas: Seq[CaldavexDataIndice], user: Option[String], dontIntegrateTaxon : Boolean)
                                (implicit jobExecutionId: Long, fileName : String) = {
    // Deletes only operations matching station, date and support, then inserts all rows.
    caldavexDatas.foreach(d => {
      val opeId = caldavexDao.getOperationId(d.operation.codeBSS, d.operation.date, d.operation.support)
      if(opeId.isDefined) {
        caldavexDao.deleteOperation(opeId.get, d.operation.codeBSS)
      }
    })

    insertIndicesData(caldavexDatas, user, dontIntegrateTaxon)
  }

  // Récupération des fichiers à traiter
  def getFilesToProcess(dir : String, parameter : CaldavexParameter, extension : String, inLogs : Boolean = true)
                       (implicit jobExecutionId: Long): Seq[java.io.File] = {
    // The filter is split on '*' into a prefix, a part the name must contain, and a suffix. For
    // example "AB" gives prefix "AB" and no suffix. "AB*x*.csv" gives prefix "AB", contains "x"
    // and suffix ".csv". With more than three parts, only the first, second-last and last parts
    // are used.
    val filter = parameter.filter.getOrElse(extension)

    val splitted = filter.split("\\*").toIndexedSeq
    val starts = if (splitted.nonEmpty) splitted.head else filter
    val ends = if (splitted.length > 1) splitted(splitted.length - 1) else ""
    val contains = if (splitted.length >= 2) splitted(splitted.length - 2) else ""

    // A missing directory is logged and returns an empty list, so the caller reports that there
    // are no files.
    if(!new java.io.File(dir).isDirectory) {
      LogUtil.error("Le dossier n'existe pas " + dir)
      return List()
    }

    val testFiles = new java.io.File(dir).listFiles
    LogUtil.debug("nombre de fichier à traiter avant le filtre : " +  testFiles.length + " dans le dossier " + dir)
    val files = testFiles.filter{ f =>
      if(splitted.isEmpty){
        f.getName.startsWith(filter)
      }
      else if (splitted.length >= 2){
        f.getName.startsWith(starts) && f.getName.contains(contains) && f.getName.endsWith(ends)
      }
      else{
        f.getName.startsWith(starts) && f.getName.endsWith(ends)
      }
    }
    LogUtil.debug("nombre de fichier à traiter apres le filtre : " + files.length)

    // Only when the option is Some(true) and inLogs is set: files already recorded for this
    // execution are logged as NOTHING_TO_DO and left out.
    if(parameter.dontProcessFilesInLogs.contains(true) && inLogs) {
      val processedFiles = JobLogUtil.getProcessedFileNames(jobExecutionId)
      files.foreach(f =>
        if (processedFiles.contains(f.getName))
          JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "The file has already been processed ", "")
      )
      files.filter(f => !processedFiles.contains(f.getName)).toIndexedSeq
    }
    else{
      files.toIndexedSeq
    }
  }

  def processFile(file: java.io.File, jobParameters: JobParameters, caldavexParam : CaldavexParameter,
                  defaultValues: ImportQualityDefaultValue)
                 (implicit jobExecutionId: Long, fileName: String): Unit = {

    // getLines strips both LF and CRLF endings, so joining with "\r\n" gives both parsers a single
    // line separator.
    val contentFile = FileUtil.readFileSource(file.getPath).getLines().toSeq.mkString("\r\n")

    // Only the first data type is used, and it defaults to adding new data. An unknown value
    // causes a MatchError, which executeImport logs as an error for the file.
    val dataType = jobParameters.dataTypes.getOrElse(List("DATA_ADD_NEW_DATA")).head
    val dontIntegrateTaxons = caldavexParam.dontIntegrateTaxons.getOrElse(false)

    // A file whose content starts with "Num" is treated as an index table, and any other file as a
    // taxon list.
    if(contentFile.startsWith("Num")){
      JobLogUtil.log(jobExecutionId, JobState.INFO, "Indice detected", "", fileName)
      val caldavexDataIndices: Seq[CaldavexDataIndice] = parseFileIndice(contentFile, defaultValues, caldavexParam)

      dataType match {
        case "DATA_REPLACE_HISTO" => replaceIndicesHisto(caldavexDataIndices, jobParameters.user, dontIntegrateTaxons)
        case "DATA_REPLACE_DATA" => replaceIndicesData(caldavexDataIndices, jobParameters.user, dontIntegrateTaxons)
        case "DATA_ADD_NEW_DATA" => addIndicesNewData(caldavexDataIndices, jobParameters.user, dontIntegrateTaxons)
        case "DATA_ADD_LAST_DATA" => addIndicesLastData(caldavexDataIndices, jobParameters.user, dontIntegrateTaxons)
      }
    }
    else{
      JobLogUtil.log(jobExecutionId, JobState.INFO, "Taxon detected", "", fileName)
      val caldavexDatas = parseFile(contentFile, defaultValues, caldavexParam)
      dataType match {
        case "DATA_REPLACE_HISTO" => replaceHisto(caldavexDatas, jobParameters.user, dontIntegrateTaxons)
        case "DATA_REPLACE_DATA" => replaceData(caldavexDatas, jobParameters.user, dontIntegrateTaxons)
        case "DATA_ADD_NEW_DATA" => addNewData(caldavexDatas, jobParameters.user, dontIntegrateTaxons)
        case "DATA_ADD_LAST_DATA" => addLastData(caldavexDatas, jobParameters.user, dontIntegrateTaxons)
      }
    }
  }

  def executeImport(message: JsValue): Unit = {
    // Invalid job JSON is only logged; no job log is written because no execution id is known yet.
    message.validate[JobParameters].fold(
      error => LogUtil.error(s"Error validate Json to execute CALDAVEX integration :\n${JsError.toJson(error).toString()}"),
      jobParameters => {
        implicit val jobExecutionId: Long = jobParameters.jobExecutionId
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Start", "", "")

        val caldavexParam = Ju.getParameters[CaldavexParameter](jobParameters).head
        val defaultValues = Ju.getParameters[ImportQualityDefaultValue](jobParameters).head

        // The base directory comes from the UPLOAD_DIRECTORY environment variable, then the job
        // path is added. The sub-directory is appended to that directory string as is.
        val baseDir = sys.env.getOrElse("UPLOAD_DIRECTORY", "")
        val directory = FileUtil.toPath(FileUtil.toPath(baseDir) + jobParameters.path.getOrElse(""))
        val renameFile = caldavexParam.rename.contains(true)

        val subDir = caldavexParam.directory.getOrElse("")
        val filesToProcess = getFilesToProcess(directory + subDir, caldavexParam, "*", inLogs = true)

        LogUtil.debug("nombre de fichiers à traiter apres le filtre des logs : " + filesToProcess.length)
        JobLogUtil.log(jobExecutionId, JobState.INFO, "nombre de fichiers à traiter apres le filtre des logs : "
          + filesToProcess.length, " ")

        if(filesToProcess.nonEmpty){

          filesToProcess.foreach{ file =>
            val fileName = file.getName
            JobLogUtil.log(jobExecutionId, JobState.INFO, "Begin file integration", "", fileName)

            // Each file has its own try, so one failure does not stop the others. Parse errors are
            // already caught inside the parsers, so "Success" can be logged after a parse error.
            try{
              processFile(file, jobParameters, caldavexParam, defaultValues)(jobExecutionId, fileName)
              JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Success", "", fileName)
            } catch {
              case _: Throwable =>
                JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while processing", "", fileName)
            }
          }
        }
        else{
          JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO,
            "No files to process (due to filter or files found on job logs)", "")
        }

        // Files are listed again with inLogs = false, so every matching file, including ones
        // skipped as already processed, is marked processed and renamed. All renamed files share
        // one timestamp and get a ".DONE" suffix. A failed rename is only logged as a warning.
        if(renameFile){
          val now = new org.joda.time.DateTime()
          val subDir = caldavexParam.directory.getOrElse("")
          val filesToProcess = getFilesToProcess(directory + subDir, caldavexParam, "*", inLogs = false)
          filesToProcess.foreach(f => {
            JobLogUtil.setFileProcessed(f)
            if(!f.renameTo(new java.io.File(f.getAbsolutePath + "." + now.toString("YYYMMddHHmmss") + ".DONE"))) {
              LogUtil.error("Error to rename file " + f)
              JobLogUtil.log(jobExecutionId, JobState.WARNING, "Error to rename file " + f.getName, " ")
            }
          })
        }
      }
    )
  }
}
