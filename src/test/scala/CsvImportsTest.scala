/*
 * Runs the engine's file imports end to end and checks what they store. Each test seeds a station
 * or drops its tables, writes a CSV, XLS or XLSX file into a directory under the upload root, runs
 * a job by routing key, then reads the rows back through SQL. csvJob wraps the generic CSV job and
 * returns the execution id for journal checks. The companion object builds the sheets, inserts the
 * job rows that the parameters RPCs read and rewrite, and calls the controller in-process through
 * cydeNix so the measures it returns can be checked. Station ids and table names are fixed, so
 * tests clear what they read before running.
 */
import java.io.{File, FileOutputStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64

import anorm.SqlParser.{double, int, str}
import anorm._
import constant.ImportMode
import cydenix.controllers.CydeNixController
import fr.aquasys.rabbitmq.api.Rabbit
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsArray, Json}

import scala.concurrent.Await
import scala.concurrent.duration._

/** Generic CSV/XLS/XLSX measures, SCADA and AquaBox files, the CSV parameters RPCs; then their rules. */
class CsvImportsTest {
  import CsvImportsTest._
  import MeasureFilesTest._
  import engine.Engine._

  /**
   * Runs the generic CSV job on one directory. The filters become a one-element array holding a
   * single JSON object, and each parameters string is one station's settings, already serialized
   * with json. The new execution id is returned so a test can read its journal afterwards.
   */
  private def csvJob(directory: String, filters: Seq[(String, Json.JsValueWrapper)], parameters: String*): Long = {
    val execution = newExecution()
    runJob(INTEGRATION_CSV_ALL, execution, "user" -> "tester", "path" -> directory,
      "filters" -> Seq(json(filters: _*)), "parameters" -> parameters)
    execution
  }

  @Test def csvMeasuresGoToThePiezometer(): Unit = {
    piezometer(9401, "PZ-CSV-9401")
    // The second line's hour 143005 has no colon and is read as HHmmss, giving 14:30:05 in the
    // expected data; the decimal comma in 12,5 gives 12.5.
    file("cydenix-csv", "niveaux.csv", "date;heure;niveau\n01/03/2024;10:00;12,5\n02/03/2024;143005;13\n")
    // measureCote 1 and data id -1 target the piezometer's type -1 chronicle that piezo reads.
    // renameProcessedFiles is set, so the file is expected to end in .DONE afterwards.
    csvJob("cydenix-csv/", Seq("semicolonSeparator" -> true, "hasHeader" -> true, "dateFormat" -> "dd/MM/yyyy",
      "dataCategory" -> "piezometry", "measureCote" -> 1, "renameProcessedFiles" -> true),
      json("filter" -> "*.csv", "stationCode" -> "PZ-CSV-9401", "stationId" -> 9401, "dateColumn" -> 0, "hourColumn" -> 1,
        "data" -> Seq(Json.obj("id" -> -1, "column" -> 2))))
    assertEquals(Seq(("2024-03-01 10:00:00", 12.5), ("2024-03-02 14:30:05", 13.0)), piezo(9401))
    // Every name left in the directory must end in .DONE, so a file that was not renamed fails the
    // test; an empty directory would also pass.
    assertTrue(new File(upload, "cydenix-csv").list().forall(_.endsWith(".DONE")))
  }

  @Test def aFilterEndingWithAStarSelectsTheFilesThatStartWithIt(): Unit = {
    piezometer(9407, "PZ-CSV-9407")
    file("cydenix-prefix", "niveaux.csv", "date;heure;niveau\n01/03/2024;10:00;12,5\n")
    // The filter niv* has no leading star, and niveaux.csv is expected to match because its name
    // begins with niv.
    csvJob("cydenix-prefix/", Seq("semicolonSeparator" -> true, "hasHeader" -> true, "dateFormat" -> "dd/MM/yyyy",
      "dataCategory" -> "piezometry", "measureCote" -> 1),
      json("filter" -> "niv*", "stationCode" -> "PZ-CSV-9407", "stationId" -> 9407, "dateColumn" -> 0, "hourColumn" -> 1,
        "data" -> Seq(Json.obj("id" -> -1, "column" -> 2))))
    assertEquals(Seq(("2024-03-01 10:00:00", 12.5)), piezo(9407))
  }

