/*
 * Checks the rules shared by the quality file imports and reuses the helpers of QualityFilesTest's
 * companion. rai writes the RAI fixture for one station into rai-rules and runs the EDILABO RAI
 * job with a single import mode and optional extra parameters. It returns the execution so that
 * its journal can be read. older then swaps that file for a variant dated a month earlier. The
 * tests chain import modes on one station, then cover station creation, unreadable files and the
 * duplicates purge.
 */
import anorm.SqlParser.str
import anorm._
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import engine.Web
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The rules the quality file imports rest on: import modes, unknown stations, unreadable files, the purge. */
class QualityRulesTest {
  import QualityFilesTest._
  import engine.Engine._

  /**
   * Extra parameters are appended after directory and filter in the same JSON object. Because
   * place recreates rai-rules, each call imports exactly the fresh RAI_1.xml.
   */
  private def rai(code: String, mode: String, resource: String = "RAI_test.xml", parameters: Seq[(String, play.api.libs.json.Json.JsValueWrapper)] = Nil): Long = {
    place(resource, "rai-rules", "RAI_1.xml", code)
    val execution = newExecution()
    runJob(INTEGRATION_FICHIER_RAI_EDILABO, execution, "user" -> "tester", "dataTypes" -> Seq(mode),
      "parameters" -> Seq(json(Seq[(String, play.api.libs.json.Json.JsValueWrapper)]("directory" -> "rai-rules/", "filter" -> "RAI*.xml") ++ parameters: _*)))
    execution
  }

  private def older(code: String): Unit = {
    // The variant moves the sample from 2024-03-01 to 2024-02-01 and changes 12.5 to 7.5.
    // RAI_1.xml is then deleted so that only the older file remains.
    placeMore("rai-rules", "RAI_2.xml", new String(getClass.getResourceAsStream("/quality/RAI_test.xml").readAllBytes(), "UTF-8")
      .replace("STATIONCODE", code).replace("2024-03-01", "2024-02-01").replace("12.5", "7.5"))
    new java.io.File(upload, "rai-rules/RAI_1.xml").delete()
  }

  @Test def importModesKeepReplaceOrSkipTheStoredOperations(): Unit = {
    qualitometer(9601, "Q9601")
    // DATA_NOTHING stores nothing. DATA_ADD_LAST_DATA then stores the two analyses, and
    // DATA_ADD_NEW_DATA run on the same file adds none.
    rai("Q9601", "DATA_NOTHING")
    assertEquals(Nil, analyses(9601, "Q9601"))
    rai("Q9601", "DATA_ADD_LAST_DATA")
    assertEquals(2, analyses(9601, "Q9601").size)
    rai("Q9601", "DATA_ADD_NEW_DATA")
    assertEquals(2, analyses(9601, "Q9601").size, "the same operation is not imported twice")
    older("Q9601")
    // runJob is called directly because rai would rewrite RAI_1.xml and wipe the older file.
    // ADD_LAST skips that file, while REPLACE_HISTO swaps in its values: 14.2 stays and 12.5
    // becomes 7.5.
    runJob(INTEGRATION_FICHIER_RAI_EDILABO, newExecution(), "user" -> "tester", "dataTypes" -> Seq("DATA_ADD_LAST_DATA"),
      "parameters" -> Seq(json("directory" -> "rai-rules/", "filter" -> "RAI*.xml")))
    assertEquals(2, analyses(9601, "Q9601").size, "an operation older than the last one is left out")
    runJob(INTEGRATION_FICHIER_RAI_EDILABO, newExecution(), "user" -> "tester", "dataTypes" -> Seq("DATA_REPLACE_HISTO"),
      "parameters" -> Seq(json("directory" -> "rai-rules/", "filter" -> "RAI*.xml")))
    assertEquals(Seq(("2024-02-01 10:30", "1301", 14.2), ("2024-02-01 10:30", "1340", 7.5)), analyses(9601, "Q9601"))
  }

  @Test def anUnknownStationIsCreatedUnlessTheParametersForbidIt(): Unit = {
    Seq("UNK9611", "UNK9612").foreach { code =>
      sql(s"DELETE FROM qualitometres WHERE codebss = '$code'")
      dropAnalyses(code)
    }
    // With create set to true, the unknown station is refused and named in an error. Without that
    // parameter, the next call creates the station and imports both analyses.
    val refused = rai("UNK9611", "DATA_ADD_NEW_DATA", parameters = Seq("create" -> true))
    assertEquals(0, count("SELECT count(*) FROM qualitometres WHERE codebss = 'UNK9611'"))
    assertTrue(journal(refused).contains(("error", "Station must be created before : UNK9611")), journal(refused).toString)
    rai("UNK9612", "DATA_ADD_NEW_DATA")
    val id = count("SELECT codequalitometre::int FROM qualitometres WHERE codebss = 'UNK9612'")
    assertEquals(2, analyses(id, "UNK9612").size)
  }

