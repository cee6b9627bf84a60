/*
 * Runs hydrobiology index calculations through the SEEE web API for surface water stations and
 * stores the results as calculated indices. A job arrives either from the message queue through
 * execute and launchCalcul, or as a direct request through executeManually and
 * launchCalculManually. For each station code, stationIntegration first makes sure the station
 * exists locally, taking its description from the aqua6bo DAO or, failing that, from the Sandre
 * WFS service. calculOperation then runs once per enabled index: it reads taxon rows, writes them
 * as a tab-separated file under EXPORT_DIRECTORY/tmp, posts that file with curl from a generated
 * shell script, and turns the semicolon-separated reply into Indice rows that replace earlier
 * values. Progress and errors go to the job log keyed by jobExecutionId, which manual runs leave
 * out.
 */
package seee.controller

import java.io.{BufferedOutputStream, File, FileOutputStream, PrintWriter, StringWriter}

import Quality.surfaceQualitometer.dao.Aqua6boSurfaceQualitometerDao
import Quality.surfaceQualitometer.domain.callSandre.SurfaceQualitometerSandre
import Quality.surfaceQualitometer.domain.input.SurfaceQualitometerStationInput
import akka.stream.scaladsl.{FileIO, Source}
import api.Model
import constant.ImportMode
import fr.aquasys.daeau.job.model.{GenericData, JobParameters, JobState}
import fr.aquasys.daeau.quality.domain.{QualitometerLinks, QualitometerWithLinks}
import fr.aquasys.daeau.quality.itf.{IndicesDao, QualitometerDao}
import fr.aquasys.daeau.quality.model.{Indice, Qualitometer}
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.city.model.City
import fr.aquasys.daeau.referentials.parameter.domain.ParameterInput
import fr.aquasys.daeau.referentials.parameter.itf.ParameterDao
import fr.aquasys.daeau.referentials.watermass.domain.WatermassInput
import fr.aquasys.daeau.referentials.watermass.itf.WatermassDao
import fr.aquasys.daeau.referentials.watershed.itf.WatershedDao
import fr.aquasys.daeau.referentials.watershed.model.Watershed
import fr.aquasys.daeau.station.links.watermass.StationWatermass
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.utils.{FileUtil, JobLogUtil, JobUtil}

import javax.inject.{Inject, Singleton}
import quavoTro.anorms.AnormQualityImportDao
import play.api.db.Database
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsError, JsPath, JsValue, Json, Reads}
import org.joda.time.DateTime
import play.api.libs.ws.WSClient
import play.api.mvc.MultipartFormData
import play.api.mvc.MultipartFormData.{DataPart, FilePart}
import util.qualito.ParameterUtil
import seee.SeeeFilter
import seee.dao.HydrobioSeeeDao
import seee.domain.{ListIndicateur, SeeeData, calculResult}
import util.{JobParametersUtil, WSUtil}

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt
import org.joda.time.format.DateTimeFormat

import scala.util.{Failure, Success}
import scala.util.Try

import scala.sys.process.{Process, ProcessLogger}

/**
 * Singleton with every collaborator injected; the WSClient is implicit so that WSUtil helpers and
 * ws.url calls can use it.
 */