  @Test def xlsMeasuresGoToThePluviometer(): Unit = {
    pluviometer(9402, "PLUVIO-XLS-9402")
    // The second value, -9999.5, equals excludedValue written with a decimal comma. It is dropped,
    // so the expected days jump from the first row's day to the third's.
    xls("cydenix-xls", "pluie.xls", "pluie")(fill(_, Seq(1.5, -9999.5, 2.5)))
    csvJob("cydenix-xls/", Seq("dateFormat" -> "dd/MM/yyyy", "dataCategory" -> "pluviometry", "excludedValue" -> "-9999,5"),
      json("filter" -> "*.xls", "stationCode" -> "PLUVIO-XLS-9402", "stationId" -> 9402, "dateColumn" -> 0,
        "data" -> Seq(Json.obj("id" -> 1, "column" -> 1))))
    assertEquals(Seq(("2024-03-01", 1.5), ("2024-03-03", 2.5)), pluvio(9402, 1))
  }

  @Test def xlsxMeasuresGoToTheHydrometricStation(): Unit = {
    station(9403, "HYDRO-XLSX-9403")
    write(new XSSFWorkbook(), "cydenix-xlsx", "debits.xlsx")(fill(_, Seq(4.0, 5.0)))
    // factor 2 and offset 1 give value × 2 + 1, so 4.0 becomes 9.0 and 5.0 becomes 11.0.
    // dataCategory ixtedor sends them to the hydrometric series that hydro reads with type 5.
    csvJob("cydenix-xlsx/", Seq("dateFormat" -> "dd/MM/yyyy", "dataCategory" -> "ixtedor"),
      json("filter" -> "*.xlsx", "stationCode" -> "HYDRO-XLSX-9403", "stationId" -> 9403, "dateColumn" -> 0, "factor" -> 2,
        "offset" -> 1, "data" -> Seq(Json.obj("id" -> 5, "column" -> 1))))
    assertEquals(Seq(("2024-03-01", 9.0), ("2024-03-02", 11.0)), hydro(9403, 5))
  }

  @Test def scadaFilesGoToTheStationTablesWithTheirBreaks(): Unit = {
    // The job writes into tables named after the station code in lower case. They are dropped
    // first, so the checks see only this run's rows.
    Seq("pz_s9404", "pz_s9404_brute", "pz_s9404_data", "piezometre_prelevement_s9404").foreach(t => sql(s"DROP TABLE IF EXISTS $t"))
    file("scada", "S9404.csv", "date;heure;debit;profondeur;temperature;conductivite;ph;prelevement\n" +
      "03/01/2024;10:00:00;1,5;12.3;11.2;450;7.1;3\n03/01/2024;11:00:00;0;0;-1;-1;0;0\n")
    runJob(INTEGRATION_SCADA_PIEZO, newExecution(), "path" -> "scada/", "filters" -> Seq(json("hasHeader" -> true)),
      "parameters" -> Seq(json("stationCode" -> "S9404", "data" -> Seq[String]())))
    // the second line (temperature and conductivity at -1) marks a break after the first measure
    assertEquals(Seq(("2024-03-01 10:00", 12.3, 1)), rows("SELECT to_char(heure, 'YYYY-MM-DD HH24:MI'), valeur, continuite " +
      "FROM pz_s9404_brute")(str(1) ~ double(2) ~ int(3) map { case d ~ v ~ c => (d, v, c) }))
    // Only the first line's measures reach the _data table, one type per column: debit 1,5 as 4,
    // temperature 11.2 as 5, conductivity 450 as 6 and pH 7.1 as 7. The depth, 12.3, goes to
    // _brute instead, and the day field is read month first.
    assertEquals(Seq(("4", 1.5), ("5", 11.2), ("6", 450.0), ("7", 7.1)),
      rows("SELECT type, valeur FROM pz_s9404_data ORDER BY type")(str(1) ~ double(2) map { case t ~ v => (t, v) }))
    // The last column, prelevement, has its own table; only the first line's 3 is stored.
    assertEquals(Seq(3.0), rows("SELECT valeur FROM piezometre_prelevement_s9404")(double(1)))
    assertTrue(new File(upload, "scada").list().forall(_.endsWith(".DONE")))
  }