  @Test def anUnknownBssStationIsDescribedFromAdes(): Unit = {
    val code = "BSS009599"
    sql(s"DELETE FROM lien_qualito_reseaux WHERE codequalitometre IN (SELECT codequalitometre FROM qualitometres WHERE codebss = '$code')")
    sql(s"DELETE FROM qualitometres WHERE codebss = '$code'")
    dropAnalyses(code)
    // The station is absent, so its name, commune, projection and network link below all come from
    // what the job fetches for that BSS code.
    Web.start()
    rai(code, "DATA_ADD_NEW_DATA")
    assertEquals(Seq(("ADES quality point", "06088", 26d)), rows(s"SELECT nom, codecommune, typeprojection FROM qualitometres WHERE codebss = '$code'")(
      str(1) ~ str(2) ~ anorm.SqlParser.double(3) map { case n ~ c ~ p => (n, c, p) }))
    assertEquals(Seq("0600000001"), rows(s"""SELECT r.codesandre FROM lien_qualito_reseaux l JOIN reseaux r ON r.codereseau = l.codereseau
      JOIN qualitometres q ON q.codequalitometre = l.codequalitometre WHERE q.codebss = '$code'""")(str(1)))
    val id = count(s"SELECT codequalitometre::int FROM qualitometres WHERE codebss = '$code'")
    assertEquals(2, analyses(id, code).size)
  }

  @Test def anUnreadableFileIsReportedInTheJournal(): Unit = {
    // place resets rai-bad, then placeMore overwrites the same file with truncated XML. The job
    // must name the file in its error.
    place("RAI_test.xml", "rai-bad", "RAI_bad.xml", "Q0")
    placeMore("rai-bad", "RAI_bad.xml", "<RAI><Demande>")
    val edilabo = newExecution()
    runJob(INTEGRATION_FICHIER_RAI_EDILABO, edilabo, "user" -> "tester", "dataTypes" -> Seq("DATA_ADD_NEW_DATA"),
      "parameters" -> Seq(json("directory" -> "rai-bad/", "filter" -> "RAI*.xml")))
    assertTrue(journal(edilabo).contains(("error", "Can't read file data, possible corrupted file : RAI_bad.xml")), journal(edilabo).toString)
    place("QUESU_test.xml", "quesu-bad", "QUESU_bad.xml", "Q0")
    placeMore("quesu-bad", "QUESU_bad.xml", "<QUESU><ResPC>")
    val quesu = newExecution()
    runJob(INTEGRATION_FICHIER_QUESU, quesu, "user" -> "tester", "dataTypes" -> Seq("DATA_ADD_NEW_DATA"),
      "parameters" -> Seq(json("directory" -> "quesu-bad/")))
    assertTrue(journal(quesu).contains(("error", "Can't read file data, possible corrupted file : QUESU_bad.xml")), journal(quesu).toString)
  }

  @Test def purgeOfDuplicatesOnlyReportsUnlessAskedToDelete(): Unit = {
    qualitometer(9621, "Q9621")
    // Operations 1 and 2 share station, date, point 1 and producer 5; operation 3 is on point 2.
    // Only one operation therefore counts as a duplicate.
    Seq(1, 2).foreach(op => sql(s"""INSERT INTO qualitometres_points_operations (codequalitometre, codeoperation, datedebut, codepoint, codeproducteur)
                                     VALUES (9621, $op, '2024-03-01 10:00', 1, 5)"""))
    sql("""INSERT INTO qualitometres_points_operations (codequalitometre, codeoperation, datedebut, codepoint, codeproducteur)
           VALUES (9621, 3, '2024-03-01 10:00', 2, 5)""")
    val report = newExecution()
    // Without noDelete set to false, the purge only reports: 1 to delete among 3 selected, and all
    // three rows stay.
    runJob(INTEGRATION_PURGE_QUALITY, report, "filters" -> Seq(json("mode" -> "duplicates", "stations" -> Seq(9621))))
    assertTrue(journal(report).contains(("information", "1 operations to delete among 3 selected")), journal(report).toString)
    assertEquals(3, count("SELECT count(*) FROM qualitometres_points_operations WHERE codequalitometre = 9621"))
    runJob(INTEGRATION_PURGE_QUALITY, newExecution(), "filters" -> Seq(json("mode" -> "duplicates", "stations" -> Seq(9621), "noDelete" -> false)))
    // After deleting, operations 1 and 3 remain, so the pair keeps its lower number. The code is
    // cast through int so the text has no decimals.
    assertEquals(Seq("1", "3"), rows("SELECT codeoperation::int::text FROM qualitometres_points_operations WHERE codequalitometre = 9621 ORDER BY 1")(str(1)))
  }
}
