/*
 * Writes logger and spreadsheet files into the upload directory named by UPLOAD_DIRECTORY, runs
 * the job that imports them, and checks the stored measures. The companion object empties a
 * subfolder whenever it writes a file into it. It also resets stations by id, together with their
 * measures, logs and sampling points, and reads results back as (day, value) pairs or raw rows.
 * ImportRulesTest and ImportRpcTest reuse these helpers. Spreadsheets are built in memory with POI
 * and written as .xls.
 */
import java.io.{File, FileOutputStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.zip.GZIPOutputStream

import anorm.SqlParser.{double, get, scalar, str}
import anorm._
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import org.apache.commons.io.FileUtils
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsObject, Json}

/** Measures from logger and office files, through the running program. */
class MeasureFilesTest {
  import MeasureFilesTest._
  import engine.Engine._

  /**
   * The reference height of 0.5 and the altitude of 100 turn depths into levels. The asserted
   * values match 100 + 0.5 − depth: 12.0 gives 88.5, and 12.5 gives 88.0.
   */
  @Test def sebaImportsDepthsAsNgfLevels(): Unit = {
    piezometer(9301, "PZ-SEBA")
    sql("DELETE FROM reperes WHERE codestation = 9301")
    sql("DELETE FROM systemes_altimetriques WHERE codestation = 9301")
    sql("INSERT INTO reperes (typestation, codestation, datedebut, hauteur, naturereference, datedebutreference) " +
      "VALUES ('piezometry', 9301, '2020-01-01', 0.5, 1, '2020-01-01')")
    sql("INSERT INTO systemes_altimetriques (typestation, codestation, nature, datedebut, altitude) " +
      "VALUES ('piezometry', 9301, 1, '2020-01-01', 100)")
    // Only channel 1 is mapped, to type -1. Channel 9 on the second line has no mapping.
    file("seba", "PZ.txt", "T001:LOGGER,SEBA,PZ-SEBA\n01.03.2024,10:00,X,1=12.0;\n01.03.2024,11:00,X,1=12.5,9=4;\n")
    val execution = newExecution()
    runJob(INTEGRATION_SEBA, execution, "user" -> "tester", "filters" -> Seq(json("stationType" -> "piezometry")),
      "parameters" -> Seq(json("directory" -> "seba/", "filter" -> "*.txt", "data" -> Seq(Json.obj("id" -> -1, "channels" -> "1")))))
    assertEquals(Seq(("2024-03-01 10:00", 12.0, 88.5), ("2024-03-01 11:00", 12.5, 88.0)), rows(
      "SELECT to_char(datemesure, 'YYYY-MM-DD HH24:MI'), valeurmesure, valeurngf FROM chroniques_brutes " +
        "WHERE codepiezometre = 9301 AND typeid = -1 ORDER BY datemesure")(str(1) ~ double(2) ~ double(3) map { case d ~ v ~ n => (d, v, n) }))
    assertTrue(journal(execution).contains(("success", "2 records imported with file : PZ.txt")), journal(execution).toString)
    // ades_journalisation gets one row, starting at the first measure.
    assertEquals(1, count("SELECT count(*) FROM ades_journalisation WHERE codepiezometre = 9301 AND datedebut = '2024-03-01 10:00'"))
  }

  @Test def saurImportsTheVolumeOfEachStationSheet(): Unit = {
    pluviometer(9311, "PLUVIO-SAUR")
    // POI rows and cells are zero-based, so row 1, cell 1 holds the date and row 4, cell 2 holds
    // the volume. The job reads them through the one-based dataLine 5 and columnId 3.
    xls("saur", "volumes.xls", "PLUVIO-SAUR") { sheet =>
      sheet.createRow(1).createCell(1).setCellValue(new DateTime(2024, 3, 31, 0, 0).toDate)
      sheet.createRow(4).createCell(2).setCellValue(123.4)
    }
    runJob(INTEGRATION_SAUR_VOLUME, newExecution(), "user" -> "tester",
      "filters" -> Seq(json("path" -> "saur/", "dataCategory" -> "pluviometry")),
      "parameters" -> Seq(json("sheet" -> "pluvio-saur", "stationId" -> 9311, "stationCode" -> "PLUVIO-SAUR", "dataLine" -> 5, "columnId" -> 3)))
    // Volumes are stored under type -2.
    assertEquals(Seq(("2024-03-31", 123.4)), pluvio(9311, -2))
  }