  @Test def aquaBoxFilesGoToTheStationTables(): Unit = {
    Seq("pz_a9405", "pz_a9405_brute", "pz_a9405_data", "piezometre_prelevement_a9405").foreach(t => sql(s"DROP TABLE IF EXISTS $t"))
    // The file starts with a title line before its Date;Niveau header, yet only the two measure
    // lines are expected as rows.
    file("aquabox", "A9405.CSV", "AQUABOX A9405\nDate;Niveau\n2024/03/01 10:00:00;1234\n2024/03/01 11:00:00;1250\n")
    // no separator given: ';'
    runJob(INTEGRATION_AQUABOX_PIEZO, newExecution(), "path" -> "aquabox/", "filters" -> Seq(json()),
      "parameters" -> Seq(json("stationCode" -> "A9405", "factor" -> 0.5, "offset" -> 1, "data" -> Seq(Json.obj("id" -> 3, "column" -> 1)))))
    // factor 0.5 and offset 1 give 1234 × 0.5 + 1 = 618 and 1250 × 0.5 + 1 = 626.
    assertEquals(Seq(("2024-03-01 10:00", 618.0), ("2024-03-01 11:00", 626.0)), rows("SELECT to_char(heure, 'YYYY-MM-DD HH24:MI'), " +
      "valeur FROM pz_a9405_brute ORDER BY heure")(str(1) ~ double(2) map { case d ~ v => (d, v) }))
    assertTrue(new File(upload, "aquabox").list().forall(_.endsWith(".DONE")))
  }

  @Test def paramsExportGivesTheJobStationsAsACsvTable(): Unit = {
    // Two data entries are given, so the export has to join them as id:column pairs separated by
    // commas.
    csvParamsJob(9406, json("stationCode" -> "PZ-1", "stationId" -> 1, "dateColumn" -> 0, "factor" -> 0.5,
      "autoDetectCode" -> false, "data" -> Seq(Json.obj("id" -> -1, "column" -> 2), Json.obj("id" -> 4, "column" -> 3))))
    val reply = rpc(PARAMS_CSV_EXPORT, Json.obj("jobId" -> 9406))
    assertEquals("job_9406_parameters.csv", (reply \ "fileName").as[String])
    // The reply's data field is Base64 of UTF-8 CSV text: one header line of parameter names, then
    // one line per station of the job.
    val lines = new String(Base64.getDecoder.decode((reply \ "data").as[String]), UTF_8).split("\n").toSeq
    assertEquals(2, lines.length)
    // Splitting with limit -1 keeps trailing empty fields, so header and values stay aligned even
    // when the last columns are empty. Zipping them gives a name-to-value map.
    val line = lines(0).split(";", -1).zip(lines(1).split(";", -1)).toMap
    // Empty cells are dropped before the comparison, so columns the station does not set take no
    // part in it. Numbers come out as text, and factor keeps its dot as 0.5.
    assertEquals(Map("stationCode" -> "PZ-1", "stationId" -> "1", "dateColumn" -> "0", "factor" -> "0.5",
      "autoDetectCode" -> "false", "data" -> "-1:2,4:3"), line.filter(_._2.nonEmpty))
  }

