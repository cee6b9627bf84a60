/*
 * Runs the hydrometric and climate-cell jobs and checks the stations, measures, thresholds, events
 * and forecasts they store. standIn calls Web.start() before each test. All the hydrometric tests
 * share the station code, and clean resets any station holding it together with its thresholds,
 * before a test seeds or re-creates it. stationId and thresholds read the stored rows back by code
 * and by numeric id.
 */
import anorm.SqlParser.{double, int, str}
import anorm._
import engine.Web
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}
import play.api.libs.json.Json

/**
 * Hydrometric stations from the hydrometric bank, through the back office, with their heights, flows,
 * thresholds, events and forecasts, and ERA5 climate series, answered by the web stand-in.
 */
class HydroStationsTest {
  import HydroWeatherTest._
  import engine.Engine._

  private val code = "Y123401001"

  @BeforeEach def standIn(): Unit = Web.start()

  /**
   * Looks the station up by its code; head throws when the job did not create it.
   */
  private def stationId: Int = rows(s"SELECT codestation FROM stations_hydro WHERE codehydro = '$code'")(int(1)).head

  /**
   * Reads one station's thresholds, whose codestation is stored as text. A null status is read as
   * None, and rows are sorted by data type, then name.
   */
  private def thresholds(id: Int): Seq[(String, String, Double, Option[String])] = rows("SELECT typedonnee, nom, valeur, statut " +
    s"FROM seuils_stations WHERE typestation = 'ixtedor' AND codestation = '$id' ORDER BY typedonnee, nom")(
    str(1) ~ str(2) ~ double(3) ~ str(4).? map { case t ~ n ~ v ~ s => (t, n, v, s) })

  /**
   * For each station that already holds the shared code, hydroStation resets it by id and its
   * thresholds are deleted; when there is no such station, nothing happens.
   */
  private def clean(): Unit = rows(s"SELECT codestation FROM stations_hydro WHERE codehydro = '$code'")(int(1)).foreach { id =>
    hydroStation(id, code)
    sql(s"DELETE FROM seuils_stations WHERE typestation = 'ixtedor' AND codestation = '$id'")
  }

  @Test def hydroStationsOfACityComeWithTheirMeasuresThresholdsEventsAndForecasts(): Unit = {
    clean()
    // The station row itself is deleted too, so the job has to create it from the city filter.
    sql(s"DELETE FROM stations_hydro WHERE codehydro = '$code'")
    val execution = newExecution()
    runJob(INTEGRATION_HYDRO, execution, "user" -> "tester", "filters" -> Seq(json("stationsMode" -> "cities", "cities" -> Seq("31555"))),
      "dataTypes" -> Seq("stationIntegration", "DATA_ADD_NEW_DATA", "heightIntegration", "debitIntegration", "withThresholds",
        "withEvents", "withPred"))
    val id = stationId
    assertEquals(Seq(("La Rivière à Testville - Pont", "31555", 1)), rows("SELECT nom, codecommune, typestation FROM stations_hydro " +
      s"WHERE codestation = $id")(str(1) ~ str(2) ~ int(3) map { case n ~ c ~ t => (n, c, t) }))
    assertEquals(1, count("SELECT count(*) FROM communes WHERE codecommune = '31555'"))
    // the heights come in two pages
    assertEquals(Seq(("2024-03-01 10:00", 120.0), ("2024-03-01 11:00", 125.0)), hydro(id, 4))
    assertEquals(Seq(("2024-03-01 10:00", 3.2)), hydro(id, 5))
    // the low-water thresholds get no status
    assertEquals(Seq(("4", "DSA", 30.0, None), ("4", "Vigilance jaune", 250.0, Some("1")), ("5", "Crue décennale", 45.5, Some("1"))),
      thresholds(id))
    // One event has an end date and the other is still open, so its end is None.
    assertEquals(Seq(("2024-02-20", Some("2024-02-22"), "C"), ("2024-03-01", None, "C")), rows("SELECT to_char(dateevenement, " +
      s"'YYYY-MM-DD'), to_char(datefin, 'YYYY-MM-DD'), type FROM evenements_hydro WHERE codestation = $id ORDER BY 1")(
      str(1) ~ str(2).? ~ str(3) map { case d ~ e ~ t => (d, e, t) }))
    // the forecasts start from the last height, apart from the measures
    assertEquals(Seq(("2024-03-01 11:00", 125.0, 0), ("2024-03-01 14:00", 130.0, 3), ("2024-03-01 20:00", 135.0, 9)),
      rows("SELECT to_char(datemesure, 'YYYY-MM-DD HH24:MI'), valeurmesure, horizonmesure FROM chroniques_pred_hydro " +
        s"WHERE codestation = $id AND typeid = 4 AND sourcemesure = 'Prévision Vigicrues Hauteur' ORDER BY 1")(
        str(1) ~ double(2) ~ int(3) map { case d ~ v ~ h => (d, v, h) }))
    // No flow forecast is stored; instead, the journal says that none was found.
    assertEquals(0, count(s"SELECT count(*) FROM chroniques_pred_hydro WHERE codestation = $id AND typeid = 5"))
    assertTrue(journal(execution).contains(("information", "No pred measures found for viable Q")), journal(execution).toString)
    // The last journal line holds the ids of the stations that received data.
    assertEquals(("station_ids", id.toString), journal(execution).last)
  }

