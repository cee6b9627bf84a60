/*
 * Integration tests of the self-control job. The job checks the measures that one job execution
 * wrote, using thresholds, an envelope of validated history or a percentage of the chronicle's
 * range. It then validates, deletes or qualifies those measures and can write an event, a report
 * and an alert. Each test builds a station and its chronicle, runs the job with JSON filters built
 * by json, and reads the results back through measures and rows in the companion object. Loading
 * the companion object inserts data type 97, which the percent test needs.
 */
import anorm.SqlParser.{int, str}
import anorm._
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting.INTEGRATION_SELF_CONTROL
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsValue, Json}

/** The self-control of the measures that a job execution wrote (obdeTia). */
class SelfControlTest {
  import SelfControlTest._
  import engine.Engine._

  @Test def measuresBeyondTheThresholdsAreDeletedTheOthersValidatedWithAnEventAndAReport(): Unit = {
    piezometer(9701, "09701X0001", "Puits du contrôle")
    // Only the measures of imported are controlled. The earlier value of 50 keeps status 1 and no
    // qualification, even though it is beyond the thresholds.
    val (earlier, imported) = (newExecution(), newExecution())
    sql(s"""INSERT INTO chroniques_brutes (codepiezometre, typeid, datemesure, valeurngf, valeurngfcorrigee, statutmesure, jobexecutionid)
            VALUES (9701, -1, '2024-02-01', 50, NULL, 1, $earlier), (9701, -1, '2024-03-01', 10, NULL, 1, $imported),
            (9701, -1, '2024-03-02', 25, NULL, 1, $imported), (9701, -1, '2024-03-03', 30, 12, 1, $imported)""")
    // Reports from earlier runs are removed, so the LIKE lookups below can only find this run's
    // report.
    sql(s"DELETE FROM cms WHERE titre LIKE '$report%'")
    val execution = newExecution()
    // Worked through the thresholds: 10 is within and is validated with status 2 and qualification
    // 1. 25 is above the overrun value of 20 and is deleted because autoDeleteKo is true. For the
    // third day the corrected value 12 is checked and passes.
    runJob(INTEGRATION_SELF_CONTROL, execution, "user" -> "tester", "filters" -> Seq(json("whichExecutionMode" -> "jobExecutionId",
      "jobExecutionIdToControl" -> imported, "dataType" -> "piezometry", "obdeTiaMode" -> "threshold",
      "thresholds" -> Seq(Json.obj("value" -> 20, "dataType" -> "-1", "isOverrunThreshold" -> "1"), Json.obj("value" -> 5, "dataType" -> "-1")),
      "statusOk" -> 2, "qualificationOk" -> 1, "autoDeleteKo" -> true, "createThechnicalEvent" -> true, "createCMS" -> true,
      "cmsCategory" -> 3, "cmsStatus" -> 1, "sendEmail" -> true, "emails" -> "a@test.fr;b@test.fr")))
    // 25 passes the overrun threshold and is deleted; the corrected 12 is the value controlled, not 30
    assertEquals(Seq(("2024-02-01", Some(1), None), ("2024-03-01", Some(2), Some(1)), ("2024-03-03", Some(2), Some(1))),
      measures("chroniques_brutes WHERE codepiezometre = 9701"))
    // The period runs from the first to the last imported measure, including the one that was
    // deleted.
    val period = "du 01/03/2024 00:00 au 03/03/2024 00:00"
    assertEquals(Seq(("T", s"Validation automatique des données (exécution n°$execution) $period\n2 mesures contrôlées Correctes\n" +
      "1 mesures contrôlées incorrectes")), rows("SELECT type, commentaires FROM evenements WHERE codepiezometre = 9701")(
      str(1) ~ str(2) map { case t ~ c => (t, c) }))
    // One export journal row is written, dated at the first imported day.
    assertEquals(Seq("2024-03-01"), rows("SELECT to_char(datedebut, 'YYYY-MM-DD') FROM ades_journalisation WHERE codepiezometre = 9701")(str(1)))
    // The report names the data type by its stored name, so the name is read from the database
    // instead of being written into the expected text.
    val name = rows("SELECT nom FROM types_donnees WHERE projet = 'SIES' AND id = -1")(str(1)).head
    val title = s"$report (Traitement d'exécution n° $execution)"
    val (id, content, emails) = rows(s"SELECT id, commentaire, emails FROM cms WHERE titre LIKE '$report%'")(
      int(1) ~ str(2) ~ str(3) map { case i ~ c ~ e => (i, c, e) }).head
    assertEquals(s"$title<br/><br/>3 mesures ont été auto validées, $period, sur un total de 1 stations (2 mesures Correctes, " +
      s"1 mesures validées incorrectes)<br/><br/>[09701X0001] Puits du contrôle : <br/>3 mesures de type $name -> 2 Correctes, " +
      "1 validées incorrectes (à partir du 02/03/2024 00:00)", content)
    assertEquals("a@test.fr;b@test.fr", emails)
    // The link is built from the CMS category 3 and the id of the report row found above.
    assertEquals(("link", s"CMS created : https://sieau.example/#/contents/3/$id"), journal(execution).last)
  }