  @Test def paramsImportReplacesTheJobStationsUnlessALineIsWrong(): Unit = {
    // The job starts with one station whose parameters hold only the code OLD, the state that a
    // refused import must leave untouched.
    csvParamsJob(9407, json("stationCode" -> "OLD"))
    // Sends the request over Rabbit and waits up to 60 seconds for the raw reply, which is
    // compared as a string.
    def importCsv(csv: String) = Await.result(Rabbit.request(PARAMS_CSV_IMPORT, Json.obj("jobId" -> 9407, "fileName" -> "p.csv",
      "data" -> Base64.getEncoder.encodeToString(csv.getBytes(UTF_8))).toString), 60.seconds)
    val header = "stationCode;stationId;dateColumn;factor;autoDetectCode;data\n"
    // The second line's stationId x is not a number. The reply is empty, and the next check shows
    // nothing was replaced.
    assertEquals("", importCsv(header + "PZ-2;2;0;0,5;true;-1:2\nPZ-3;x;0;;;\n"))
    assertEquals(Seq("""{"stationCode":"OLD"}"""), jobParameters(9407))
    // When every line is valid, the reply is the count of stations imported, 2, and the old
    // parameters are replaced rather than merged.
    assertEquals("2", importCsv(header + "PZ-2;2;0;0,5;true;-1:2,4:3\n00123;3;1;;;\n"))
    // 0,5 becomes the number 0.5, true becomes a boolean, -1:2,4:3 becomes two data objects, and
    // empty cells give no field. The leading zeros of 00123 survive because stationCode stays a
    // string.
    assertEquals(Seq(Json.obj("stationCode" -> "PZ-2", "stationId" -> 2, "autoDetectCode" -> true, "factor" -> 0.5,
      "data" -> Seq(Json.obj("id" -> -1, "column" -> 2), Json.obj("id" -> 4, "column" -> 3)), "dateColumn" -> 0),
      Json.obj("stationCode" -> "00123", "stationId" -> 3, "dateColumn" -> 1)), jobParameters(9407).map(Json.parse))
  }

  @Test def csvLinesGiveDatedScaledMeasuresAndLeaveOutExcludedValues(): Unit = {
    val content = "date;heure;cote;niveau;etat\n" +
      "01/03/2024;10:00;1,5;-99,9;OK\n" +   // hour HH:mm, the excluded value left out
      "01/03/2024;;2;nan;OK\n" +              // no hour: the default one; NaN left out
      "01/03/2024;123456;3;4;OK\n" +          // hour HHmmss
      "01/03/2024;13:00:00;5;6;KO\n" +        // left out by the condition column
      "31/02/2024;10:00;7;8;OK\n"             // no such date: the line is left out
    // defaultHour fills an empty hour cell. excludedValue lists two values separated by ';'.
    // requiredValue keeps only the lines whose column 4 equals OK.
    val reply = cydeNix(content, Seq("semicolonSeparator" -> true, "hasHeader" -> true, "dateFormat" -> "dd/MM/yyyy",
      "defaultHour" -> "08:15", "excludedValue" -> "-99,9;1000", "dataCategory" -> "piezometry"),
      json("stationCode" -> "ANY", "dateColumn" -> 0, "hourColumn" -> 1, "factor" -> 2, "offset" -> 1, "conditionColumn" -> 4,
        "requiredValue" -> "OK", "data" -> Seq(Json.obj("id" -> 1, "column" -> 2), Json.obj("id" -> 2, "column" -> 3))))
    // Each kept value is value × 2 + 1 and is typed by its data entry. The cote values 1,5, 2 and
    // 3 give 4.0, 5.0 and 7.0 of type 1, and niveau 4 gives 9.0 of type 2. A Set is compared, so
    // the order of the returned measures is free.
    assertEquals(Set(("2024-03-01 10:00:00", 1, 4.0), ("2024-03-01 08:15:00", 1, 5.0), ("2024-03-01 12:34:56", 1, 7.0),
      ("2024-03-01 12:34:56", 2, 9.0)), measures(reply).toSet)
    // the date in one column with its hour, cut to the format's length
    val withDate = cydeNix("01/03/2024 10:20 (TU);5\n", Seq("semicolonSeparator" -> true, "hourWithDate" -> true,
      "dateFormat" -> "dd/MM/yyyy HH:mm"), json("stationCode" -> "ANY", "dateColumn" -> 0, "data" -> Seq(Json.obj("id" -> 1, "column" -> 1))))
    // The trailing (TU) is cut off at the 16 characters of dd/MM/yyyy HH:mm. With no hasHeader,
    // the single line is read as data.
    assertEquals(Seq(("2024-03-01 10:20:00", 1, 5.0)), measures(withDate))
  }