  @Test def torvonoImportsTheDailyValuesOfAYearlySheet(): Unit = {
    station(9321, "HYDRO-TORVONO")
    xls("torvono", "annee.xls", "HYDRO-TORVONO") { sheet =>
      // The year is written as text in row 65, column 6.
      sheet.createRow(65).createCell(6).setCellValue("2024")
      // two half-year blocks of 31 day rows, a column a month after the day column
      for (row <- (76 to 106) ++ (120 to 150); r = sheet.createRow(row); column <- 2 to 7) r.createCell(column)
      // Cell (76,2) is day 1 of the first month and (77,3) is day 2 of the second. (120,2) is day
      // 1 of the seventh month, the first of the second block. The text "2,5" is read as 2.5.
      sheet.getRow(76).getCell(2).setCellValue(1.5)
      sheet.getRow(77).getCell(3).setCellValue("2,5")
      sheet.getRow(120).getCell(2).setCellValue(3.5)
    }
    val execution = newExecution()
    runJob(INTEGRATION_TORVONO, execution, "user" -> "tester", "filters" -> Seq(json("dataCategory" -> "ixtedor")),
      "parameters" -> Seq(json("directory" -> "torvono/", "sheet" -> "HYDRO-TORVONO", "stationCode" -> "HYDRO-TORVONO",
        "stationId" -> 9321, "data" -> Seq(Json.obj("id" -> 4, "column" -> 1)), "nbParam" -> 1)))
    assertEquals(Seq(("2024-01-01", 1.5), ("2024-02-02", 2.5), ("2024-07-01", 3.5)), hydro(9321, 4))
    assertFalse(journal(execution).exists(_._1 == "error"), journal(execution).toString)
  }

  @Test def torvonoVolumeImportsTheRowsUpToTheSums(): Unit = {
    pluviometer(9331, "PLUVIO-VOLUME")
    xls("torvono-volume", "volumes.xls", "VOL") { sheet =>
      // The year comes from the title text in row 3, column 4.
      sheet.createRow(3).createCell(4).setCellValue("Volumes année 2023")
      // Serial day numbers one apart in column 0 become consecutive days, with their values in
      // column 1. The one-based dateColumn 1 and columnId 2 point to them.
      Seq((5, 45292, 10.0), (6, 45293, 20.0)).foreach { case (row, serialDay, value) =>
        val r = sheet.createRow(row)
        r.createCell(0).setCellValue(serialDay)
        r.createCell(1).setCellValue(value)
      }
      // The Sommes row follows the data rows, and only the two rows above it are stored.
      sheet.createRow(7).createCell(0).setCellValue("Sommes")
    }
    runJob(INTEGRATION_TORVONO_VOLUME, newExecution(), "user" -> "tester",
      "filters" -> Seq(json("path" -> "torvono-volume/", "dataCategory" -> "pluviometry")),
      "parameters" -> Seq(json("sheet" -> "VOL", "dateColumn" -> 1, "stationId" -> 9331, "stationCode" -> "PLUVIO-VOLUME",
        "firstLine" -> 6, "columnId" -> 2)))
    assertEquals(Seq(("2023-01-01", 10.0), ("2023-01-02", 20.0)), pluvio(9331, -2))
  }

