package cydenix.controllers.importParams

import anorm._
import cydenix.model.CSVDataColumn
import cydenix.model.csv.CSVParameters
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.readFileUtil.{ExcelToCSVUtil, FileData, ReadFileParams}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64
import javax.inject.Inject
import play.api.db.Database
import play.api.libs.json._

import scala.util.Try

/** Export request: the job whose station parameters are exported. */
case class CSVParamsExport(jobId: Int)

/** Import request: the job whose station parameters are replaced, and the file (base 64; its name gives its type). */
case class CSVParamsImport(jobId: Int, fileName: String, data: String)

/**
  * Exports the station parameters of a CSV import job (the "parameters" of its row in jobs, one CSVParameters each)
  * as a CSV table (";"), one line a station, headed by the parameters' names; imports such a table (CSV, XLS or
  * XLSX) back into the job. The data columns are written "id:column" separated by ",".
  */
class CSV_ParamsController @Inject()(database: Database, excelToCSVUtil: ExcelToCSVUtil, LogUtil: LogUtil) {
  val readsExport: Reads[CSVParamsExport] = Json.reads[CSVParamsExport]
  val readsImport: Reads[CSVParamsImport] = Json.reads[CSVParamsImport]

  private val columns: Seq[String] = CSVParameters().productElementNames.toSeq
  private val textColumns = Set("directory", "sheet", "filter", "stationCode", "requiredValue", "pointPrelevement")
  private val booleanColumns = Set("autoDetectCode", "renameFile", "renameProcessedFiles")

  private def getJobParameters(jobId: Int): Option[JsObject] = database.withConnection { implicit c =>
    SQL"SELECT parametres FROM jobs WHERE id = $jobId".as(SqlParser.str("parametres").?.singleOpt).flatten
      .flatMap(p => Try(Json.parse(p).as[JsObject]).toOption)
  }

  /** The CSV table of the job's station parameters as a file (name and base 64 data, as the import takes it); "" when the job is unknown. */
  def exportParams(message: JsValue): String = message.validate(readsExport).fold(
    error => {
      LogUtil.error("Error validate Json to export CSV parameters :\n" + JsError.toJson(error).toString())
      ""
    },
    request => getJobParameters(request.jobId).map(job => (job \ "parameters").asOpt[Seq[String]].getOrElse(Nil)) match {
      case Some(parameters) =>
        val lines = parameters.flatMap(p => Try(Json.parse(p).as[CSVParameters]).toOption).map { p =>
          val values = Json.toJson(p).as[JsObject]
          columns.map(name => values.value.get(name) match {
            case Some(JsString(s)) => s
            case Some(JsArray(data)) => data.map(_.as[CSVDataColumn]).map(d => d.id + ":" + d.column).mkString(",")
            case Some(v) => v.toString
            case None => ""
          }).mkString(";")
        }
        Json.obj("fileName" -> ("job_" + request.jobId + "_parameters.csv"),
          "data" -> Base64.getEncoder.encodeToString((columns.mkString(";") +: lines).mkString("\n").getBytes(UTF_8))).toString
      case None =>
        LogUtil.error("CSV parameters export: no job " + request.jobId)
        ""
    }
  )

  private def toJson(name: String, cell: FileData, text: String): JsValue =
    if (name == "data") JsArray(text.split(",").toSeq.map(_.split(":")).map(d => Json.toJson(CSVDataColumn(d(0).trim.toInt, d(1).trim.toInt))))
    else if (textColumns.contains(name)) JsString(text)
    else if (booleanColumns.contains(name)) JsBoolean(text.equalsIgnoreCase("true"))
    else JsNumber(BigDecimal(cell.value.get))

  /**
    * Replaces the job's station parameters by the file's lines (the first one names the columns) and returns how
    * many were written; a line that can't be read leaves the job as it was and gives "".
    */
  def importParams(message: JsValue): String = message.validate(readsImport).fold(
    error => {
      LogUtil.error("Error validate Json to import CSV parameters :\n" + JsError.toJson(error).toString())
      ""
    },
    request => {
      val rows = excelToCSVUtil.readFileFromBase64(request.data, request.fileName, ReadFileParams(hasHeader = Some(false)))
      val header = rows.headOption.getOrElse(Nil).map(_.stringValue.getOrElse(""))
      val lines = rows.drop(1).zipWithIndex.filter(_._1.exists(_.stringValue.isDefined)).map { case (row, index) =>
        Try(JsObject(header.zip(row).flatMap { case (name, cell) => cell.stringValue.map(text => name -> toJson(name, cell, text)) })
          .as[CSVParameters]).toEither.left.map(e => "line " + (index + 2) + ": " + e.getMessage)
      }
      (lines.collect { case Left(error) => error }, getJobParameters(request.jobId)) match {
        case (Nil, Some(job)) =>
          val parameters = lines.collect { case Right(p) => JsString(Json.toJson(p).toString) }
          val updated = job + ("parameters" -> JsArray(parameters))
          database.withConnection { implicit c =>
            SQL"UPDATE jobs SET parametres = ${updated.toString} WHERE id = ${request.jobId}".executeUpdate()
          }
          parameters.length.toString
        case (errors, job) =>
          LogUtil.error("CSV parameters import into job " + request.jobId + " refused: " +
            (if (job.isEmpty) "no such job" else errors.mkString(", ")))
          ""
      }
    }
  )
}