  @Test def installationAnalysesResumeAfterTheLastStoredDate(): Unit = {
    // Earlier rows for the installation are deleted first, because ADD_LAST_DATA depends on what
    // is already stored.
    sql("DELETE FROM inst_analyses WHERE codeinstallation = 9410")
    def run(lines: String) = {
      file("cydenix-installation", "analyses.csv", lines)
      csvJob("cydenix-installation/", Seq("semicolonSeparator" -> true, "dateFormat" -> "dd/MM/yyyy",
        "dataCategory" -> "installation", "importMode" -> ImportMode.ADD_LAST_DATA),
        json("stationCode" -> "INST-9410", "stationId" -> 9410, "dateColumn" -> 0, "data" -> Seq(Json.obj("id" -> 1340, "column" -> 1))))
    }
    run("01/03/2024;10\n02/03/2024;20\n")
    // The second run repeats the second day with 99. Only lines after the last stored date are
    // kept, so 20 stays and only 30 is added.
    run("02/03/2024;99\n03/03/2024;30\n")
    assertEquals(Seq(("2024-03-01", 10.0), ("2024-03-02", 20.0), ("2024-03-03", 30.0)), rows("SELECT to_char(dateanalyse, 'YYYY-MM-DD'), " +
      "resultat FROM inst_analyses WHERE codeinstallation = 9410 AND codeparametre = '1340' ORDER BY dateanalyse")(
      str(1) ~ double(2) map { case d ~ v => (d, v) }))
  }

  @Test def stationsAreFoundFromTheFileNames(): Unit = {
    piezometer(9408, "AUTOPZ9408")
    piezometer(9409, "AUTOPZ9409")
    val dir = MeasureFilesTest.directory("cydenix-auto")
    Seq("AUTOPZ9408_mars.csv" -> "01/03/2024;1", "AUTOPZ9409_mars.csv" -> "01/03/2024;2", "inconnu.csv" -> "01/03/2024;3")
      .foreach { case (name, line) => java.nio.file.Files.write(new File(dir, name).toPath, (line + "\n").getBytes(UTF_8)) }
    // autoDetectCode without a stationCode has each station found from its file name. There is no
    // hour column, so the measures fall at midnight.
    val execution = csvJob("cydenix-auto/", Seq("semicolonSeparator" -> true, "dateFormat" -> "dd/MM/yyyy", "dataCategory" -> "piezometry",
      "measureCote" -> 1), json("autoDetectCode" -> true, "dateColumn" -> 0, "data" -> Seq(Json.obj("id" -> -1, "column" -> 1))))
    assertEquals(Seq(("2024-03-01 00:00:00", 1.0)), piezo(9408))
    assertEquals(Seq(("2024-03-01 00:00:00", 2.0)), piezo(9409))
    // The file that matches no station gives a warning in the journal rather than failing the job;
    // the journal is printed as the failure message.
    assertTrue(journal(execution).contains(("warning", "No station found for file inconnu.csv")), journal(execution).toString)
  }
}

object CsvImportsTest {
  import MeasureFilesTest._
  import engine.Engine._

  /**
   * Read from the UPLOAD_DIRECTORY environment variable. sys.env throws NoSuchElementException
   * when it is unset, so the object then fails to initialize.
   */
  val upload = new File(sys.env("UPLOAD_DIRECTORY"))

