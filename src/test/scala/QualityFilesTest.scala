/*
 * Runs the quality and piezometry file integration jobs end to end against the database. Each test
 * resets the rows of its station, writes a fixture file into a subdirectory of the upload
 * directory, and calls runJob with the job's routing key and JSON parameters. It then checks the
 * stored rows through SQL and reads the execution journal as (level, message) pairs. The companion
 * object holds the shared helpers: place and xls rebuild an input directory from scratch,
 * placeMore adds a file beside it, qualitometer resets a station, and analyses, rows and count
 * read results back through anorm.
 */
import java.io.{File, FileOutputStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import anorm.SqlParser.{double, scalar, str}
import anorm._
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import org.apache.commons.io.FileUtils
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.Json
import engine.Web

/** Quality laboratory files, through the running program. */
class QualityFilesTest {
  import QualityFilesTest._
  import engine.Engine._

  /**
   * A station with no data gets one RAI file. The two analyses it holds must be stored, and the
   * file must be marked as processed because rename is true.
   */
  @Test def edilaboRaiImportsTheSampleAndItsAnalyses(): Unit = {
    qualitometer(9501, "Q9501")
    place("RAI_test.xml", "rai", "RAI_1.xml", "Q9501")
    val execution = newExecution()
    runJob(INTEGRATION_FICHIER_RAI_EDILABO, execution, "user" -> "tester", "dataTypes" -> Seq("DATA_ADD_NEW_DATA"),
      "parameters" -> Seq(json("directory" -> "rai/", "filter" -> "RAI*.xml", "rename" -> true)))
    // analyses sorts by sample date and then by parameter code. Both results share the 10:30
    // sample, so they come out in parameter order: 1301 before 1340.
    assertEquals(Seq(("2024-03-01 10:30", "1301", 14.2), ("2024-03-01 10:30", "1340", 12.5)), analyses(9501, "Q9501"))
    // Every name left in the directory must end with .DONE. The listing is passed as the failure
    // message, so a file that was not renamed is shown by name.
    assertTrue(new File(upload, "rai").list().forall(_.endsWith(".DONE")), new File(upload, "rai").list().mkString(","))
  }

  /**
   * Only files that match the filter are imported and renamed. Anything else in the directory is
   * left as it was.
   */
  @Test def ddassDistriImportsTheLaboratoryFilesItNames(): Unit = {
    qualitometer(9505, "Q9505")
    place("RAI_test.xml", "ddass", "labo_1.xml", "Q9505")
    // other.xml does not match labo*.xml. It is neither read nor renamed, so it must be the only
    // name without the .DONE suffix afterwards.
    placeMore("ddass", "other.xml", "<RAI/>")
    runJob(INTEGRATION_FICHIER_DDASS_DISTRI, newExecution(), "user" -> "tester", "dataTypes" -> Seq("dataFullIntegration"),
      "parameters" -> Seq(json("directory" -> "ddass/", "filter" -> "labo*.xml", "rename" -> true)))
    assertEquals(2, analyses(9505, "Q9505").size)
    assertEquals(Seq("other.xml"), new File(upload, "ddass").list().filterNot(_.endsWith(".DONE")).toSeq)
  }

  @Test def quesuImportsTheResultsOfAKnownStation(): Unit = {
    qualitometer(9511, "Q9511")
    place("QUESU_test.xml", "quesu", "QUESU_1.xml", "Q9511")
    runJob(INTEGRATION_FICHIER_QUESU, newExecution(), "user" -> "tester", "dataTypes" -> Seq("DATA_ADD_NEW_DATA"),
      "parameters" -> Seq(json("directory" -> "quesu/")))
    assertEquals(Seq(("2024-03-02 09:00", "1301", 11.5)), analyses(9511, "Q9511"))
    // The operation row created for the station must carry 3 in supportbiologique. The value is
    // read as a double.
    assertEquals(Seq(3d), rows("SELECT supportbiologique FROM qualitometres_points_operations WHERE codequalitometre = 9511")(double(1)))
  }

  /**
   * Runs the QUESU job with no dataTypes key and a filter ending with a star. One unreadable entry
   * in the file must not stop the import of the valid one.
   */
  @Test def quesuWithoutDataTypesTakesAStarFilterAndGoesPastAFailingStation(): Unit = {
    qualitometer(9512, "Q9512")
    place("QUESU_test.xml", "quesu-star", "QUESU_2.xml", "Q9512")
    val file = new File(upload, "quesu-star/QUESU_2.xml").toPath
    // Adds an empty ResPC element right after the opening QUESU tag. The job should log it as one
    // error while still importing the valid result.
    Files.write(file, new String(Files.readAllBytes(file), UTF_8).replace("<QUESU>", "<QUESU><ResPC/>").getBytes(UTF_8))
    val execution = newExecution()
    runJob(INTEGRATION_FICHIER_QUESU, execution, "user" -> "tester",
      "parameters" -> Seq(json("directory" -> "quesu-star/", "filter" -> "QUESU*")))
    assertEquals(Seq(("2024-03-02 09:00", "1301", 11.5)), analyses(9512, "Q9512"))
    // Exactly one journal entry has the level error; the full journal is the failure message.
    assertEquals(1, journal(execution).count(_._1 == "error"), journal(execution).toString)
  }

  /**
   * The station is deleted first, so the job has to create it from the file. Its generated id is
   * then looked up by codebss.
   */
  @Test def qesoutQualityCreatesTheStationAndImportsTheAddedSamples(): Unit = {
    val code = "BSSQ9521"
    sql(s"DELETE FROM qualitometres WHERE codebss = '$code'")
    dropAnalyses(code)
    place("QESOUT_quality.xml", "qesout", "QESOUT_Q.xml", code)
    runJob(INTEGRATION_FICHIER_QSOUT_QUALITY, newExecution(), "user" -> "tester", "dataTypes" -> Seq("DATA_ADD_NEW_DATA"),
      "parameters" -> Seq(json("directory" -> "qesout/", "filter" -> "QESOUT*.xml")))
    // count reads a single Int, so here it returns the new station's id rather than a count.
    val id = count(s"SELECT codequalitometre::int FROM qualitometres WHERE codebss = '$code'")
    assertEquals(Seq(("2024-03-03 08:00", "1340", 25.1)), analyses(id, code))
  }

  @Test def qesoutQualityCreatesANewStationOnceAndGoesPastANodeWithoutStation(): Unit = {
    val code = "BSSQ9522"
    sql(s"DELETE FROM qualitometres WHERE codebss = '$code'")
    dropAnalyses(code)
    place("QESOUT_quality.xml", "qesout-two", "QESOUT_Q.xml", code)
    // Adds a second file. Its first Qualite has an empty PointEau with no station code, and the
    // second adds a sample on 2024-03-05 for the same code. Both files' samples must end up under
    // one station.
    placeMore("qesout-two", "QESOUT_R.xml", s"""<QESOUT><Qualite><PointEau/></Qualite><Qualite>
      <PointEau><CdNationalPointEau>$code</CdNationalPointEau></PointEau><Prelevement Action="A">
      <DateDebPrelevement>2024-03-05</DateDebPrelevement><HeureDebPrelevement>08:00:00</HeureDebPrelevement>
      <Support><CdSupport>3</CdSupport></Support><Analyse><Parametre><CdParametre>1340</CdParametre></Parametre>
      <ResultatAnalyse>26</ResultatAnalyse><CdRemarque>1</CdRemarque></Analyse></Prelevement></Qualite></QESOUT>""")
    runJob(INTEGRATION_FICHIER_QSOUT_QUALITY, newExecution(), "user" -> "tester", "dataTypes" -> Seq("DATA_ADD_NEW_DATA"),
      "parameters" -> Seq(json("directory" -> "qesout-two/", "filter" -> "QESOUT*.xml")))
    val id = count(s"SELECT codequalitometre::int FROM qualitometres WHERE codebss = '$code'")
    // 26 in the XML is stored as 26.0. Two samples under one id show that the station was created
    // only once across both files.
    assertEquals(Seq(("2024-03-03 08:00", "1340", 25.1), ("2024-03-05 08:00", "1340", 26.0)), analyses(id, code))
  }

  @Test def qesoutPiezometryImportsTheChronicleOfAKnownPiezometer(): Unit = {
    // Resets piezometer 9531 and its raw chronicle so that only the measures from this run are
    // counted.
    sql("DELETE FROM piezometres WHERE codepiezometre = 9531")
    sql("DELETE FROM chroniques_brutes WHERE codepiezometre = 9531")
    sql("INSERT INTO piezometres (codepiezometre, codebss, nom) VALUES (9531, 'BSSP9531', 'P9531')")
    place("QESOUT_piezo.xml", "qesout-piezo", "QESOUT_P.xml", "BSSP9531")
    // a missing directory first, then a filter ending with a star
    runJob(INTEGRATION_FICHIER_QSOUT_PIEZO, newExecution(), "user" -> "tester", "dataTypes" -> Seq("dataIntegration"),
      "parameters" -> Seq(json("directory" -> "qesout-missing/"), json("directory" -> "qesout-piezo/", "filter" -> "QESOUT*")))
    // Both dated levels from the fixture are read back in date order through to_char, so the
    // strings compare without a time zone.
    assertEquals(Seq(("2024-03-01 10:00", 12.3), ("2024-03-02 10:00", 12.6)), rows(
      "SELECT to_char(datemesure, 'YYYY-MM-DD HH24:MI'), valeurngf FROM chroniques_brutes WHERE codepiezometre = 9531 ORDER BY datemesure")(
      str(1) ~ double(2) map { case d ~ v => (d, v) }))
  }

  @Test def anUnknownQesoutPiezometerIsCreatedOnceUnderTheCodeItIsLookedUpBy(): Unit = {
    // Chronicle rows are deleted before piezometres because they are selected through piezometres.
    // The LIKE prefix also removes any piezometer created under a longer code.
    sql("DELETE FROM chroniques_brutes WHERE codepiezometre IN (SELECT codepiezometre FROM piezometres WHERE codebss LIKE 'BSSP9532%')")
    sql("DELETE FROM piezometres WHERE codebss LIKE 'BSSP9532%'")
    (1 to 2).foreach { _ =>
      place("QESOUT_piezo.xml", "qesout-piezo", "QESOUT_P.xml", "BSSP9532")
      runJob(INTEGRATION_FICHIER_QSOUT_PIEZO, newExecution(), "user" -> "tester", "dataTypes" -> Seq("dataIntegration"),
        "parameters" -> Seq(json("directory" -> "qesout-piezo/")))
    }
    // Grouped by codebss over a LEFT JOIN, one row (BSSP9532, 2) means two things. No piezometer
    // exists under any other code with that prefix, and a second piezometer or repeated measures
    // would push the count past 2.
    assertEquals(Seq(("BSSP9532", 2)), rows("""SELECT p.codebss, count(c.*)::int FROM piezometres p LEFT JOIN chroniques_brutes c
      ON c.codepiezometre = p.codepiezometre WHERE p.codebss LIKE 'BSSP9532%' GROUP BY p.codebss""")(str(1) ~ SqlParser.int(2) map {
      case c ~ n => (c, n) }))
  }

  @Test def caldavexImportsTheTaxonListOfAnOperation(): Unit = {
    val code = "CALD9541"
    // Lists and operations are deleted before their station, and both are selected through
    // qualitometres by codebss.
    sql(s"DELETE FROM qualitometres_listes WHERE codequalitometre IN (SELECT codequalitometre FROM qualitometres WHERE codebss = '$code')")
    sql(s"DELETE FROM qualitometres_points_operations WHERE codequalitometre IN (SELECT codequalitometre FROM qualitometres WHERE codebss = '$code')")
    sql(s"DELETE FROM qualitometres WHERE codebss = '$code'")
    sql("DELETE FROM taxons WHERE codeomnidia IN ('91001', '91002')")
    // Only taxon 91001 is inserted. 91002 is deleted and not recreated, so the file's second taxon
    // has to be created by the job.
    sql("INSERT INTO taxons (codetaxon, nomlatin, codeomnidia) VALUES ('91001', 'Baetis', '91001')")
    place("caldavex_taxons.txt", "caldavex", "list.txt", code)
    runJob(INTEGRATION_CALDAVEX_JOB, newExecution(), "user" -> "tester", "dataTypes" -> Seq("DATA_ADD_NEW_DATA"),
      "parameters" -> Seq(json("directory" -> "caldavex/", "filter" -> "list*")))
    assertEquals(Seq(("91001", 12d), ("created", 3d)), rows(
      s"""SELECT l.codetaxon, l.denombrementa FROM qualitometres_listes l JOIN qualitometres q ON q.codequalitometre = l.codequalitometre
          JOIN qualitometres_points_operations o ON o.codequalitometre = l.codequalitometre AND o.codeoperation = l.codeoperation
          WHERE q.codebss = '$code' AND o.datedebut = '2024-03-15' ORDER BY l.denombrementa DESC""")(str(1) ~ double(2) map {
      // A created taxon has no code known in advance, so any code other than 91001 becomes
      // "created". Rows are sorted by count descending: 12 for the known taxon, then 3.
      case t ~ n => (if (t == "91001") t else "created", n)
    }))
  }

  /**
   * The RAI import first stores two analyses. A purge in mode all on that station must then remove
   * its operations, samples and analyses.
   */
  @Test def purgeDeletesTheSelectedOperationsOfAStation(): Unit = {
    qualitometer(9551, "Q9551")
    place("RAI_test.xml", "purge", "RAI_1.xml", "Q9551")
    runJob(INTEGRATION_FICHIER_RAI_EDILABO, newExecution(), "user" -> "tester", "dataTypes" -> Seq("DATA_ADD_NEW_DATA"),
      "parameters" -> Seq(json("directory" -> "purge/", "filter" -> "RAI*.xml")))
    assertEquals(2, analyses(9551, "Q9551").size)
    val execution = newExecution()
    // noDelete is false, so the purge deletes instead of only reporting.
    runJob(INTEGRATION_PURGE_QUALITY, execution, "filters" -> Seq(json("mode" -> "all", "stations" -> Seq(9551), "noDelete" -> false)))
    assertEquals(0, count("SELECT count(*) FROM qualitometres_points_operations WHERE codequalitometre = 9551"))
    assertEquals(0, count("SELECT count(*) FROM prelevements WHERE codequalitometre = 9551"))
    assertEquals(Nil, analyses(9551, "Q9551"))
    // Both analyses belong to one operation, so the journal reports 1 operation deleted.
    assertTrue(journal(execution).contains(("success", "1 operations deleted")), journal(execution).toString)
  }
  @Test def edilaboDaiCreatesTheCampaignOfTheRequest(): Unit = {
    val code = "DAI9561"
    sql(s"DELETE FROM qualitometres WHERE codebss = '$code'")
    // Removes the intervenants by SIRET, then the campaign's child tables before campagnes itself,
    // so the request creates all of them anew.
    sql("DELETE FROM intervenants WHERE siret IN ('33333333300533', '44444444400544')")
    sql("DELETE FROM campagnes_planifications WHERE idcampagne IN (SELECT id FROM campagnes WHERE nom = 'DAI test Labo test')")
    sql("DELETE FROM campagnes_parametres WHERE idcampagne IN (SELECT id FROM campagnes WHERE nom = 'DAI test Labo test')")
    sql("DELETE FROM campagnes_stations WHERE idcampagne IN (SELECT id FROM campagnes WHERE nom = 'DAI test Labo test')")
    sql("DELETE FROM campagnes WHERE nom = 'DAI test Labo test'")
    place("DAI_test.xml", "dai", "DAI_1.xml", code)
    runJob(INTEGRATION_FICHIER_DAI_EDILABO, newExecution(), "user" -> "tester",
      "parameters" -> Seq(json("directory" -> "dai/", "filter" -> "DAI*.xml")))
    // count fetches the id of the campaign created from the request; it is used in the queries
    // below.
    val campaign = count("SELECT id FROM campagnes WHERE nom = 'DAI test Labo test'")
    assertEquals(Seq(code), rows(s"SELECT q.codebss FROM campagnes_stations s JOIN qualitometres q ON q.codequalitometre = s.idstation WHERE s.idcampagne = $campaign")(str(1)))
    // The campaign must hold one parameter, 1301, with fraction 23.
    assertEquals(Seq(("1301", "23")), rows(s"SELECT codeparametre, codefraction FROM campagnes_parametres WHERE idcampagne = $campaign")(str(1) ~ str(2) map { case p ~ f => (p, f) }))
    assertEquals(1, count(s"SELECT count(*) FROM campagnes_planifications WHERE idcampagne = $campaign AND datedebut = '2024-04-01'"))
    // Both intervenants named by SIRET in the request must exist after the import.
    assertEquals(2, count("SELECT count(*) FROM intervenants WHERE siret IN ('33333333300533', '44444444400544')"))
  }

  @Test def siaplabImportsTheResultsOfAKnownStation(): Unit = {
    qualitometer(9571, "Q9571")
    // Row 0 is a header. Row 1 holds the station code in column 1, the parameter in column 4, the
    // result in column 5 and the sample date in column 7.
    xls("siaplab", "SIAPLABR_1.xls") { sheet =>
      sheet.createRow(0).createCell(0).setCellValue("header")
      val row = sheet.createRow(1)
      row.createCell(1).setCellValue("Q9571")
      row.createCell(4).setCellValue("1340")
      row.createCell(5).setCellValue(8.4)
      date(row.createCell(7), new DateTime(2024, 3, 5, 0, 0))
    }
    val execution = newExecution()
    runJob(INTEGRATION_QGI_SIAPLAB, execution, "user" -> "tester", "parameters" -> Seq(json("directory" -> "siaplab/")))
    // The journal is the failure message, so a rejected row shows why.
    assertEquals(Seq(("2024-03-05 00:00", "1340", 8.4)), analyses(9571, "Q9571"), journal(execution).toString)
  }

  /**
   * Unlike the file formats above, this import reads each column through the fileLink mapping.
   * create lets the job make the missing station.
   */
  @Test def piveauCreatesTheStationAndImportsTheMappedColumns(): Unit = {
    val code = "PIV9581"
    sql(s"DELETE FROM qualitometres WHERE codebss = '$code'")
    dropAnalyses(code)
    xls("piveau", "piveau_1.xls") { sheet =>
      sheet.createRow(0).createCell(0).setCellValue("header")
      val row = sheet.createRow(1)
      row.createCell(0).setCellValue(code)
      date(row.createCell(1), new DateTime(2024, 3, 6, 0, 0))
      row.createCell(2).setCellValue("1301")
      row.createCell(3).setCellValue(9.5)
      row.createCell(4).setCellValue("27")
      row.createCell(5).setCellValue("M12")
    }
    // nbHeaders 1 skips the header row. Each fileLink entry ties a column index to a reference,
    // and importMode is passed here as a parameter rather than through dataTypes.
    runJob(INTEGRATION_QGI_PIVEAU, newExecution(), "user" -> "tester", "parameters" -> Seq(json("directory" -> "piveau/",
      "filter" -> "piveau*", "create" -> true, "nbHeaders" -> 1, "importMode" -> "DATA_ADD_NEW_DATA",
      "fileLink" -> Seq(Json.obj("column" -> 0, "reference" -> "STQ.2"), Json.obj("column" -> 1, "reference" -> "PRL.5"),
        Json.obj("column" -> 2, "reference" -> "ALQ.9"), Json.obj("column" -> 3, "reference" -> "ALQ.12"),
        Json.obj("column" -> 4, "reference" -> "ALQ.27"), Json.obj("column" -> 5, "reference" -> "PRL.16")))))
    val id = count(s"SELECT codequalitometre::int FROM qualitometres WHERE codebss = '$code'")
    // Columns 4 and 5 are imported but not checked here; only the date, parameter and result are
    // compared.
    assertEquals(Seq(("2024-03-06 00:00", "1301", 9.5)), analyses(id, code))
    // a directory that does not exist has no file to read
    val execution = newExecution()
    // A directory that does not exist must produce no error entry in the journal.
    runJob(INTEGRATION_QGI_PIVEAU, execution, "user" -> "tester", "parameters" -> Seq(json("directory" -> "piveau-missing/")))
    assertEquals(Nil, journal(execution).filter(_._1 == "error"))
  }
  @Test def rsdeImportsTheSampleOfAKnownCollectionSystem(): Unit = {
    qualitometer(9591, "RSDE9591")
    place("FctAssain_test.xml", "rsde", "FctAssain_1.xml", "RSDE9591")
    // Web.start() is called before this job runs.
    Web.start()
    runJob(INTEGRATION_FICHIER_RSDE, newExecution(), "user" -> "tester", "dataTypes" -> Seq("DATA_ADD_NEW_DATA"),
      "parameters" -> Seq(json("directory" -> "rsde/")))
    assertEquals(Seq(("2024-03-07 08:00", "1340", 3.3)), analyses(9591, "RSDE9591"))
  }
}

object QualityFilesTest {
  import engine.Engine._

  /**
   * sys.env throws when UPLOAD_DIRECTORY is unset, so every test that touches this object fails at
   * initialisation.
   */
  val upload = new File(sys.env("UPLOAD_DIRECTORY"))

  /**
   * Builds a JSON object string from pairs whose values are wrapped implicitly, so strings,
   * booleans, numbers and sequences mix. For example, json("directory" -> "rai/", "rename" ->
   * true) gives {"directory":"rai/","rename":true}.
   */
  def json(fields: (String, Json.JsValueWrapper)*): String = Json.obj(fields: _*).toString

  /** The test file of that name, its station code replaced by this one, alone in an empty directory of the upload one. */
  def place(resource: String, dir: String, name: String, code: String): Unit = {
    val target = new File(upload, dir)
    // Removing the directory drops files from earlier runs, including the .DONE files, so the job
    // sees only the file written below.
    FileUtils.deleteDirectory(target)
    target.mkdirs()
    // Each STATIONCODE in the classpath resource under /quality/ is replaced, so one fixture
    // serves any station.
    val content = new String(getClass.getResourceAsStream("/quality/" + resource).readAllBytes(), UTF_8).replace("STATIONCODE", code)
    Files.write(new File(target, name).toPath, content.getBytes(UTF_8))
  }

  /**
   * Rebuilds the directory like place does, then writes a single-sheet .xls named data. The
   * caller's fill runs before the workbook is written.
   */
  def xls(dir: String, name: String)(fill: org.apache.poi.ss.usermodel.Sheet => Unit): Unit = {
    val target = new File(upload, dir)
    FileUtils.deleteDirectory(target)
    target.mkdirs()
    val workbook = new HSSFWorkbook()
    fill(workbook.createSheet("data"))
    val out = new FileOutputStream(new File(target, name))
    // The stream is closed even if write throws.
    try workbook.write(out) finally out.close()
  }

  /**
   * POI stores the date as a number, and the dd/mm/yyyy data format marks the cell as a date. Each
   * call creates a new style in the workbook.
   */
  def date(cell: org.apache.poi.ss.usermodel.Cell, value: DateTime): Unit = {
    cell.setCellValue(value.toDate)
    val style = cell.getSheet.getWorkbook.createCellStyle()
    style.setDataFormat(cell.getSheet.getWorkbook.getCreationHelper.createDataFormat().getFormat("dd/mm/yyyy"))
    cell.setCellStyle(style)
  }

  /**
   * Neither clears nor creates the directory, so it must follow place or xls for the same
   * directory. Files.write replaces an existing file of that name.
   */
  def placeMore(dir: String, name: String, content: String): Unit = Files.write(new File(new File(upload, dir), name).toPath, content.getBytes(UTF_8))

  /**
   * Each station's analyses live in their own table, named after the lowercased code.
   */
  def dropAnalyses(code: String): Unit = sql("DROP TABLE IF EXISTS analyses_" + code.toLowerCase)

  /** A quality station with no data. */
  def qualitometer(id: Int, code: String): Unit = {
    // Child tables are cleared before qualitometres. Only rows with this numeric id are removed,
    // not other stations that share the code.
    Seq("qualitometres_points_operations", "prelevements", "qualitometres_points", "qualitometres")
      .foreach(table => sql(s"DELETE FROM $table WHERE codequalitometre = $id"))
    dropAnalyses(code)
    // The code is used both as codebss and as the name.
    sql(s"INSERT INTO qualitometres (codequalitometre, codebss, nom) VALUES ($id, '$code', '$code')")
  }

  /** (sample date, parameter, result) of the station's analyses. */
  def analyses(id: Int, code: String): Seq[(String, String, Double)] =
    // Returns Nil when the station's analyses table does not exist yet, because querying a missing
    // table would fail. Otherwise rows are sorted by sample time and then by parameter.
    if (count(s"SELECT count(*) FROM pg_tables WHERE tablename = 'analyses_${code.toLowerCase}'") == 0) Nil
    else rows(s"""SELECT to_char(p.heuredebut, 'YYYY-MM-DD HH24:MI'), a.codeparametre, a.resultat FROM analyses_${code.toLowerCase} a
                 JOIN prelevements p ON p.codequalitometre = a.codequalitometre AND p.numprelevement = a.numprelevement
                 WHERE a.codequalitometre = $id ORDER BY 1, 2""")(str(1) ~ str(2) ~ double(3) map { case d ~ p ~ r => (d, p, r) })

  /**
   * parser.* reads every row, zero included. Each call takes its own connection.
   */
  def rows[T](query: String)(parser: RowParser[T]): Seq[T] = db.withConnection(implicit c => SQL(query).as(parser.*))

  /**
   * single fails unless the query yields exactly one row, so callers use it for counts and for
   * lookups of one id.
   */
  def count(query: String): Int = db.withConnection(implicit c => SQL(query).as(scalar[Int].single))
}