  /**
   * The same envelope filters are run twice: on hydrometry, which has enough validated history,
   * and on pluviometry, which has too little.
   */
  @Test def envelopesOfTwoYearsOfValidatedHistoryFlagTheMeasuresOutsideAndAShorterHistoryLeavesThemAsTheyAre(): Unit = {
    station("stations_hydro", "codestation", "codehydro", 9702, "Y9702")
    Seq("chroniques_hydro", "evenements_hydro").foreach(t => sql(s"DELETE FROM $t WHERE codestation = 9702"))
    station("pluviometres", "codepluviometre", "identifiant", 9703, "P9703")
    Seq("chroniques_pluvio", "evenements_pluvio").foreach(t => sql(s"DELETE FROM $t WHERE codepluviometre = 9703"))
    // This execution only labels the measures to be controlled. Measures with a NULL execution are
    // history.
    val imported = newExecution()
    // week 9 of 2021 to 2023, validated: 100 to 150 (the raw 900 is not in the envelope)
    sql(s"""INSERT INTO chroniques_hydro (codestation, typeid, datemesure, valeurmesure, statutmesure, jobexecutionid) VALUES
            (9702, 4, '2021-03-01', 100, 2, NULL), (9702, 4, '2022-03-01', 150, 2, NULL), (9702, 4, '2022-03-02', 900, 1, NULL),
            (9702, 4, '2023-03-01', 120, 2, NULL), (9702, 4, '2024-03-01', 130, 1, $imported), (9702, 4, '2024-03-02', 160, 1, $imported)""")
    // seven months of validated rain only
    sql(s"""INSERT INTO chroniques_pluvio (codepluviometre, typeid, datemesure, valeurmesure, statutmesure, jobexecutionid) VALUES
            (9703, 1, '2023-06-01', 5, 2, NULL), (9703, 1, '2024-01-01', 3, 2, NULL), (9703, 1, '2024-03-01', 50, 1, $imported)""")
    // The envelope mode sets only KO measures, to status 2 and qualification 2. With noChangesOk,
    // measures inside the envelope keep their stored status.
    def control(dataType: String): Long = {
      val execution = newExecution()
      runJob(INTEGRATION_SELF_CONTROL, execution, "user" -> "tester", "filters" -> Seq(json("whichExecutionMode" -> "jobExecutionId",
        "jobExecutionIdToControl" -> imported, "dataType" -> dataType, "obdeTiaMode" -> "enveloppe", "noChangesOk" -> true,
        "statusKo" -> 2, "qualificationKo" -> 2, "createThechnicalEvent" -> true)))
      execution
    }
    val hydro = control("hydrometry")
    // The validated week-9 values 100, 150 and 120 make an envelope from 100 to 150. 130 is inside
    // and stays at status 1 with no qualification. 160 is outside and becomes (2, 2).
    assertEquals(Seq(("2021-03-01", Some(2), None), ("2022-03-01", Some(2), None), ("2022-03-02", Some(1), None),
      ("2023-03-01", Some(2), None), ("2024-03-01", Some(1), None), ("2024-03-02", Some(2), Some(2))),
      measures("chroniques_hydro WHERE codestation = 9702"))
    assertTrue(journal(hydro).contains(("warning", "1 KOs measures updated with success")), journal(hydro).toString)
    assertEquals(Seq(s"Validation automatique des données (exécution n°$hydro) du 01/03/2024 00:00 au 02/03/2024 00:00\n" +
      "1 mesures contrôlées correctes\n1 mesures contrôlées Incorrectes"),
      rows("SELECT commentaires FROM evenements_hydro WHERE codestation = 9702")(str(1)))
    // The validated rain runs from 2023-06-01 to 2024-01-01, which is 214 days and short of two
    // years. The 50 is therefore left untouched and no event is written.
    val pluvio = control("pluviometry")
    assertEquals(Seq(("2023-06-01", Some(2), None), ("2024-01-01", Some(2), None), ("2024-03-01", Some(1), None)),
      measures("chroniques_pluvio WHERE codepluviometre = 9703"))
    assertTrue(journal(pluvio).contains(("warning", "Not enough measures to calculate enveloppe with type Pluie (214 days) -> need 2 years")),
      journal(pluvio).toString)
    // Too little history produces a warning, not an error.
    assertFalse(journal(pluvio).exists(_._1 == "error"), journal(pluvio).toString)
    assertEquals(0, rows("SELECT count(*) FROM evenements_pluvio WHERE codepluviometre = 9703")(int(1)).head)
  }