  @Test def withoutStationIntegrationTheHeightsResumeAfterTheLastOneAndThresholdsMerge(): Unit = {
    clean()
    hydroStation(9801, code)
    // The stored 11:00 height makes the job ask for heights from one millisecond after it, the
    // from value below.
    sql("INSERT INTO chroniques_hydro (codestation, typeid, datemesure, valeurmesure) VALUES (9801, 4, '2024-03-01 11:00', 125.0)")
    sql("INSERT INTO seuils_stations (typestation, codestation, nom, valeur, typedonnee, statut) VALUES " +
      "('ixtedor', '9801', 'Seuil local', 100.0, '4', '1'), ('ixtedor', '9801', 'Vigilance jaune', 250.0, '4', '1')")
    val from = new DateTime(2024, 3, 1, 11, 0).plusMillis(1).getMillis
    val execution = newExecution()
    // answer sets the reply to the request for this code and start date while the job runs inside
    // its block.
    answer(s"backoffice.example/GET/data/ixtedor/heights?code=$code&startDate=$from",
      """{"measures": [["2024-03-01 12:00:00", 128.0, 0, 1, 1, 1]]}""") {
      runJob(INTEGRATION_HYDRO, execution, "user" -> "tester", "parameters" -> Seq(code),
        "dataTypes" -> Seq("DATA_ADD_NEW_DATA", "heightIntegration", "withThresholds"))
    }
    // The old height is kept and the new one added, as DATA_ADD_NEW_DATA asks.
    assertEquals(Seq(("2024-03-01 11:00", 125.0), ("2024-03-01 12:00", 128.0)), hydro(9801, 4))
    // The thresholds merge: the local one stays, Vigilance jaune is not doubled, and DSA is added
    // without a status.
    assertEquals(Seq(("4", "DSA", 30.0, None), ("4", "Seuil local", 100.0, Some("1")), ("4", "Vigilance jaune", 250.0, Some("1"))),
      thresholds(9801))
    // the station is left as it was, no event is asked
    assertEquals(Seq(code), rows("SELECT nom FROM stations_hydro WHERE codestation = 9801")(str(1)))
    assertEquals(0, count("SELECT count(*) FROM evenements_hydro WHERE codestation = 9801"))
    assertEquals(("station_ids", "9801"), journal(execution).last)
  }

  @Test def stationsOfADepartmentAreIntegratedWithoutMeasuresWhenNoDataIsAsked(): Unit = {
    clean()
    hydroStation(9801, code)
    val execution = newExecution()
    runJob(INTEGRATION_HYDRO, execution, "user" -> "tester", "filters" -> Seq(json("stationsMode" -> "departments",
      "departments" -> Seq("31"))), "dataTypes" -> Seq("stationIntegration"))
    // With only stationIntegration asked, the existing station 9801 is renamed and tagged with
    // this execution's id.
    assertEquals(Seq(("La Rivière à Testville - Pont", execution)), rows("SELECT nom, jobexecutionid FROM stations_hydro " +
      "WHERE codestation = 9801")(str(1) ~ SqlParser.long(2) map { case n ~ j => (n, j) }))
    assertEquals(0, count("SELECT count(*) FROM chroniques_hydro WHERE codestation = 9801"))
    // With no measures, the last journal line holds an empty id list.
    assertEquals(("station_ids", ""), journal(execution).last)
  }

  @Test def era5CellsOfACityBecomePluviometersWithTheirSeries(): Unit = {
    val cell = "X1.5Y43.5"
    // Series are deleted before their pluviometer, which is found by the cell identifier.
    sql(s"DELETE FROM chroniques_pluvio WHERE codepluviometre IN (SELECT codepluviometre FROM pluviometres WHERE identifiant = '$cell')")
    sql(s"DELETE FROM pluviometres WHERE identifiant = '$cell'")
    val execution = newExecution()
    runJob(INTEGRATION_ERA5_JOB, execution, "user" -> "tester", "filters" -> Seq(json("cities" -> Seq("31555"),
      "takePrincipal" -> true, "daily" -> true, "rain" -> true, "rainDt" -> 1, "startDate" -> 1709251200000L,
      "endDate" -> 1709424000000L, "importMode" -> "DATA_ADD_NEW_DATA")))
    val (id, name, city, x, y) = rows(s"SELECT codepluviometre, nom, codecommune, x, y FROM pluviometres WHERE identifiant = '$cell'")(
      int(1) ~ str(2) ~ str(3) ~ double(4) ~ double(5) map { case i ~ n ~ c ~ x ~ y => (i, n, c, x, y) }).head
    // The new pluviometer takes its name from the city plus a number, the city's code, and the
    // coordinates 1.5 and 43.5 that match its identifier X1.5Y43.5.
    assertEquals(("ERA5 Toulouse_1", "31555", 1.5, 43.5), (name, city, x, y))
    // Daily rain is stored as type 1, one value a day at midnight.
    assertEquals(Seq(("2024-03-01 00:00", 2.1), ("2024-03-02 00:00", 0.3)), pluvio(id, 1))
    assertEquals(("station_ids", id.toString), journal(execution).last)
  }
}