  @Test def lornevanImportsTheHandledChannelsOfGzippedXml(): Unit = {
    station(9341, "HYDRO-LORNEVAN")
    val xml = "<flux_mesures><mesures><voie discriminant=\"1\"><m horodatage=\"1709287200\" valeur=\"2.5\"/>" +
      "<m horodatage=\"1709290800\" valeur=\"3\"/></voie><voie discriminant=\"2\"><m horodatage=\"1709287200\" valeur=\"9\"/></voie>" +
      "</mesures></flux_mesures>"
    // directory empties the lornevan folder, so the gzip file is the only file in it.
    val gz = new GZIPOutputStream(new FileOutputStream(new File(directory("lornevan"), "mesures.xml.gz")))
    try gz.write(xml.getBytes(UTF_8)) finally gz.close()
    // Only discriminant 1 is handled, as type 5, and factor 2 doubles its values: 2.5 and 3 become
    // 5.0 and 6.0. Channel 2 is not listed.
    runJob(INTEGRATION_LORNEVAN_LNS_XMS, newExecution(), "user" -> "tester", "path" -> "lornevan",
      "filters" -> Seq(json("zipFile" -> "gzip", "handledData" -> Seq(Json.obj("dataCategory" -> "ixtedor", "dataType" -> 5, "discriminate" -> 1)))),
      "parameters" -> Seq(json("stationId" -> 9341, "stationType" -> "ixtedor", "stationCode" -> "HYDRO-LORNEVAN", "factor" -> 2)))
    assertEquals(Seq(5.0, 6.0), hydro(9341, 5).map(_._2))
    // One log row is written for type 5.
    assertEquals(1, count("SELECT count(*) FROM hydroportail_journalisation WHERE codestation = 9341 AND typeid = 5"))
  }

  @Test def misImportsTheSensorsOfTheDataTypes(): Unit = {
    pluviometer(9351, "PLUVIO-MIS")
    // Two sensor blocks share one file. 0001 maps to type 1; 0002 has no mapping, so its 99 is
    // left out. 0,5 with a decimal comma reads as 0.5.
    file("mis", "logger.mis",
      """<STATION>PLUVIO-MIS</STATION><SENSOR>0001</SENSOR><DATEFORMAT>YYYYMMDD</DATEFORMAT>
        |20240301;10:00:00;1.5
        |20240302;11:00:00;0,5
        |<STATION>PLUVIO-MIS</STATION><SENSOR>0002</SENSOR><DATEFORMAT>YYYYMMDD</DATEFORMAT>
        |20240301;10:00:00;99
        |""".stripMargin)
    runJob(INTEGRATION_MIS, newExecution(), "user" -> "tester", "filters" -> Seq(json("stationType" -> "pluviometry")),
      "parameters" -> Seq(json("directory" -> "mis/", "filter" -> "*.mis", "data" -> Seq(Json.obj("dataType" -> 1, "channels" -> "0001")))))
    assertEquals(Seq(("2024-03-01", 1.5), ("2024-03-02", 0.5)), pluvio(9351, 1))
  }

  /**
   * The material is found by its code in mat_divers. The MAT-OTHER row of the CSV is skipped,
   * since only MAT-CALYPSO is listed.
   */
  @Test def calypsoImportsTheChroniclesOfTheListedMaterials(): Unit = {
    sql("DELETE FROM mat_divers WHERE id = 9361")
    sql("DELETE FROM mat_chroniques WHERE idmateriel = 9361")
    sql("INSERT INTO mat_divers (id, code) VALUES (9361, 'MAT-CALYPSO')")
    file("calypso", "chroniques.csv", "code;date;value\nMAT-CALYPSO;2024-03-01 10:00:00;7.5\nMAT-OTHER;2024-03-01 10:00:00;1\n")
    runJob(INTEGRATION_CALYPSO, newExecution(), "path" -> "calypso/",
      "parameters" -> Seq(json("filter" -> "*.csv", "codes" -> Seq("MAT-CALYPSO"))))
    // The chronicle is stored under material type divers, with measure type 2.
    assertEquals(Seq(("divers", 2, 7.5)), rows("SELECT typemateriel, typemesure, mesure FROM mat_chroniques WHERE idmateriel = 9361")(
      str(1) ~ SqlParser.int(2) ~ double(3) map { case t ~ m ~ v => (t, m, v) }))
  }
}

object MeasureFilesTest {
  import engine.Engine._

  /**
   * sys.env throws when UPLOAD_DIRECTORY is unset, so loading this object fails without it.
   */
  private val upload = new File(sys.env("UPLOAD_DIRECTORY"))

  def json(fields: (String, Json.JsValueWrapper)*): String = Json.obj(fields: _*).toString