  /**
   * Here the control finds its target through the job chain instead of an explicit execution id.
   */
  @Test def theJobChainedBeforeIsControlledWithinAPercentOfItsRangeAndReportedAtMostEveryAlertDelay(): Unit = {
    piezometer(9704, "09704X0001", "Forage du contrôle")
    // Job 9704 points to 9705. The upsert restores this link on a rerun even if the rows already
    // exist.
    sql("INSERT INTO jobs (id, nom, jobnextid) VALUES (9704, 'import', 9705), (9705, 'self-control', NULL) " +
      "ON CONFLICT (id) DO UPDATE SET jobnextid = excluded.jobnextid")
    sql(s"DELETE FROM cms WHERE titre LIKE '$report%'")
    val earlier = newExecution()
    // the rest of the chronicle ranges from 10 to 30: within 50 % are 15 to 25
    sql(s"""INSERT INTO chroniques_brutes (codepiezometre, typeid, datemesure, valeurmesure, jobexecutionid) VALUES
            (9704, 97, '2024-01-01', 10, $earlier), (9704, 97, '2024-01-02', 30, $earlier)""")
    // The import runs as job 9704 and the control as job 9705. previousChainedExecution lets the
    // control find the import by following jobnextid.
    def importAndControl(values: (String, Int)*): Long = {
      val imported = newExecution(9704)
      values.foreach { case (day, value) => sql(s"INSERT INTO chroniques_brutes (codepiezometre, typeid, datemesure, valeurmesure, " +
        s"jobexecutionid) VALUES (9704, 97, '$day', $value, $imported)") }
      val execution = newExecution(9705)
      // No statusKo is given, so KO measures keep a NULL status and only receive qualification 3.
      runJob(INTEGRATION_SELF_CONTROL, execution, "user" -> "tester", "filters" -> Seq(json("whichExecutionMode" -> "previousChainedExecution",
        "dataType" -> "piezometry", "obdeTiaMode" -> "percent", "percent" -> 50, "qualificationKo" -> 3, "createCMS" -> true,
        "cmsCategory" -> 3, "cmsStatus" -> 1, "alertDelayDays" -> 7)))
      execution
    }
    // 20 is inside the 15 to 25 band and 28 is outside. The KO creates a report, so the journal
    // ends with its link.
    val first = importAndControl("2024-02-01" -> 20, "2024-02-02" -> 28)
    assertEquals("link", journal(first).last._1)
    // 40 is also outside the band, but the last report was created less than 7 days earlier. No
    // second report is made, and the count below stays at 1.
    val second = importAndControl("2024-02-03" -> 40)
    assertTrue(journal(second).contains(("success", "1 measures [Conductivité] controlled (0 OK, 1 KO)")), journal(second).toString)
    assertEquals(("information", "Alert not sent, last one is too close (< 7 days)"), journal(second).last)
    assertEquals(Seq(("2024-01-01", None, None), ("2024-01-02", None, None), ("2024-02-01", None, None), ("2024-02-02", None, Some(3)),
      ("2024-02-03", None, Some(3))), measures("chroniques_brutes WHERE codepiezometre = 9704"))
    assertEquals(1, rows(s"SELECT count(*) FROM cms WHERE titre LIKE '$report%'")(int(1)).head)
  }
}

