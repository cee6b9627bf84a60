import GroundwaterTest.levels
import MeasureFilesTest.{count, json, piezometer, rows}
import anorm.SqlParser._
import anorm._
import engine.Web
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Piezometers and their levels, groundwater quality samples from ADES (and the codes from Alvoria), answered by the web stand-in
 * (src/test/resources/web/). */
class AdesTest {
  import engine.Engine._

  /** The ADES piezometer 9703, known by its old code, with its links of an earlier run removed. */
  private def adesPiezometer(): Unit = {
    piezometer(9703, "07548X0031")
    // Clears these links so that each test sees only the rows its own run or setup creates.
    Seq("stations_intervenants", "reperes", "systemes_altimetriques").foreach(t => sql(s"DELETE FROM $t WHERE codestation = 9703"))
    sql("DELETE FROM lien_piezo_reseaux WHERE codepiezometre = 9703")
  }

  /**
   * Builds the filters parameter as a one-element sequence, made by json from the field pairs.
   */
  private def adesFilter(fields: (String, play.api.libs.json.Json.JsValueWrapper)*) = Seq(json(fields: _*))

  /**
   * For the first level, the NGF value is 110 − 7.65 + 0.5 = 102.85. The NGF values are rounded to
   * two decimals before the comparison because of floating-point sums.
   */
  @Test def adesDescribesThePiezometerAndGivesItsLevels(): Unit = {
    Web.start()
    adesPiezometer()
    val execution = newExecution()
    // stationIntegration describes the station and also adds its data. The code requested is the
    // new BSS code, while the local station holds the old code.
    runJob(INTEGRATION_ADES_SIES, execution, "user" -> "ades-test", "dataTypes" -> Seq("stationIntegration", "DATA_ADD_NEW_DATA"),
      "filters" -> adesFilter("selectStationsMode" -> "codesMode", "stationCodes" -> Seq("BSS002KQDE")))
    assertEquals(("station_ids", "9703"), journal(execution).last)
    // the station now known by its new code, the old ones kept as references
    assertEquals(Seq(("BSS002KQDE", "Puits de la Plaine", "P", "69123", 26)), rows(
      "SELECT codebss, nom, designation, codecommune, typeprojection FROM piezometres WHERE codepiezometre = 9703")(
      (str(1) ~ str(2) ~ str(3) ~ str(4) ~ int(5)).map { case a ~ b ~ c ~ d ~ e => (a, b, c, d, e) }))
    // The old code is kept twice as an internal reference, once alone and once followed by /P, the
    // designation stored above.
    assertEquals(Seq("07548X0031", "07548X0031/P"), rows(
      "SELECT referenceinterne FROM stations_intervenants WHERE codestation = 9703 ORDER BY 1")(str(1)))
    assertEquals(Seq("0400000001"), rows("""SELECT codesandre FROM lien_piezo_reseaux l JOIN reseaux r ON r.codereseau = l.codereseau
      WHERE codepiezometre = 9703""")(str(1)))
    // depths turned into NGF levels through the landmark (0.5 m) over the altitude (110 m)
    assertEquals(Seq((new DateTime(2021, 1, 4, 8, 0).getMillis, Some(7.65), Some(102.85), Some(3), Some(1), Some(1), Some(2)),
      (new DateTime(2021, 1, 5, 8, 0).getMillis, Some(7.69), Some(102.81), Some(3), Some(1), Some(1), Some(2)),
      (new DateTime(2021, 1, 6, 8, 0).getMillis, Some(7.72), Some(102.78), Some(1), Some(4), Some(1), Some(2))),
      levels(9703).map(l => l.copy(_3 = l._3.map(v => math.round(v * 100) / 100.0))))
  }

  @Test def adesFiltersModeWithoutStationIntegrationAddsTheLevelsAfterTheLastOne(): Unit = {
    Web.start()
    adesPiezometer()
    // Without stationIntegration nothing writes the landmark or the altitude, so the test inserts
    // the same 0.5 m and 110 m itself.
    sql("""INSERT INTO reperes (typestation, codestation, datedebut, hauteur, naturereference, datedebutreference)
           VALUES ('piezometry', 9703, '1990-01-01', 0.5, 1, '1990-01-01')""")
    sql("""INSERT INTO systemes_altimetriques (typestation, codestation, nature, datedebut, altitude)
           VALUES ('piezometry', 9703, 1, '1990-01-01', 110)""")
    // One level of 7.7 m is already stored for 2021-01-05, so the job must add only levels that
    // come after it.
    sql("""INSERT INTO chroniques_brutes (codepiezometre, typeid, datemesure, valeurmesure, statutmesure, codepoint)
           VALUES (9703, -1, '2021-01-05 08:00', 7.7, 3, 1)""")
    // Adds measure point 1 for type -1, matching the codepoint of the stored level.
    sql("""INSERT INTO points_prelevement (typestation, codestation, codepoint, typeid, code, nom, actif)
           VALUES ('piezometry', 9703, 1, -1, '1', 'Point', 1)""")
    val execution = newExecution()
    // filtersMode selects the stations by department 69 instead of by code.
    runJob(INTEGRATION_ADES_SIES, execution, "user" -> "ades-test", "dataTypes" -> Seq("DATA_ADD_LAST_DATA"),
      "filters" -> adesFilter("selectStationsMode" -> "filtersMode", "departmentCodes" -> "69"))
    assertEquals(("station_ids", "9703"), journal(execution).last)
    // the department's station, found by its old code, is not described again
    assertEquals(Seq("07548X0031"), rows("SELECT nom FROM piezometres WHERE codepiezometre = 9703")(str(1)))
    assertEquals(Seq(7.7, 7.72), levels(9703).flatMap(_._2))
  }

  @Test def adesRejectingARequestStopsTheJob(): Unit = {
    Web.start()
    adesPiezometer()
    val execution = newExecution()
    runJob(INTEGRATION_ADES_SIES, execution, "user" -> "ades-test", "dataTypes" -> Seq("stationIntegration", "DATA_ADD_NEW_DATA"),
      "filters" -> adesFilter("stationCodes" -> Seq("09999X0001", "BSS002KQDE")))
    assertTrue(journal(execution).contains(("error", "ADES WS is potentially down, please contact ADES support with support id : 7301265498723401562")),
      journal(execution).toString)
    assertTrue(journal(execution).contains(("error", "ADES ws unavailable, please contact ADES support. Stopping job...")))
    // No station is reported and no level is written for 9703.
    assertEquals(("station_ids", ""), journal(execution).last)
    assertEquals(0, count("SELECT count(*) FROM chroniques_brutes WHERE codepiezometre = 9703"))
  }

  @Test def adesGroundwaterQualitySamplesAreImported(): Unit = {
    Web.start()
    QualityFilesTest.qualitometer(9704, "06987X0150")
    val execution = newExecution()
    runJob(INTEGRATION_ADES_SIQ, execution, "user" -> "ades-test", "dataTypes" -> Seq("DATA_ADD_NEW_DATA"),
      "filters" -> adesFilter("stationCodes" -> Seq("06987X0150")))
    // The quality job reports station 9704 through the same station_ids entry as the piezometry
    // job.
    assertEquals(("station_ids", "9704"), journal(execution).last)
    // the added sample of 2021 (the one marked deleted is left out), asked for in its two years' window
    assertEquals(Seq(("2021-03-15 10:30", "1301", 13.1), ("2021-03-15 10:30", "1340", 12.5)), QualityFilesTest.analyses(9704, "06987X0150"))
  }
}
