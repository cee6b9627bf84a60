// Stand-in for the maker's library fr.aquasys (not available): reading the rows of a CSV, XLS or XLSX file as cells.
package fr.aquasys.utils.readFileUtil

import java.io.File
import java.nio.file.Files
import java.util.Base64

import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import javax.inject.{Inject, Singleton}
import org.apache.poi.ss.usermodel.{CellType, DataFormatter, DateUtil, WorkbookFactory}
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

import scala.io.Source
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/**
 * nbColumns: cells kept per row (rows are padded with empty cells); dateFormat: the text of date cells; hasHeader
 * (default true) and nbHeaders (default 1): rows skipped first; sheet: the sheet's name (default the first);
 * the separators of a CSV file (default ";").
 */
case class ReadFileParams(nbColumns: Option[Int] = None, dateFormat: Option[String] = None, hasHeader: Option[Boolean] = None,
                          nbHeaders: Option[Int] = None, sheet: Option[String] = None, encoding: Option[String] = None,
                          commaSeparator: Option[Boolean] = None, semicolonSeparator: Option[Boolean] = None,
                          tabulationSeparator: Option[Boolean] = None, spaceSeparator: Option[Boolean] = None,
                          otherSeparator: Option[String] = None)

/** One cell: its number (when it reads as one), its date (date cells) and its text (None when empty). */
case class FileData(value: Option[Double], dateValue: Option[DateTime], stringValue: Option[String])

@Singleton
class ExcelToCSVUtil @Inject()(jobLogUtil: JobLogUtil, logUtil: LogUtil) {
  private val empty = FileData(None, None, None)

  /** The rows after the header rows; empty when the file can't be read (the error is logged). */
  def readFile(path: String, params: ReadFileParams, code: String, jobExecutionId: Option[Long]): Seq[Seq[FileData]] = {
    val name = path.toLowerCase
    Try(if (name.endsWith(".xls") || name.endsWith(".xlsx")) readWorkbook(new File(path), params) else readCsv(new File(path), params)) match {
      case Success(rows) =>
        val headers = if (params.hasHeader.getOrElse(true)) params.nbHeaders.getOrElse(1) else 0
        rows.drop(headers).map(row => params.nbColumns.map(n => row.take(n).padTo(n, empty)).getOrElse(row))
      case Failure(e) =>
        logUtil.printError(e)
        jobExecutionId.foreach(id => jobLogUtil.log(id, JobState.ERROR, s"Cannot read file ${new File(path).getName}: ${e.getMessage}", code))
        Seq.empty
    }
  }

  /** The same for a file sent as base 64; fileName gives its type. */
  def readFileFromBase64(data: String, fileName: String, params: ReadFileParams): Seq[Seq[FileData]] = {
    val extension = fileName.lastIndexOf('.') match {
      case -1 => ".csv"
      case i => fileName.substring(i)
    }
    val file = Files.createTempFile("import", extension)
    try {
      Files.write(file, Base64.getDecoder.decode(data.substring(data.indexOf(',') + 1)))
      readFile(file.toString, params, "", None)
    } finally Files.deleteIfExists(file)
  }

  private def text(s: String): FileData = {
    val trimmed = s.trim
    if (trimmed.isEmpty) empty else FileData(trimmed.replace(',', '.').toDoubleOption, None, Some(trimmed))
  }

  private def readCsv(file: File, params: ReadFileParams): Seq[Seq[FileData]] = {
    val separators = Seq(params.commaSeparator.filter(identity).map(_ => ","), params.semicolonSeparator.filter(identity).map(_ => ";"),
      params.tabulationSeparator.filter(identity).map(_ => "\t"), params.spaceSeparator.filter(identity).map(_ => " "),
      params.otherSeparator).flatten
    val regex = (if (separators.isEmpty) Seq(";") else separators).map(java.util.regex.Pattern.quote).mkString("|")
    val source = Source.fromFile(file, params.encoding.getOrElse("UTF-8"))
    try source.getLines().map(line => line.split(regex, -1).toSeq.map(cell => text(cell.replace("\"", "")))).toList
    finally source.close()
  }

  private def readWorkbook(file: File, params: ReadFileParams): Seq[Seq[FileData]] = {
    val workbook = WorkbookFactory.create(file, null, true)
    try {
      val sheet = params.sheet.flatMap(name => Option(workbook.getSheet(name))).getOrElse(workbook.getSheetAt(0))
      val formatter = new DataFormatter()
      val evaluator = workbook.getCreationHelper.createFormulaEvaluator()
      val dateFormat = params.dateFormat.map(p => DateTimeFormat.forPattern(p))
      (0 to sheet.getLastRowNum).map(i => Option(sheet.getRow(i)) match {
        case None => Seq.empty
        case Some(row) => (0 until math.max(row.getLastCellNum.toInt, 0)).map(j => Option(row.getCell(j)) match {
          case None => empty
          case Some(cell) =>
            val cellType = if (cell.getCellType == CellType.FORMULA) cell.getCachedFormulaResultType else cell.getCellType
            if (cellType == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
              val date = new DateTime(cell.getDateCellValue)
              FileData(Some(cell.getNumericCellValue), Some(date), Some(dateFormat.map(_.print(date)).getOrElse(formatter.formatCellValue(cell, evaluator))))
            } else if (cellType == CellType.NUMERIC)
              FileData(Some(cell.getNumericCellValue), None, Some(formatter.formatCellValue(cell, evaluator)))
            else text(formatter.formatCellValue(cell, evaluator))
        })
      })
    } finally workbook.close()
  }
}