/**
 * Shared fixtures and readers for the self-control tests.
 */
object SelfControlTest {
  import engine.Engine._

  /**
   * Title prefix of the reports. The tests use it with LIKE both to clear and to find the report
   * rows.
   */
  val report = "Rapport de contrôle automatique des mesures"

  /** A data type of the chronicles that no job writes by its id, beside those of the schema. */
  sql("INSERT INTO types_donnees (id, projet, nom, suivichronique) VALUES (97, 'SIES', 'Conductivité', false) ON CONFLICT DO NOTHING")

  /**
   * JsValueWrapper's implicit conversions let ints, booleans, strings, Seqs and JsObjects be mixed
   * in one call. The object is returned as its JSON text.
   */
  def json(fields: (String, Json.JsValueWrapper)*): String = Json.obj(fields: _*).toString

  /** A piezometer without measures, events nor export journal. */
  def piezometer(id: Int, code: String, name: String): Unit = {
    // The measures, events and export journal are cleared first, so the station starts with no
    // history.
    Seq("chroniques_brutes", "evenements", "ades_journalisation").foreach(t => sql(s"DELETE FROM $t WHERE codepiezometre = $id"))
    // The upsert keeps the piezometer's id and refreshes its code and name, so reruns do not fail
    // on the primary key.
    sql(s"INSERT INTO piezometres (codepiezometre, codebss, nom) VALUES ($id, '$code', '$name') ON CONFLICT (codepiezometre) " +
      "DO UPDATE SET codebss = excluded.codebss, nom = excluded.nom")
  }

  /** A station of that table (id and code columns) named after its code. */
  def station(table: String, idColumn: String, codeColumn: String, id: Int, code: String): Unit =
    // Table and column names are interpolated straight into the statement. The conflict target is
    // the id column that is passed in.
    sql(s"INSERT INTO $table ($idColumn, $codeColumn, nom) VALUES ($id, '$code', '$code') ON CONFLICT ($idColumn) " +
      s"DO UPDATE SET $codeColumn = excluded.$codeColumn, nom = excluded.nom")

  /**
   * Each call opens its own connection and parses every row of the result.
   */
  def rows[T](query: String)(parser: RowParser[T]): Seq[T] = db.withConnection(implicit c => SQL(query).as(parser.*))

  /** (day, status, qualification) of the measures of a chronicle's table and condition, by date. */
  def measures(tableWhere: String): Seq[(String, Option[Int], Option[Int])] = rows("SELECT to_char(datemesure, 'YYYY-MM-DD'), " +
    s"statutmesure, qualificationmesure FROM $tableWhere ORDER BY datemesure")(str(1) ~ int(2).? ~ int(3).? map { case d ~ s ~ q => (d, s, q) })
}