  /** An empty directory of the upload directory. */
  def directory(name: String): File = {
    val dir = new File(upload, name)
    // deleteDirectory removes the folder with everything in it, so each call returns an empty
    // folder. mkdirs then recreates it along with any missing parents.
    FileUtils.deleteDirectory(dir)
    dir.mkdirs()
    dir
  }

  /**
   * Because it goes through directory, writing a file wipes whatever an earlier call wrote to the
   * same folder.
   */
  def file(dir: String, name: String, content: String): Unit = Files.write(new File(directory(dir), name).toPath, content.getBytes(UTF_8))

  /**
   * fill gets the only sheet of a new HSSF workbook, named sheetName. The workbook is written to a
   * freshly emptied folder, and the stream is closed even if writing fails.
   */
  def xls(dir: String, name: String, sheetName: String)(fill: org.apache.poi.ss.usermodel.Sheet => Unit): Unit = {
    val workbook = new HSSFWorkbook()
    fill(workbook.createSheet(sheetName))
    val out = new FileOutputStream(new File(directory(dir), name))
    try workbook.write(out) finally out.close()
  }

  private def cleanPoints(stationType: String, id: Int): Unit = sql(s"DELETE FROM points_prelevement WHERE typestation = '$stationType' AND codestation = $id")

  /**
   * Unlike the fixtures of HydroWeatherTest, these delete by id only, so a leftover row with the
   * same code under another id stays.
   */
  def piezometer(id: Int, code: String): Unit = {
    sql(s"DELETE FROM piezometres WHERE codepiezometre = $id")
    sql(s"DELETE FROM chroniques_brutes WHERE codepiezometre = $id")
    sql(s"DELETE FROM ades_journalisation WHERE codepiezometre = $id")
    cleanPoints("piezometry", id)
    sql(s"INSERT INTO piezometres (codepiezometre, codebss, nom) VALUES ($id, '$code', '$code')")
  }

  def pluviometer(id: Int, code: String): Unit = {
    sql(s"DELETE FROM pluviometres WHERE codepluviometre = $id")
    sql(s"DELETE FROM chroniques_pluvio WHERE codepluviometre = $id")
    cleanPoints("pluviometry", id)
    sql(s"INSERT INTO pluviometres (codepluviometre, identifiant, nom) VALUES ($id, '$code', '$code')")
  }

  def station(id: Int, code: String): Unit = {
    sql(s"DELETE FROM stations_hydro WHERE codestation = $id")
    sql(s"DELETE FROM chroniques_hydro WHERE codestation = $id")
    sql(s"DELETE FROM hydroportail_journalisation WHERE codestation = $id")
    cleanPoints("ixtedor", id)
    sql(s"INSERT INTO stations_hydro (codestation, codehydro, nom) VALUES ($id, '$code', '$code')")
  }

  def rows[T](query: String)(parser: RowParser[T]): Seq[T] = db.withConnection(implicit c => SQL(query).as(parser.*))

  def count(query: String): Int = db.withConnection(implicit c => SQL(query).as(scalar[Int].single))

  /**
   * to_char cuts each time to the day, so two measures of one day show as two pairs with the same
   * day.
   */
  private val dayValue = str(1) ~ get[Double](2) map { case d ~ v => (d, v) }

  /** (day, value) of a pluviometer's measures of that type, by date. */
  def pluvio(id: Int, typeId: Int): Seq[(String, Double)] = rows("SELECT to_char(datemesure, 'YYYY-MM-DD'), valeurmesure " +
    s"FROM chroniques_pluvio WHERE codepluviometre = $id AND typeid = $typeId ORDER BY datemesure")(dayValue)

  /**
   * Reads chroniques_hydro the way pluvio reads chroniques_pluvio, at the same day precision.
   */
  def hydro(id: Int, typeId: Int): Seq[(String, Double)] = rows("SELECT to_char(datemesure, 'YYYY-MM-DD'), valeurmesure " +
    s"FROM chroniques_hydro WHERE codestation = $id AND typeid = $typeId ORDER BY datemesure")(dayValue)
}