@Singleton
class SeeeController @Inject()(implicit ws: WSClient, aqua6boSurfaceQualitometerDao : Aqua6boSurfaceQualitometerDao,
                               hydrobioSeeeDao: HydrobioSeeeDao, cityDao : CityDao, JobLogUtil: JobLogUtil,
                               qualitometerDao: QualitometerDao, watershedDao: WatershedDao, watermassDao : WatermassDao,
                               indicesDao: IndicesDao, parameterDao: ParameterDao, db : Database,
                               anormQualityImportDao: AnormQualityImportDao, LogUtil : LogUtil) extends Model {

  /**
   * Queue messages carrying this routing key are delivered to execute.
   */
  override def getRoutingKey(): String = IntegrationEngineRouting.INTEGRATION_CALCUL_SEEE

  /**
   * Records the exception message as an ERROR entry on the job execution, with an empty station
   * code.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit =
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")

  /**
   * Only the SEEE calculation key starts work; any other key is just logged and ignored.
   */
  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_CALCUL_SEEE =>
        launchCalcul(message)
      case r: String => logUtil.info("Bad routing key => " + r)
    }
  }

  /**
   * The calculation runs synchronously before the response is built, so start and end dates are
   * both "now". The numeric value is the total number of index rows inserted.
   */
  def executeManually(message: JsValue, headers : Map[String, Any], module : String, user : String): String = {
     val results = launchCalculManually(message)
    Json.toJson(GenericData(startDate = DateTime.now(), endDate = DateTime.now(), Some(results.toDouble), 0)).toString()
  }


  /**
   * Format of a manual request: a numeric station id, an optional list of operation ids that
   * limits which operations are stored, the index keys to compute, and the user. If any required
   * field is missing, validation fails.
   */
  implicit val reads: Reads[(Double, Option[Seq[Double]], Seq[String], String)] = (
    (JsPath \ "idQualitometer").read[Double] and
      (JsPath \ "idOperations").readNullable[Seq[Double]] and
      (JsPath \ "listIndexes").read[Seq[String]] and
      (JsPath \ "user").read[String]
    ).tupled

  /**
   * Base of every SEEE endpoint; the indicateurs/, calcul/ and resultat/ paths are appended to it.
   */
  val urlSeee: String = "https://seee.eaufrance.fr/api/"
  /**
   * Every println trace in this class is gated on this flag.
   */
  val debug: Boolean = false

  // calcul des indices manuellement
  def launchCalculManually(message: JsValue): Int = {
    // Returns the number of index rows inserted across all requested indices. It returns 0 when
    // the JSON does not parse or the station has no BSS code.
    message.validate[(Double, Option[Seq[Double]], Seq[String], String)].fold(
      error => {
        logUtil.error("Fail to parse json :\n" + JsError.toJson(error).toString())
        0
      },
      read => {
        val (idQualitometer, idOperations, listIndexes, user) = read
        // The code returned here is passed to calculOperation as the station code, where
        // qualitometerDao.get resolves it back to a station.
        val codebss = qualitometerDao.getBSSCode(idQualitometer)
        if (codebss.isDefined) {
          // Selon le type d'indice, appeler la fonction de calcul avec les parametre associés (type indice TYPO SANDRE support code BSS)
          listIndexes.map(i => i match {
            case "ibgdce"  => calculOperation("ibgdce", "IBG-DCE", 13, codebss.get, None, "5910", user, idOperations, None)
            case "iphyge" => 0
            // ODInvertebres has no index code because inserDiagODInvertebres stores its results
            // under fixed parameters 20001 to 20012.
            case "ODInvertebres"    => calculOperation("ODInvertebres", "ODInvertebres", 13, codebss.get, None, "", user, idOperations, None)
            case "ibd"  => calculOperation("ibd", "IBD", 10, codebss.get, None, "5856",user, idOperations, None)
            case "iil" => 0
            case "ipr"   => calculOperation("ipr","IPR",4,codebss.get, None, "7036",user, idOperations, None)
            case "i2m2"   => calculOperation("i2m2","I2M2",13,codebss.get, None, "7613",user, idOperations, None)
            case "ibmr" => calculOperation("ibmr","IBMR", 27, codebss.get, None, "2928",user, idOperations, None)
            case "mgce"  => calculOperation("mgce","MGCE",13,codebss.get, None, "6951",user, idOperations, None)
            case "iplac" => 0
            case "iprPlus"   => calculOperation("iprPlus","IPRplus",4,codebss.get, None, "7614",user, idOperations, None)
            case _ => 0
          }).sum
        } else 0
      }
    )
  }

  /**
   * Launch the indices calculation
   *
   * @param message json from rabbitMq
   */
  def launchCalcul(message: JsValue): Seq[Int] = {
    // When the message is not a valid JobParameters, the error is only logged (no job id is known
    // yet) and an empty sequence is returned.
    message.validate[JobParameters].fold(
      error => {
        LogUtil.error("Fail to parse json :\n" + JsError.toJson(error).toString())
        Seq()
      },
      parameters => {
        // Without APPLICATION_TOKEN in the environment, the job is marked ERROR before any station
        // is touched.
        if(sys.env.get("APPLICATION_TOKEN").isEmpty) {
          JobLogUtil.log(parameters.jobExecutionId, JobState.ERROR, "APPLICATION_TOKEN env is not in .env", "")
          Seq()
        } else {
        try {
          val jobExecutionId: Long = parameters.jobExecutionId
          // If the user is absent, .get throws; the catch below turns that into a job ERROR.
          val user = parameters.user.get
          // Index switches, the fictif flag and stationUpdate are read from the job parameters,
          // with SeeeFilter() as the default.
          val filter = JobUtil.getFilters[SeeeFilter](parameters, jobExecutionId, JobLogUtil, SeeeFilter(), true)
          // The import mode is the first data type containing ImportMode.DATA. If there is none,
          // or it is DATA_NOTHING, stations are still integrated but no index is calculated.
          val importMode = parameters.dataTypes.getOrElse(Seq()).find(s => s.contains(ImportMode.DATA))
          parameters.parameters match {
            case None => JobLogUtil.log(jobExecutionId, JobState.WARNING, "Parameters is not present", "")
            case Some(codes) =>
              codes.flatMap(code => {
                // Null or blank station codes are skipped silently.
                if(code != null && code.trim.length > 0 ) {
                  // The abort check runs once per station, before any work on it.
                  JobLogUtil.checkExecutionAbort(jobExecutionId)
                  JobLogUtil.log(jobExecutionId, JobState.INFO, "Start operation for station with code : " + code, code)
                  // filter.stationUpdate decides whether an existing station is refreshed from its
                  // source. If no station id comes back, a warning is logged and the station is
                  // skipped.
                  val id: Option[Double] = stationIntegration(filter.stationUpdate.contains(true), code)(jobExecutionId)
                  id match {
                    case Some(id:Double) =>
                      // Enabled indices run in a fixed order: IBG-DCE, MGCE, I2M2, IBD, IBMR, IPR,
                      // IPR+, ODInvertebres. An exception from any calculOperation, such as an
                      // SEEE "ko" reply, reaches the outer catch and ends the job, so later
                      // stations are not processed.
                      if(importMode.isDefined && !importMode.get.equalsIgnoreCase("DATA_NOTHING")) {
                        if (filter.ibgdce.getOrElse(false)) {
                          JobLogUtil.log(jobExecutionId, JobState.INFO, "Start IBG-DCE operation ", code);
                          // When fictif is set, the index code comes from getParamCode, which
                          // creates a parameter with that label if none exists. Otherwise a fixed
                          // code is used. calculOperation uses codeIndice only in the CSV file
                          // name.
                          val codeIndice = if(filter.fictif.getOrElse(false)) getParamCode("IBG-DCE calculé")(jobExecutionId) else "5910"
                          calculOperation("ibgdce","IBG-DCE",13,code, importMode, codeIndice, user, None, Some(jobExecutionId))
                          JobLogUtil.log(jobExecutionId, JobState.INFO, "End IBG-DCE operation", code);
                        }
                        if (filter.mgce.getOrElse(false)) {
                          JobLogUtil.log(jobExecutionId, JobState.INFO, "Start MGCE operation ", code);
                          val codeIndice = if(filter.fictif.getOrElse(false)) getParamCode("MGCE calculé")(jobExecutionId) else "6951"
                          calculOperation("mgce","MGCE",13,code, importMode, codeIndice, user, None, Some(jobExecutionId))
                          JobLogUtil.log(jobExecutionId, JobState.INFO, "End MGCE operation", code);
                        }
                        if (filter.i2m2.getOrElse(false)) {
                          JobLogUtil.log(jobExecutionId, JobState.INFO, "Start I2M2 operation ", code);
                          val codeIndice = if(filter.fictif.getOrElse(false)) getParamCode("I2M2 calculé")(jobExecutionId) else "7613"
                          calculOperation("i2m2","I2M2",13,code, importMode, codeIndice, user, None, Some(jobExecutionId))
                          JobLogUtil.log(jobExecutionId, JobState.INFO, "End I2M2 operation", code);
                        }
                        if (filter.ibd.getOrElse(false)) {
                          JobLogUtil.log(jobExecutionId, JobState.INFO, "Start IBD operation ", code);
                          val codeIndice = if(filter.fictif.getOrElse(false)) getParamCode("ICD calculé")(jobExecutionId)  else "5856"
                          calculOperation("ibd","IBD",10,code, importMode, codeIndice, user, None, Some(jobExecutionId))
                          JobLogUtil.log(jobExecutionId, JobState.INFO, "End IBD operation", code);
                        }
                        if (filter.ibmr.getOrElse(false)) {
                          JobLogUtil.log(jobExecutionId, JobState.INFO, "Start IBMR operation ", code);
                          val codeIndice = if(filter.fictif.getOrElse(false)) getParamCode("IBMR calculé")(jobExecutionId)  else "2928"
                          calculOperation("ibmr","IBMR",27,code, importMode, codeIndice, user, None, Some(jobExecutionId));
                          JobLogUtil.log(jobExecutionId, JobState.INFO, "End IBMR operation", code);
                        }
                        if (filter.ipr.getOrElse(false)) {
                          JobLogUtil.log(jobExecutionId, JobState.INFO, "Start IPR operation ", code);
                          val codeIndice = if(filter.fictif.getOrElse(false)) getParamCode("IPR calculé")(jobExecutionId) else "7036"
                          calculOperation("ipr","IPR",4,code, importMode, codeIndice, user, None, Some(jobExecutionId));
                          JobLogUtil.log(jobExecutionId, JobState.INFO, "End IPR operation", code);
                        }
                        if (filter.iprPlus.getOrElse(false)) {
                          JobLogUtil.log(jobExecutionId, JobState.INFO, "Start IPR+ operation ", code);
                          val codeIndice = if(filter.fictif.getOrElse(false)) getParamCode("IPR+ calculé")(jobExecutionId) else "7614"
                          calculOperation("iprPlus","IPRplus",4,code, importMode, codeIndice, user, None, Some(jobExecutionId));
                          JobLogUtil.log(jobExecutionId, JobState.INFO, "End IPR+ operation", code);
                        }
                        if (filter.ODInvertebres.getOrElse(false)) {
                          JobLogUtil.log(jobExecutionId, JobState.INFO, "Start ODInvertebres operation ", code);
                          // With an empty index code, the generated file name ends in "_.csv".
                          val codeIndice =  ""
                          calculOperation("ODInvertebres","ODInvertebres",13,code, importMode, codeIndice, user, None, Some(jobExecutionId));
                          JobLogUtil.log(jobExecutionId, JobState.INFO, "End ODInvertebres operation", code);
                        }
                        // Success is logged once per station after all enabled indices, whatever
                        // the number of rows inserted.
                        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "End integration for station with code : " + code, code)
                        Seq(id.toInt)
                      } else Seq()
                    case None => JobLogUtil.log(jobExecutionId, JobState.WARNING, "Station not found", code)
                      Seq()
                  }
                }  else Seq()
              })
          }
          Seq()
        }catch {
          // Thread interruption is rethrown so it is not turned into a job error. Other exceptions
          // are logged with their full stack trace, and the message goes to the job.
          case ie: InterruptedException => throw ie
          case e : Exception =>
            e.printStackTrace()
            val sw = new StringWriter()
            val pw = new PrintWriter(sw)
            e.printStackTrace(pw)
            LogUtil.error("Error : " + e.getClass.getName + " : "+ e.getMessage + " \n " +sw.toString)
            JobLogUtil.log(parameters.jobExecutionId, JobState.ERROR, e.getMessage, "")
            Seq()
        }
        }
      }
    )
  }

  /**
   * Returns the existing code for this label when there is one. Otherwise it creates a parameter
   * whose code is the current maximum plus one. Example: a maximum of 20012 gives "20013". The new
   * parameter is marked physical and records the job id.
   */
  def getParamCode(libelle: String)(implicit jobExecutionId : Long): String = {
    val param = parameterDao.getCodeParametre(libelle)
    if(param.isDefined) {
      return param.get
    }
    val newCode = parameterDao.getMaxCodeParametre + 1
    parameterDao.create(new ParameterInput(newCode.toInt.toString, libelle, isPhysical=Some("1"), creation=Some(new DateTime()), qualiteParamId = Some(jobExecutionId)))
    newCode.toInt.toString
  }

  /**
   * typ selects the taxon query, the CSV layout and how rows are stored, and indicateurType is the
   * SEEE indicator name. codeOpe, when set, limits which operation ids are stored. With
   * theJobExecutionId set to None, nothing is logged to a job. Returns the number of Indice rows
   * inserted on the synchronous path, and 0 otherwise.
   */
  def calculOperation(typ: String, indicateurType: String, support: Int, code: String,importMode:Option[String], codeIndice: String, user: String, codeOpe: Option[Seq[Double]],  theJobExecutionId: Option[Long]): Int = {
    if (debug) println("type " + typ + " indicateur type " + indicateurType + " support " + support + " code " + code + " code indice " + codeIndice)
    //Récuperation de la version de SEEE en fonction de l'indice
    if (debug) println("url  " + urlSeee + "indicateurs")
    // The indicator version comes from the SEEE indicateurs list, with "1.0.0" when the call
    // yields nothing or the entry has no version. If indicateurType is missing from a returned
    // list, .head throws NoSuchElementException to the caller.
    val version:String = WSUtil.getWithAuth[Seq[ListIndicateur]](urlSeee + "indicateurs/",-1) match {
      case None => "1.0.0"
      case Some(res) => val myIndicateur = res.filter(p => p.indicateur == indicateurType).head
        if (myIndicateur.version.isDefined) myIndicateur.version.get else "1.0.0"
    }
    if (debug) println("version " + version)
    if (debug) println("support " + support)
    if (debug) println("type de calcul " + typ)

    // If the station code is unknown, "no data found" is logged and 0 is returned.
    val idQualito = qualitometerDao.get(code)
    if (idQualito.isDefined) {
      if (debug) println("code " + code + " " + idQualito.get.id.toInt)
      // selection des taxons selon le type de calcul
      val data: Seq[SeeeData] = typ match {
        case "ibgdce" => hydrobioSeeeDao.getTaxonsByQualito(support, idQualito.get.id.toInt)
        case "ODInvertebres" => hydrobioSeeeDao.getTaxonsODInvertebresByQualito(support, idQualito.get.id.toInt)
        case "ibd" => hydrobioSeeeDao.getTaxonsIBDByQualito(support, idQualito.get.id.toInt)
        case "ipr" => hydrobioSeeeDao.getTaxonsIBDByQualito(support, idQualito.get.id.toInt)
        case "i2m2" => hydrobioSeeeDao.getTaxonsI2M2ByQualito(support, idQualito.get.id.toInt)
        case "ibmr" => hydrobioSeeeDao.getTaxonsIBMRByQualito(support, idQualito.get.id.toInt)
        case "mgce" => hydrobioSeeeDao.getTaxonsByQualito(support, idQualito.get.id.toInt)
        case "iprPlus" => hydrobioSeeeDao.getTaxonsIBMRByQualito(support, idQualito.get.id.toInt)
        case _ => Seq()
      }
      if (debug) println("nb ligne " + data.length + " " + data.size)

      // Fewer than two rows ends the calculation only when a job id is present. Manual runs go on
      // with any row count. The log listing below skips the first row.
      if (data.length < 2 && theJobExecutionId.isDefined) {
        JobLogUtil.log(theJobExecutionId.get, JobState.WARNING, "Not enough data to send", code)
        return 0
      } else {
        if (theJobExecutionId.isDefined) {
          JobLogUtil.log(theJobExecutionId.get, JobState.INFO, "Data send :", code)
          data.drop(1).map(oneData => {
            JobLogUtil.log(theJobExecutionId.get, JobState.INFO, "Operation : " + oneData.code_operation + " , Date : " + oneData.date.getOrElse("") + " , Taxon : " + oneData.code_taxon + " , Data : " + oneData.resultat, code)
          })
          JobLogUtil.log(theJobExecutionId.get, JobState.INFO, "------", code)
        }
        // write the whole list of operations to csv
        val dirTmp =  sys.env.getOrElse("EXPORT_DIRECTORY", throw new Exception("EXPORT_DIRECTORY is not in env")) + "/tmp/"
        // This match has no default case, so an unknown typ throws MatchError here. That only
        // happens on manual runs, because job runs stop earlier on the empty data.
        val result = typ match {
          case "ibgdce" | "ibd" | "mgce" | "ipr" | "iprPlus" => csvExport(data)
          case "ODInvertebres" => csvExportODInvertebres(data)
          case "i2m2" => csvExportI2M2(data)
          case "ibmr" => csvExportIBMR(data)
        }
        // Example: support 10, code "06123456" and index code "5856" give
        // SEEE_10_06123456_5856.csv.
        val fileName = "SEEE_"+support+"_"+code+"_"+codeIndice+".csv"
        // getFile creates the file when it is missing. FileOutputStream truncates it, so a
        // previous export with the same name is overwritten. If getFile returns None, file.get
        // throws.
        val file = getFile(dirTmp,  fileName)
        val bos = new BufferedOutputStream(new FileOutputStream(file.get))
        bos.write(result)
        bos.close()

        val formData = Source(
          List(
            DataPart("meta", ""),
            FilePart(
              key = "file",
              filename = fileName,
              contentType = Option("application/csv"),
              ref = FileIO.fromPath(file.get.toPath())
            )
          )
        )

        val body = MultipartFormData(
          dataParts = Map(),
          files = Seq(FilePart(fileName, "csv", Some("Content-Type: multipart/form-data"), result)),
          badParts = Seq()
        )

        val url = urlSeee + "calcul/?indicateur=" + indicateurType + "&version=" + version + "&fichier_entree="+ fileName
        if (debug) println(url)
        if (debug) println("body " + body.dataParts)

        WSUtil.responseWithReads(ws.url(url).withRequestTimeout(20.minutes).post(body.dataParts), calculResult.read, urlSeee + "calcul/")

        // EXPORT_DIRECTORY is read again here for the script working directory, and a missing
        // value also throws.
        val uploadDir = FileUtil.toPath(sys.env.getOrElse("EXPORT_DIRECTORY", {
          println("EXPORT_DIRECTORY is not in .env")
          throw new Exception("EXPORT_DIRECTORY is not in .env")
        }))

        val workDir = FileUtil.toPath(uploadDir + "/" + "tmp")
        LogUtil.debug("Workdir : " + workDir)

        // escape single quotes for the single-quoted shell arguments
        val shellQuote = (s: String) => s.replace("'", "'\\''")
        // curl posts to the calcul endpoint with the indicator and version in the query string.
        // The file is attached as form field "name" using @. The script first changes into
        // workDir, so the bare file name points to the CSV just written under
        // EXPORT_DIRECTORY/tmp.
        val curlLogin = "curl --location --request POST '" + shellQuote(urlSeee + "calcul/?indicateur=" + indicateurType + "&version=" + version) + "'  --form 'name=@" + '"' + shellQuote(file.get.getName()) + '"' + "' "
        if (debug) println(curlLogin)
        // The returned string is curl's standard output, the SEEE reply body, which is parsed as
        // text below.
        val resultat = runCMDInScript(workDir, List(curlLogin), theJobExecutionId)

        //Si le calcul est en erreur
        if(resultat.contains("\"status\":\"ko\"")){
          // The 10 skipped characters are the word message plus the following quote, colon and
          // quote. Example: {"status":"ko","message":"bad file"} gives bad file"} and then bad
          // file.
          val messageError =  resultat.substring(resultat.indexOf("message") + 10).replace("\"}", "")
          if (theJobExecutionId.isDefined) {
            JobLogUtil.log(theJobExecutionId.get, JobState.ERROR, "Error " + messageError, code)
          }
          // Throwing here stops this index and, through launchCalcul's catch, the whole job.
          throw new Exception("calcul KO")
        }

        // An asynchronous reply carries a calculation id. The 11 skipped characters are the key
        // id_calcul and the quote and colon after it. The id is then wrapped into the JSON body
        // that GetResultat posts.
        if (resultat.contains("asynchrone") ) {
          val idCacul  = resultat.substring(resultat.indexOf("id_calcul") + 11).replace("\"}", "")
          val bodyResult = Json.parse("{\"id_calcul\":" + idCacul + "}")
          if (debug) println("bodyResult " + bodyResult)
          val resultat2 = GetResultat(urlSeee + "resultat/", bodyResult, code, theJobExecutionId)
          if (resultat2.isDefined) {
            if (debug) println("resultat " + resultat2.get)
            val result = resultat2.get.drop(2).map(data => {
              val oneData = data.split(";")
              // code indice 3
              // code ope 0
              //result 5
            })
          }
          0
        } else {
          // A synchronous reply is text lines whose first two are dropped. The remaining lines are
          // split on ";". For most indices, column 0 is the operation id, 3 the parameter code, 5
          // the value and 6 an optional remark. For ODInvertebres, column 2 is the operation id
          // and columns 3 to 14 hold the values.
          val ListResultat = resultat.split('\n')
          if (debug) println("Resultat synchrone " + ListResultat.drop(2).length + " lignes reçues ")
          val newList = ListResultat.drop(2)
          // This starts at the row count and drops for rows marked non calculable and rows failing
          // in the catch below. Rows skipped by the operation filter still count in the success
          // message, while the returned sum counts actual inserts.
          var nbOperation = newList.length //  variable pour le nombre d'opration inseré ou mis à jour
          val result = newList.map(data => {
            val oneData = data.split(";")
            if (debug) println(data)
            // Rows whose value column reads "indice non calculable" add 0 and are not stored.
            if (oneData(5).equalsIgnoreCase("indice non calculable")) {
              nbOperation = nbOperation - 1
              0
            } else
              try {
                val idQualito2 = qualitometerDao.get(code)
                if (idQualito2.isDefined) {
                  // Makes sure the parameter code in column 3 exists in the referential, logging
                  // to the job when there is one. ODInvertebres skips this step because it uses
                  // fixed parameters.
                  if(!typ.equalsIgnoreCase("ODInvertebres")) {
                    val param:(String, Option[String]) = (oneData(3) , None)
                    if(theJobExecutionId.isDefined) {
                      ParameterUtil.handleParameters(Seq(param))(LogUtil, JobLogUtil, parameterDao, db, jobExecutionId = theJobExecutionId.get)
                    } else {
                      ParameterUtil.handleParametersNoLog(Seq(param))(parameterDao, db)
                    }
                  }
                  // A row is stored when codeOpe is absent or contains the row's operation id
                  // (column 2 for ODInvertebres, column 0 otherwise). Example: codeOpe
                  // Some(Seq(12.0)) and a row starting "15;" adds 0.
                  if(!codeOpe.isDefined || !(!typ.equalsIgnoreCase("ODInvertebres") && codeOpe.isDefined && !codeOpe.get.contains(oneData(0).toDouble)) && !(typ.equalsIgnoreCase("ODInvertebres") && codeOpe.isDefined && !codeOpe.get.contains(oneData(2).toDouble ))) {
                    if(typ.equalsIgnoreCase("ODInvertebres")) {
                      // An ODInvertebres row stores twelve values and adds 12 to the returned sum.
                      inserDiagODInvertebres(oneData, theJobExecutionId, idQualito2.get.id, user, code)
                    } else {
                      // The value comes from column 5. Column 6 becomes the remark only when the
                      // row has more than six columns. Each row is stored as a calculated value on
                      // support type 1.
                      val ind = Indice(idQualito = Some(idQualito2.get.id), operationId = Some(oneData(0).toDouble),
                        idTypeSupport = Some(1), parameter = Some(oneData(3).toDouble), name = None, result = Some(oneData(5).toDouble),
                        angle = None, codeRqAna = None, codeRqInt = None, remark = if (oneData.length > 6)
                          Some(oneData(6)) else None,
                        centralized = None, dc = Some(true), jobExeId = if (theJobExecutionId.isDefined)
                          Some(theJobExecutionId.get) else None)
                      // The previous calculated value for the same station, operation and
                      // parameter is deleted first, so a rerun replaces it instead of adding a
                      // duplicate.
                      indicesDao.deleteOperationIndiceCalcule(idQualito2.get.id, oneData(0).toDouble, oneData(3).toDouble)
                      if (theJobExecutionId.isDefined)
                        JobLogUtil.log(theJobExecutionId.get, JobState.INFO, " Insert for Operation : " + ind.operationId.get.toInt + " , Taxon : " + ind.parameter.get.toInt + " , Data : " + ind.result.get, code)
                      indicesDao.insertOperationIndice(ind, user)
                      1
                    }
                  } else 0
                } else {
                  if (debug) println(oneData(5))
                  0
                }
              } catch {
                // A row that fails, for example with a non-numeric column or too few columns, is
                // logged and adds 0. The remaining rows are still processed.
                case e: Exception =>
                  e.printStackTrace()
                  nbOperation = nbOperation - 1
                  if (theJobExecutionId.isDefined) JobLogUtil.log(theJobExecutionId.get, JobState.ERROR, "Error on line " + data + " : " + e.getMessage, code)
                  0
              }
          })
          if (theJobExecutionId.isDefined) {
            if (nbOperation > 0 && theJobExecutionId.isDefined) JobLogUtil.log(theJobExecutionId.get, JobState.SUCCESS, "insert " + nbOperation + " index  for " + indicateurType, code)
            else if (theJobExecutionId.isDefined) JobLogUtil.log(theJobExecutionId.get, JobState.INFO, "insert 0 index  for " + indicateurType, code)
          }
          // Sum of the per-row results, which is the number of Indice rows inserted.
          result.sum
        }
      }
    } else {
      if (theJobExecutionId.isDefined) JobLogUtil.log(theJobExecutionId.get, JobState.INFO, "no data found", code)
      0
    }
  }

  /**
   * dirPath is joined directly with "script.sh", so it must end with a separator. Writes a bash
   * script that changes into dirPath and runs each command on its own line. !! returns standard
   * output and throws on a non-zero exit code. Standard error is discarded. The script is deleted
   * only after a successful run.
   */
  def runCMDInScript(dirPath: String, cmd: Seq[String], jobExecutionId : Option[Long]) = {
    if (!new File(dirPath.toString).exists) throw new Exception(dirPath + " does not exists")
    // The file is created before its permissions are set because File.setExecutable needs an
    // existing file.
    new File(dirPath + "script.sh").createNewFile()
    new File(dirPath + "script.sh").setExecutable(true)
    new File(dirPath + "script.sh").setWritable(true)
    val lines = "#!/bin/bash\n\ncd " + dirPath + "\n" + cmd.mkString("\n")
    FileUtil.writeFile(dirPath + "script.sh", lines)
    Try{
      Process(dirPath + "script.sh") !! ProcessLogger(log => (), error => ())
    } match {
      case Failure(e) =>
        LogUtil.printError(e)
        throw new Exception("Error while executing command : " + e.getMessage)
      case Success(result) =>
        FileUtil.rmFiles(dirPath + "script.sh")
        result.toString
    }
  }

  /**
   * Returns the file only when it stays strictly inside directoryName and exists after createFile.
   * Example: "../x.csv" gives None without creating anything.
   */
  def getFile(directoryName: String, fileName: String): Option[File] = {
    val fileResult = new File(directoryName + "/" + fileName)
    if (!isInsideDirectory(directoryName, fileResult)) return None

    createFile(directoryName, fileName)
    if (fileResult.exists()) Some(fileResult)
    else None
  }

  /**
   * Canonical paths resolve ".." and symbolic links before the comparison. Example: directory
   * /data/tmp with name ../a.csv resolves to /data/a.csv, which is outside, so false. The
   * directory itself is also rejected.
   */
  private def isInsideDirectory(directoryName: String, file: File): Boolean = {
    val base = new File(directoryName).getCanonicalFile.toPath
    val target = file.getCanonicalFile.toPath
    target.startsWith(base) && !target.equals(base)
  }

  /**
   * Returns Some only when this call created the file. An existing file gives None, which is why
   * getFile checks exists() instead of using this result.
   */
  def createFile(directoryName: String, fileName: String): Option[File] = {
    val fileResult = new File(directoryName + "/" + fileName)
    if (!isInsideDirectory(directoryName, fileResult)) return None
    if (!fileResult.exists()) {
      fileResult.createNewFile()
      Option(fileResult)
    } else None
  }

  /**
   * replace missing values by an empty string and line breaks by a space, then build the tab separated content
   * @param data the list of operations get from database
   * @return bytes of the csv content
   */

  def csvExport(data:Seq[SeeeData]): Array[Byte] = {
    // Each record becomes one row of seven tab-separated columns: operation, station, date, phase,
    // taxon, result, remark. The first record is included as is. Rows end with the platform line
    // separator, and the bytes use the default charset.
    val content = new StringBuilder
    data.foreach(dataCell => {
      val row = new StringBuilder("")
      row.append(dataCell.code_operation.replace("\n"," ").replace("\r"," "))
      row.append("\t" + dataCell.code_station.replace("\n"," ").replace("\r"," "))
      row.append("\t" + dataCell.date.getOrElse("").replace("\n"," ").replace("\r"," "))
      row.append("\t" + dataCell.code_phase.getOrElse("").replace("\n"," ").replace("\r"," "))
      row.append("\t" + dataCell.code_taxon.replace("\n"," ").replace("\r"," "))
      row.append("\t" + dataCell.resultat.replace("\n"," ").replace("\r"," "))
      row.append("\t" + dataCell.code_remarque.getOrElse("").replace("\n"," ").replace("\r"," "))
      content.append(row)
      content.append(System.lineSeparator())
    })
    content.toString().getBytes()
  }

  /**
   * replace missing values by an empty string and line breaks by a space, then build the tab separated content
   * @param data the list of operations get from database
   * @return bytes of the csv content
   */
  def csvExportI2M2(data:Seq[SeeeData]): Array[Byte] = {
    // Same as the generic layout with typo inserted after the date. A missing typo throws
    // NoSuchElementException, unlike the other optional fields, which become empty.
    val content = new StringBuilder
    data.foreach(dataCell => {
      val row = new StringBuilder("")
      row.append(dataCell.code_operation.replace("\n"," ").replace("\r"," "))
      row.append("\t" + dataCell.code_station.replace("\n"," ").replace("\r"," "))
      row.append("\t" + dataCell.date.getOrElse("").replace("\n"," ").replace("\r"," "))
      row.append("\t" + dataCell.typo.get.replace("\n"," ").replace("\r"," "))
      row.append("\t" + dataCell.code_phase.getOrElse("").replace("\n"," ").replace("\r"," "))
      row.append("\t" + dataCell.code_taxon.replace("\n"," ").replace("\r"," "))
      row.append("\t" + dataCell.resultat.replace("\n"," ").replace("\r"," "))
      row.append("\t" + dataCell.code_remarque.getOrElse("").replace("\n"," ").replace("\r"," "))
      content.append(row)
      content.append(System.lineSeparator())
    })
    content.toString().getBytes()
  }

  /**
   * replace missing values by an empty string and line breaks by a space, then build the tab separated content
   * @param data the list of operations get from database
   * @return bytes of the csv content
   */
  def csvExportIBMR(data:Seq[SeeeData]): Array[Byte] = {
    // Seven columns: operation, station, date, taxon, ur, facies percentage, result. This layout
    // has no phase or remark.
    val content = new StringBuilder
    data.foreach(dataCell => {
      val row = new StringBuilder("")
      row.append(dataCell.code_operation.replace("\n"," ").replace("\r"," "))
      row.append("\t" + dataCell.code_station.replace("\n"," ").replace("\r"," "))
      row.append("\t" + dataCell.date.getOrElse("").replace("\n"," ").replace("\r"," "))
      row.append("\t" + dataCell.code_taxon.replace("\n"," ").replace("\r"," "))
      row.append("\t" + dataCell.ur.getOrElse("").replace("\n"," ").replace("\r"," "))
      row.append("\t" + dataCell.pourcentage_facies.getOrElse("").replace("\n"," ").replace("\r"," "))
      row.append("\t" + dataCell.resultat.replace("\n"," ").replace("\r"," "))
      content.append(row)
      content.append(System.lineSeparator())
    })
    content.toString().getBytes()
  }

  /**
   * replace missing values by an empty string and line breaks by a space, then build the tab separated content
   * @param data the list of operations get from database
   * @return bytes of the csv content
   */
  def csvExportODInvertebres(data:Seq[SeeeData]): Array[Byte] = {
    // Same columns as the I2M2 layout, but a missing typo becomes an empty field.
    val content = new StringBuilder
    data.foreach(dataCell => {
      val row = new StringBuilder("")
      row.append(dataCell.code_operation.replace("\n"," ").replace("\r"," "))
      row.append("\t" + dataCell.code_station.replace("\n"," ").replace("\r"," "))
      row.append("\t" + dataCell.date.getOrElse("").replace("\n"," ").replace("\r"," "))
      row.append("\t" + dataCell.typo.getOrElse("").replace("\n"," ").replace("\r"," "))
      row.append("\t" + dataCell.code_phase.getOrElse("").replace("\n"," ").replace("\r"," "))
      row.append("\t" + dataCell.code_taxon.replace("\n"," ").replace("\r"," "))
      row.append("\t" + dataCell.resultat.replace("\n"," ").replace("\r"," "))
      row.append("\t" + dataCell.code_remarque.getOrElse("").replace("\n"," ").replace("\r"," "))
      content.append(row)
      content.append(System.lineSeparator())
    })
    content.toString().getBytes()
  }

  /**
   * Posts the calculation id and waits up to five minutes. A status of "En cours" sleeps five
   * seconds and polls again, with no limit on attempts. "KO" logs the message and returns None.
   * Any other status returns one element, the result's string form. If the call or parse fails, a
   * second post through postAqua6BO is tried, and None is returned if that also fails.
   */
  def GetResultat(urlSeee: String, body: JsValue, code: String, jobExecutionId: Option[Long]): Option[Seq[String]] = {
    val result = Await.result(WSUtil.simplePostTry(urlSeee, body, calculResult.read), 5.minutes)
      result match {
        case Failure(exception) =>
          WSUtil.postAqua6BO[Seq[String]](urlSeee, body.toString()) match {
            case None =>
              if (jobExecutionId.isDefined) JobLogUtil.log(jobExecutionId.get, JobState.ERROR, "Error " + exception, code)
              // when the call is not good return None
              None
            case Some(data) =>
              Some(data)
          }
        case Success(resultCalcul) =>
          if (resultCalcul.status.equalsIgnoreCase("En cours")) {
            Thread.sleep(5000)
            GetResultat(urlSeee, body, code, jobExecutionId)
          }
          else if (resultCalcul.status.equalsIgnoreCase("KO")) {
            if (jobExecutionId.isDefined) JobLogUtil.log(jobExecutionId.get, JobState.ERROR, "Error " + resultCalcul.message, code)
            None
          }
          else Some(Seq(resultCalcul.toString))
      }
  }

  /**
   * Verify if the station is already integrated, if not create it
   * @param integration If the database must be updated from aqua6BO when the station already exist
   * @param code code of the station
   * @param jobExecutionId Job for logging process
   * @return id of the station
   */
  def stationIntegration(integration: Boolean = true, code:String)(implicit jobExecutionId: Long): Option[Double] = {
    // For a known station with integration false, its id is returned without any remote call.
    // Otherwise the aqua6bo description is preferred, with the Sandre service as fallback, for
    // known and new stations alike.
    qualitometerDao.get(code) match {
      case Some(station:Qualitometer) =>
        if(integration) {
          aqua6boSurfaceQualitometerDao.getStation(code, Some(jobExecutionId)) match {
            // If the station is already integrated from Aquabo update with information
            case Some(s: SurfaceQualitometerStationInput) =>
              // The basin code is resolved to a watershed id. A missing watershed is created with
              // id 0.0 and the id returned by create. If create returns None, .get throws.
              val bassinid = if (s.basinCode.isDefined) {
                val watershed = watershedDao.getbyCode(s.basinCode.get)
                if(watershed.isDefined) Some(watershed.get.id) else {
                  val watershedId = watershedDao.create(new Watershed(0.0, s.basinCode, s.basinName))
                  Some(watershedId.get.toDouble)
                }
              } else None
              // Keeping the existing station id makes createOrUpdateQualitometer update the
              // station instead of inserting a new one.
              val qualito = s.toQualitometer(station.id, Some(jobExecutionId), bassinId = bassinid, typQualito = Some(1.0))

              // A missing water mass is created with only its code, EU code and name. The code is
              // then linked to the station.
              val watermassCode = if (s.waterMassCode.isDefined) {
                val watermass = watermassDao.get(s.waterMassCode.get)
                if(watermass.isDefined) s.waterMassCode
                else {
                  watermassDao.create(new WatermassInput(s.waterMassCode.get, s.waterMassEuCode, s.waterMassName,
                    None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None))
                  s.waterMassCode
                }
              } else None
              createOrUpdateQualitometer(qualito, jobExecutionId = Some(jobExecutionId), watermassCode)
            // If the station doesn't exist on Aqua6BO wee need to check from sandre webservice to have the information
            case None => getSandreStation(code, station.id, 1)
          }
        } else Some(station.id)
      case None =>
      // If the station doesn't exist we need to create it get the information from Aqua6BO or sandre web service
        aqua6boSurfaceQualitometerDao.getStation(code, Some(jobExecutionId)) match {
          // If the station is already integrated from Aquabo update with information
          case Some(station: SurfaceQualitometerStationInput) =>
            val bassinid = if (station.basinCode.isDefined) {
              val watershed = watershedDao.getbyCode(station.basinCode.get)
              if (watershed.isDefined) Some(watershed.get.id) else {
                val watershedId = watershedDao.create(new Watershed(0.0, station.basinCode, station.basinName))
                Some(watershedId.get.toDouble)
              }
            } else None
            // An id of 0.0 makes createOrUpdateQualitometer insert a new station.
            val qualito = station.toQualitometer(0.0, Some(jobExecutionId), bassinId = bassinid, typQualito = Some(1.0))

            val watermassCode = if (station.waterMassCode.isDefined) {
              val watermass = watermassDao.get(station.waterMassCode.get)
              if (watermass.isDefined) station.waterMassCode
              else {
                watermassDao.create(new WatermassInput(station.waterMassCode.get, station.waterMassEuCode, station.waterMassName,
                  None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None, None))
                station.waterMassCode
              }
            } else None
            createOrUpdateQualitometer(qualito, jobExecutionId = Some(jobExecutionId), watermassCode)
          // If the station doesn't exist on Aqua6BO wee need to check from sandre webservice to have the information
          case None =>  getSandreStation(code, 0.0, 1)
        }
    }
  }

  /**
   * Tries from nbAppel up to 3 inclusive and returns on the first success. Example: nbAppel 1
   * gives attempts 1, 2 and 3, each of the first two followed by a 10-second sleep. The default of
   * 0 gives four attempts. A final error mentioning "error.path.missing" is reported as the
   * station not being found.
   */
  private def getSandreStation(code: String, stationId: Double, nbAppel: Int = 0)(implicit jobExecutionId: Long): Option[Double] = {
    var e: Exception = null
    var nbAppelCourant = nbAppel
    do {
        JobLogUtil.log(jobExecutionId, JobState.INFO, s"Station not found with Aqua6BO, calling Sandre WS...", code)
        // The station code is interpolated into the FILTER query parameter of this WFS request.
        val url = s"http://services.sandre.eaufrance.fr/geo/stq?SERVICE=WFS&REQUEST=getFeature&VERSION=1.1.0&srsName=epsg%3A4326&TYPENAME=StationMesureEauxSurface&FILTER=%3CFilter%3E%3CPropertyIsEqualTo%3E%3CPropertyName%3ECdStationMesureEauxSurface%3C/PropertyName%3E%3CLiteral%3E$code%3C/Literal%3E%3C/PropertyIsEqualTo%3E%3C/Filter%3E&outputFormat=application/json%3B%20subtype%3Dgeojson&pk_vid=44c7655ea6adbb2d1591623913ffe154"
        val future = WSUtil.getWithAuthWithReads(url, SurfaceQualitometerSandre.readsWS)
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Calling url : " + url, code)
        // Waits up to 15 minutes. In this Either, Left carries the parsed station and Right the
        // exception.
        Await.result[Either[SurfaceQualitometerSandre,Exception]](future, 15.minute) match {
          case Left(qualitoSandre : SurfaceQualitometerSandre) =>
            val qualito = qualitoSandre.toQualitometer(stationId, jobExecutionId)
            return createOrUpdateQualitometer(qualito, jobExecutionId = Some(jobExecutionId))
          case Right(ex: Exception) =>
            e = ex
        }
        // The sleep happens only when another attempt will follow.
        if(nbAppelCourant < 3) Thread.sleep(10000)
        nbAppelCourant += 1
    } while(nbAppelCourant <= 3)
    if(e.getMessage.contains("error.path.missing")) {
      JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Station not found with sandre", code)
      None
    } else {
      LogUtil.printError(e)
      JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error during Sandre WS call : " + e.getMessage, code)
      None
    }
  }

  /**
   * A positive id updates the existing station and returns that id, whether or not any row
   * changed. Otherwise the station is inserted, and the new id is returned only when the insert
   * reports rows written.
   */
  def createOrUpdateQualitometer(qualito: Qualitometer, jobExecutionId: Option[Long], watermassCode: Option[String] = None): Option[Double] = {
   val qualitoLinks = QualitometerLinks(0, watermass = if(watermassCode.isDefined) Some(Seq(StationWatermass(qualito.id, watermassCode.get, None, None, None)))else None)
    if(qualito.id > 0) {
      // create the city in the referential, named "<code>"
      if(qualito.townCode.isDefined) {
        cityDao.createCities(Seq(City(qualito.townCode.get, Some("<" + qualito.townCode.get + ">"))))
      }
      val res = qualitometerDao.update(QualitometerWithLinks(qualito, qualitoLinks))
      if(res > 0) {
        JobParametersUtil.jobLog(jobExecutionId, JobState.SUCCESS, s"Station description updated successfully", qualito.code, "")
      }
      Some(qualito.id)
    } else {
      // create the city in the referential, named "<code>"
      if(qualito.townCode.isDefined){
        cityDao.createCities(Seq(City(qualito.townCode.get, Some("<" + qualito.townCode.get + ">"))))
      }
      val res = qualitometerDao.insert(QualitometerWithLinks(qualito, qualitoLinks))
      res match {
        case Some((result: Int, id: Double)) =>
          if (result > 0) {
            JobParametersUtil.jobLog(jobExecutionId, JobState.SUCCESS, s"Station description created successfully", qualito.code, "")
            Some(id)
          } else {
            JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, s"Error during surface qualitometer creation", qualito.code, "")
            None
          }
        case None =>
          JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, s"Error during surface qualitometer creation", qualito.code, "")
          None
      }
    }
  }

  /**
   * Stores twelve values for one row, using column 2 as the operation id, and always returns 12. A
   * non-numeric column throws partway through, leaving the earlier parameters already stored, and
   * calculOperation's per-row catch handles it.
   */
  def inserDiagODInvertebres(oneData: Array[String], theJobExecutionId: Option[Long], idQualito: Double, user : String, code: String): Int = {
    val formatter = DateTimeFormat.forPattern("YYYY-MM-dd")
    val codeOpe = oneData(2).toDouble
    // parametres 20001 a 20012 pour les colonnes 3 a 14
    inserintoBddDiagODInvertebres(oneData,theJobExecutionId,idQualito,user, code,20001,3,codeOpe)
    inserintoBddDiagODInvertebres(oneData,theJobExecutionId,idQualito,user, code,20002,4,codeOpe)
    inserintoBddDiagODInvertebres(oneData,theJobExecutionId,idQualito,user, code,20003,5,codeOpe)
    inserintoBddDiagODInvertebres(oneData,theJobExecutionId,idQualito,user, code,20004,6,codeOpe)
    inserintoBddDiagODInvertebres(oneData,theJobExecutionId,idQualito,user, code,20005,7,codeOpe)
    inserintoBddDiagODInvertebres(oneData,theJobExecutionId,idQualito,user, code,20006,8,codeOpe)
    inserintoBddDiagODInvertebres(oneData,theJobExecutionId,idQualito,user,code,20007,9,codeOpe)
    inserintoBddDiagODInvertebres(oneData,theJobExecutionId,idQualito,user, code,20008,10,codeOpe)
    inserintoBddDiagODInvertebres(oneData,theJobExecutionId,idQualito,user,code,20009,11,codeOpe)
    inserintoBddDiagODInvertebres(oneData,theJobExecutionId,idQualito,user, code,20010,12,codeOpe)
    inserintoBddDiagODInvertebres(oneData,theJobExecutionId,idQualito,user, code,20011,13,codeOpe)
    inserintoBddDiagODInvertebres(oneData,theJobExecutionId,idQualito,user, code,20012,14,codeOpe)
    return 12
  }
  /**
   * Replaces one calculated value: deletes any previous value for this station, operation and
   * parameter, then inserts the value from the given column.
   */
  def inserintoBddDiagODInvertebres(oneData: Array[String], theJobExecutionId: Option[Long],idQualito : Double,user:String, code: String, parametre : Int, colonne : Int, codeOpe : Double): Int = {
    val ind = Indice(idQualito = Some(idQualito),operationId = Some(codeOpe),
      idTypeSupport = Some(1), parameter = Some(parametre.toDouble),
      name = None, result = Some(oneData(colonne).toDouble), angle = None,
      codeRqAna = None, codeRqInt = None, remark = None, centralized = None, dc = Some(true),
      jobExeId = if(theJobExecutionId.isDefined) Some(theJobExecutionId.get) else None)
    indicesDao.deleteOperationIndiceCalcule(idQualito,codeOpe,parametre)
    if(theJobExecutionId.isDefined) JobLogUtil.log(theJobExecutionId.get, JobState.INFO, " Insert for Operation : " + ind.operationId.get.toInt + " , Taxon : " + ind.parameter.get.toInt + " , Data : " + ind.result.get, code)
    indicesDao.insertOperationIndice(ind, user)
    return 1
  }
}