  /** (date, value) of a piezometer's measures of type -1. */
  def piezo(id: Int): Seq[(String, Double)] = rows("SELECT to_char(datemesure, 'YYYY-MM-DD HH24:MI:SS'), valeurmesure " +
    s"FROM chroniques_brutes WHERE codepiezometre = $id AND typeid = -1 ORDER BY datemesure")(str(1) ~ double(2) map { case d ~ v => (d, v) })

  /** A date cell (from 2024-03-01, a day a row) and a value cell a row, under a header row. */
  def fill(sheet: org.apache.poi.ss.usermodel.Sheet, values: Seq[Double]): Unit = {
    val workbook = sheet.getWorkbook
    val style = workbook.createCellStyle()
    // The dd/mm/yyyy cell format marks the date cells as dates; the cell itself holds the Date as
    // a number.
    style.setDataFormat(workbook.getCreationHelper.createDataFormat().getFormat("dd/mm/yyyy"))
    sheet.createRow(0).createCell(0).setCellValue("date")
    values.zipWithIndex.foreach { case (value, i) =>
      val row = sheet.createRow(i + 1)
      val date = row.createCell(0)
      // Row i + 1 gets day i + 1 of March, so more than 31 values would give a day that does not
      // exist, and DateTime would throw.
      date.setCellValue(new DateTime(2024, 3, i + 1, 0, 0).toDate)
      date.setCellStyle(style)
      row.createCell(1).setCellValue(value)
    }
  }

  /**
   * Creates one sheet named data, lets the caller fill it, and writes the workbook into the named
   * directory; the stream is closed even when writing throws. The workbook passed in decides the
   * format, for example XSSFWorkbook for XLSX.
   */
  def write(workbook: Workbook, dir: String, name: String)(fillSheet: org.apache.poi.ss.usermodel.Sheet => Unit): Unit = {
    fillSheet(workbook.createSheet("data"))
    val out = new FileOutputStream(new File(directory(dir), name))
    try workbook.write(out) finally out.close()
  }

  /** A job whose parameters hold these station parameters. */
  def csvParamsJob(id: Int, parameters: String*): Unit = {
    // Any job with this id is deleted first so the insert never collides with an earlier run's
    // row.
    sql(s"DELETE FROM jobs WHERE id = $id")
    db.withConnection { implicit c =>
      // The parameters field is an array of strings, each one a station's JSON, which is the shape
      // jobParameters reads back.
      val parametres = Json.obj("jobType" -> "csvAll", "routingKey" -> INTEGRATION_CSV_ALL, "filters" -> Seq("{}"),
        "parameters" -> parameters).toString
      SQL"INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES ($id, 'CSV', 'tester', $parametres, 'csvAll')".executeUpdate()
    }
  }

  /**
   * Returns the stored strings unparsed; single throws when the job row is missing.
   */
  def jobParameters(id: Int): Seq[String] = db.withConnection { implicit c =>
    (Json.parse(SQL"SELECT parametres FROM jobs WHERE id = $id".as(str(1).single)) \ "parameters").as[Seq[String]]
  }

  /** The measures a manual CSV import returns (returnsData), read from the content sent. */
  def cydeNix(content: String, filters: Seq[(String, Json.JsValueWrapper)], parameters: String): String =
    // Calls the controller in-process with the file sent Base64-encoded in fileContent instead of
    // a path; the reply is the returned measures as JSON text.
    instance[CydeNixController].executeIntegration(Json.obj("jobExecutionId" -> newExecution(), "user" -> "tester",
      "isManualImport" -> true, "returnsData" -> true, "fileContent" -> Base64.getEncoder.encodeToString(content.getBytes(UTF_8)),
      "filters" -> Seq(json(filters: _*)), "parameters" -> Seq(parameters)), Map(), "WEB", "tester")

  /** (date, data type, value) of returned measures. */
  def measures(reply: String): Seq[(String, Int, Double)] = Json.parse(reply).as[JsArray].value.toSeq.map(m =>
    (new DateTime((m \ "date").as[Long]).toString("yyyy-MM-dd HH:mm:ss"), (m \ "dataType").as[Int], (m \ "value").as[Double]))
}
