import java.nio.file.Files

import anorm.SqlParser.{double, get, int, scalar, str}
import anorm._
import engine.Web
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}
import play.api.libs.json.Json

/**
 * Hydrometry and weather from web services, answered by the web stand-in
 * (src/test/resources/web/), through the running program.
 */
class HydroWeatherTest {
  import HydroWeatherTest._
  import engine.Engine._

  @BeforeEach def standIn(): Unit = Web.start()

  /**
   * The offset is passed as the text "0,5", with a decimal comma. heightDt 4 sends heights to type
   * 4 and surchargeRealDt 7 sends surges to type 7. With tide set, coefficients go to
   * stations_hydro_maree as one row per day, holding a morning and an evening coefficient.
   */
  @Test def oceanogramImportsSurgeHeightPlusOffsetAndTideCoefficients(): Unit = {
    hydroStation(9803, "OCEANO-1#2")
    val execution = newExecution()
    runJob(INTEGRATION_OCEANOGRAM, execution, "user" -> "tester",
      "parameters" -> Seq(json("station" -> "OCEANO-1#2", "offset" -> "0,5")),
      "filters" -> Seq(json("importMode" -> "DATA_ADD_NEW_DATA", "delta" -> "1", "height" -> true, "heightDt" -> 4,
        "surchargeReal" -> true, "surchargeRealDt" -> 7, "tide" -> true)))
    assertEquals(Seq(("2024-03-01 00:00", 4.6), ("2024-03-01 01:00", 5.1)), hydro(9803, 4))
    assertEquals(Seq(("2024-03-01 00:00", 0.12), ("2024-03-01 01:00", 0.15)), hydro(9803, 7))
    assertEquals(Seq(("2024-03-01", 85, 88)), rows("SELECT to_char(datemaree, 'YYYY-MM-DD'), coefficient_matin, coefficient_soir " +
      "FROM stations_hydro_maree WHERE codestation = 9803")(str(1) ~ int(2) ~ int(3) map { case d ~ m ~ s => (d, m, s) }))
    // The whole journal is passed as the failure message, so a failing run shows every entry.
    assertFalse(journal(execution).exists(_._1 == "error"), journal(execution).toString)
  }

  /**
   * The job takes the bare code as its parameter, not a JSON object. stationIntegration rewrites
   * the station's name, comment, city and type from the service, and withEvents also imports its
   * events.
   */
  @Test def tideGaugeStationIsUpdatedThenItsHeightsAndEventsImported(): Unit = {
    hydroStation(9802, "MAREG-1")
    // a height two days ago: the job asks the heights from it up to now
    sql("INSERT INTO chroniques_hydro (codestation, typeid, datemesure, valeurmesure) VALUES (9802, 4, now() - interval '2 days', 3.0)")
    val execution = newExecution()
    runJob(INTEGRATION_JALROLIO, execution, "user" -> "tester", "parameters" -> Seq("MAREG-1"),
      "filters" -> Seq(json("stationIntegration" -> true, "importMode" -> "DATA_ADD_NEW_DATA", "withEvents" -> true)))
    assertEquals(Seq(("Marégraphe de Testport", "Quai Ouest - SHOM", "29019", 4)), rows(
      "SELECT nom, commentaires, codecommune, typestation FROM stations_hydro WHERE codestation = 9802")(
      str(1) ~ str(2) ~ str(3) ~ int(4) map { case n ~ c ~ t ~ s => (n, c, t, s) }))
    // the delayed height, then the highest high-frequency one of the hour, then the one stored before
    assertEquals(Seq(("2024-03-01 10:00", 3.2), ("2024-03-01 11:55", 3.6)), hydro(9802, 4).take(2))
    // Three heights in all: the two imported ones, plus the one inserted two days before now,
    // which sorts after them.
    assertEquals(3, hydro(9802, 4).size)
    assertEquals(Seq(("2024-03-02 08:00", "Capteur radar remplacé", "T")), rows("SELECT to_char(dateevenement, 'YYYY-MM-DD HH24:MI'), " +
      "commentaires, type FROM evenements_hydro WHERE codestation = 9802")(str(1) ~ str(2) ~ str(3) map { case d ~ c ~ t => (d, c, t) }))
  }

  /**
   * Observations are deleted before the station because they point to it by codestation. Once no
   * station row is left, the first run has to create it.
   */
  @Test def lowWaterStationIsCreatedWithItsObservationsThenOnlyNewerOnesAreAdded(): Unit = {
    sql("DELETE FROM hydro_observations WHERE codestation IN (SELECT codestation FROM stations_hydro WHERE codehydro = 'ONDE-01')")
    sql("DELETE FROM stations_hydro WHERE codehydro = 'ONDE-01'")
    val first = newExecution()
    runJob(INTEGRATION_LOW_WATER, first, "user" -> "tester", "filters" -> Seq(json("codes" -> Seq("ONDE-01"))))
    // head fails if the job created no station. jobexecutionid shows which run created it, here
    // the first one.
    val (id, name, city, jobId) = rows("SELECT codestation, nom, codecommune, jobexecutionid FROM stations_hydro WHERE codehydro = 'ONDE-01'")(
      int(1) ~ str(2) ~ str(3) ~ get[Long](4) map { case i ~ n ~ c ~ j => (i, n, c, j) }).head
    assertEquals(("Le Ruisseau de Testville à Testville", "31555", first), (name, city, jobId))
    val observations = s"SELECT to_char(dateobservation, 'YYYY-MM-DD'), typeobservation, codeobservation FROM hydro_observations " +
      s"WHERE codestation = $id ORDER BY 1, 2"
    val parser = str(1) ~ int(2) ~ str(3) map { case d ~ t ~ c => (d, t, c) }
    // Rows are ordered by date, then type, so each date gives a type 1 row followed by a type 2
    // row.
    assertEquals(Seq(("2023-07-25", 1, "1"), ("2023-07-25", 2, "1a"), ("2023-08-25", 1, "3"), ("2023-08-25", 2, "3")), rows(observations)(parser))
    assertEquals(("success", "4 observations integrated : ONDE-01"), journal(first).last)

    // the observations up to the last stored date are not taken again
    val second = newExecution()
    runJob(INTEGRATION_LOW_WATER, second, "user" -> "tester", "filters" -> Seq(json("codes" -> Seq("ONDE-01"))))
    // The count stays at 4, so the second run added no duplicate.
    assertEquals(4, rows(observations)(parser).size)
    assertEquals(("success", "0 observations integrated : ONDE-01"), journal(second).last)
  }

  /**
   * The pluviometer and the hydrometric station share the code ZEN-01. The dataTypes Pluvio and
   * Idro make the job fill both: rain goes to pluviometer 9805 as type 1, and heights go to
   * station 9806 as type 4.
   */
  @Test def zenlezaImportsRainAndHeightsOfExistingStations(): Unit = {
    pluviometer(9805, "ZEN-01")
    hydroStation(9806, "ZEN-01")
    val execution = newExecution()
    runJob(INTEGRATION_ZENLEZA, execution, "user" -> "tester", "dataTypes" -> Seq("Pluvio", "Idro"), "parameters" -> Seq("ZEN-01"))
    // A rain of 0.0 is stored. Only a missing value is dropped, as the height check below shows.
    assertEquals(Seq(("2024-03-01 00:00", 2.5), ("2024-03-01 01:00", 0.0)), pluvio(9805, 1))
    // a height without value is not stored
    assertEquals(Seq(("2024-03-01 00:00", 0.82)), hydro(9806, 4))
  }

  /**
   * The pluviometer is deleted by identifiant, so the first run creates it through
   * stationIntegration. The second run passes only DATA_ADD_NEW_DATA.
   */
  @Test def synopStationIsCreatedThenItsRainResumesAfterTheLastMeasure(): Unit = {
    sql("DELETE FROM chroniques_pluvio WHERE codepluviometre IN (SELECT codepluviometre FROM pluviometres WHERE identifiant = '07630')")
    sql("DELETE FROM pluviometres WHERE identifiant = '07630'")
    val first = newExecution()
    runJob(INTEGRATION_SYNOP, first, "user" -> "tester", "dataTypes" -> Seq("stationIntegration", "DATA_ADD_NEW_DATA"),
      "parameters" -> Seq("07630"))
    val (id, name, altitude) = rows("SELECT codepluviometre, nom, altitude FROM pluviometres WHERE identifiant = '07630'")(
      int(1) ~ str(2) ~ double(3) map { case i ~ n ~ a => (i, n, a) }).head
    assertEquals(("TOULOUSE-BLAGNAC", 151.0), (name, altitude))
    // the same measure given twice is stored once
    assertEquals(Seq(("2024-03-01 06:00", 1.2), ("2024-03-01 12:00", 0.4)), pluvio(id, 1))
    // The journal names the created station under station_ids, with its id as text.
    assertTrue(journal(first).contains(("station_ids", id.toString)), journal(first).toString)

    // One second after the last stored measure, in milliseconds of the default time zone. The
    // extra reply file matches only a request carrying exactly this startDate, so the second run
    // gets the 18:00 measure only if it resumes from that point.
    val from = new DateTime(2024, 3, 1, 12, 0).plusSeconds(1).getMillis
    answer(s"backoffice.example/GET/data/synop/measures?code=07630&startDate=$from",
      """[{"stationCode": "07630", "measureDate": "2024-03-01 18:00:00", "measure": 2.0, "dataType": "RR"}]""") {
      runJob(INTEGRATION_SYNOP, newExecution(), "user" -> "tester", "dataTypes" -> Seq("DATA_ADD_NEW_DATA"), "parameters" -> Seq("07630"))
    }
    // The two earlier measures are still there once each, and the new one follows them.
    assertEquals(Seq(("2024-03-01 06:00", 1.2), ("2024-03-01 12:00", 0.4), ("2024-03-01 18:00", 2.0)), pluvio(id, 1))
  }

  /**
   * The code 31069001 is the pluviometer's identifiant. rainDt, temperatureDt and radiationDt
   * choose types 1, 2 and 3 for the three series.
   */
  @Test def weatherServiceStationsGetTheirRawAndClimatologicalSeries(): Unit = {
    pluviometer(9807, "31069001")
    // a rain validated yesterday: the raw rain is not asked again, the climatological series are
    sql("INSERT INTO chroniques_pluvio (codepluviometre, typeid, datemesure, valeurmesure, statutmesure) " +
      "VALUES (9807, 1, date_trunc('hour', now()) - interval '1 day', 3.0, 2)")
    val execution = newExecution()
    runJob(INTEGRATION_MF_OBS_JOB, execution, "user" -> "tester", "filters" -> Seq(json("codeMode" -> "stations",
      "stationCodes" -> Seq("31069001"), "rain" -> true, "rainDt" -> 1, "temperature" -> true, "temperatureDt" -> 2,
      "radiation" -> true, "radiationDt" -> 3, "startDate" -> 1709251200000L, "importMode" -> "DATA_ADD_NEW_DATA")))
    assertEquals(Seq(("TOULOUSE-BLAGNAC", "31069")), rows("SELECT nom, codecommune FROM pluviometres WHERE codepluviometre = 9807")(
      str(1) ~ str(2) map { case n ~ c => (n, c) }))
    // Only head is checked, because the validated rain inserted a day before now sorts after the
    // imported rain.
    assertEquals(("2024-03-03 00:00", 0.5), pluvio(9807, 1).head)
    // temperature and radiation keep their own values
    assertEquals(Seq(("2024-03-01 06:00", 8.5), ("2024-03-03 00:00", 11.2), ("2024-03-03 12:00", 14.0)), pluvio(9807, 2))
    assertEquals(Seq(("2024-03-03 00:00", 540.0)), pluvio(9807, 3))
    // station_ids names the pluviometer the job worked on.
    assertTrue(journal(execution).contains(("station_ids", "9807")), journal(execution).toString)
  }

  /**
   * The identifiant is the station code "1.4_43.6" with the MF_ prefix. Its forecasts, rain and
   * station rows are deleted in that order, so the job creates the station itself.
   */
  @Test def radarRainGoesToTheChronicleAndForecastsApart(): Unit = {
    val code = "MF_1.4_43.6"
    sql(s"DELETE FROM chroniques_pluvio WHERE codepluviometre IN (SELECT codepluviometre FROM pluviometres WHERE identifiant = '$code')")
    sql(s"DELETE FROM chroniques_pred_pluvio WHERE codestation IN (SELECT codepluviometre FROM pluviometres WHERE identifiant = '$code')")
    sql(s"DELETE FROM pluviometres WHERE identifiant = '$code'")
    val execution = newExecution()
    // Each station is given as a sequence of code, name and city. The two forecast flags each add
    // a source, stored in chroniques_pred_pluvio with its label in sourcemesure, apart from the
    // observed rain.
    runJob(INTEGRATION_MF_RADAR_JOB, execution, "user" -> "tester", "filters" -> Seq(json("importMode" -> "DATA_ADD_NEW_DATA",
      "stations" -> Seq(Seq("1.4_43.6", "Grille Toulouse", "31555")), "addAROMEdata" -> true, "addECMWFdata" -> true)))
    // x and y come back as the two numbers of the code, 1.4 and 43.6.
    val (id, x, y, city) = rows(s"SELECT codepluviometre, x, y, codecommune FROM pluviometres WHERE identifiant = '$code'")(
      int(1) ~ double(2) ~ double(3) ~ str(4) map { case i ~ x ~ y ~ c => (i, x, y, c) }).head
    assertEquals((1.4, 43.6, "31555"), (x, y, city))
    assertEquals(Seq(("2024-03-01 00:00", 4.2), ("2024-03-02 00:00", 0.0)), pluvio(id, 1))
    // the cumulated ECMWF values become the rain of each step
    assertEquals(Seq(("Données ECMWF", "2024-03-02 06:00", 2.0), ("Données ECMWF", "2024-03-02 12:00", 3.0),
      ("Données ECMWF", "2024-03-02 18:00", 4.0), ("Météo France Données AROME", "2024-03-02 12:00", 1.5),
      ("Météo France Données AROME", "2024-03-02 18:00", 0.5)), rows("SELECT sourcemesure, to_char(datemesure, " +
      s"'YYYY-MM-DD HH24:MI'), valeurmesure FROM chroniques_pred_pluvio WHERE codestation = $id ORDER BY 1, 2")(
      str(1) ~ str(2) ~ double(3) map { case s ~ d ~ v => (s, d, v) }))
  }

  /**
   * The station is passed as an object with its id, code, name and idWM. rain 1 and temperature 2
   * are the type ids. Observations go to chroniques_pluvio, and forecasts go to mesures_calculees
   * with idmodele -1.
   */
  @Test def weatherMeasuresAreObservationsAndTheirForecastsCalculatedMeasures(): Unit = {
    pluviometer(9810, "WM-TEST")
    sql("DELETE FROM mesures_calculees WHERE typestation = 'pluviometry' AND codestation = 9810")
    val execution = newExecution()
    runJob(INTEGRATION_WEATHER_MEASURES, execution, "user" -> "tester", "filters" -> Seq(json(
      "stations" -> Seq(Json.obj("id" -> 9810, "code" -> "WM-TEST", "name" -> "Castel", "idWM" -> 83451)),
      "importMode" -> 1, "obsDays" -> 1, "prevDays" -> 2, "rain" -> 1, "temperature" -> 2)))
    assertEquals(Seq(("2024-03-01 00:00", 3.2)), pluvio(9810, 1))
    assertEquals(Seq(("2024-03-01 00:00", 10.4)), pluvio(9810, 2))
    assertEquals(Seq(("2024-03-02", 1, 1.5), ("2024-03-02", 2, 9.5), ("2024-03-03", 1, 0.0), ("2024-03-03", 2, 12.0)),
      rows("SELECT to_char(datemesure, 'YYYY-MM-DD'), typeid, valeur FROM mesures_calculees WHERE typestation = 'pluviometry' " +
        "AND codestation = 9810 AND idmodele = -1 ORDER BY 1, 2")(str(1) ~ int(2) ~ double(3) map { case d ~ t ~ v => (d, t, v) }))
    // Four forecast measures: prevDays 2, times the two types rain and temperature, as the query
    // above lists.
    assertTrue(journal(execution).contains(("success", "4 prev measures saved.")), journal(execution).toString)
  }
}

/**
 * All SQL in these helpers is built by interpolating the given ids and codes into the text.
 */
object HydroWeatherTest {
  import engine.Engine._

  /**
   * Job filters and parameters travel as JSON text, so each object is serialized to a string.
   */
  def json(fields: (String, Json.JsValueWrapper)*): String = Json.obj(fields: _*).toString

  private def cleanPoints(stationType: String, id: Int): Unit =
    sql(s"DELETE FROM points_prelevement WHERE typestation = '$stationType' AND codestation = $id")

  /**
   * Deletes by id or by code, so a row left under either one by another test goes before the
   * insert.
   */
  def pluviometer(id: Int, code: String): Unit = {
    sql(s"DELETE FROM pluviometres WHERE codepluviometre = $id OR identifiant = '$code'")
    sql(s"DELETE FROM chroniques_pluvio WHERE codepluviometre = $id")
    cleanPoints("pluviometry", id)
    sql(s"INSERT INTO pluviometres (codepluviometre, identifiant, nom) VALUES ($id, '$code', '$code')")
  }

  /**
   * Removes the station, then the measures, logs, tide coefficients, events and forecasts keyed by
   * its id, then its sampling points. It finally inserts a row whose code and name are both the
   * code.
   */
  def hydroStation(id: Int, code: String): Unit = {
    sql(s"DELETE FROM stations_hydro WHERE codestation = $id OR codehydro = '$code'")
    Seq("chroniques_hydro", "hydroportail_journalisation", "stations_hydro_maree", "evenements_hydro", "chroniques_pred_hydro")
      .foreach(table => sql(s"DELETE FROM $table WHERE codestation = $id"))
    cleanPoints("ixtedor", id)
    sql(s"INSERT INTO stations_hydro (codestation, codehydro, nom) VALUES ($id, '$code', '$code')")
  }

  /**
   * Parses every row of the query. An empty result gives an empty sequence.
   */
  def rows[T](query: String)(parser: RowParser[T]): Seq[T] = db.withConnection(implicit c => SQL(query).as(parser.*))

  /**
   * scalar single fails unless the query returns exactly one row.
   */
  def count(query: String): Int = db.withConnection(implicit c => SQL(query).as(scalar[Int].single))

  /**
   * Column 1 is read as text and column 2 as a Double. A NULL value makes the parse fail.
   */
  private val timeValue = str(1) ~ get[Double](2) map { case d ~ v => (d, v) }

  /** (time, value) of a pluviometer's measures of that type, by date. */
  def pluvio(id: Int, typeId: Int): Seq[(String, Double)] = rows("SELECT to_char(datemesure, 'YYYY-MM-DD HH24:MI'), valeurmesure " +
    s"FROM chroniques_pluvio WHERE codepluviometre = $id AND typeid = $typeId ORDER BY datemesure")(timeValue)

  /**
   * Reads chroniques_hydro the way pluvio reads chroniques_pluvio. to_char cuts each time to the
   * minute.
   */
  def hydro(id: Int, typeId: Int): Seq[(String, Double)] = rows("SELECT to_char(datemesure, 'YYYY-MM-DD HH24:MI'), valeurmesure " +
    s"FROM chroniques_hydro WHERE codestation = $id AND typeid = $typeId ORDER BY datemesure")(timeValue)

  /** The stand-in answers this (a query computed from the clock's time zone) while the block runs. */
  def answer[T](file: String, content: String)(block: => T): T = {
    val path = Web.folder.resolve(file)
    Files.createDirectories(path.getParent)
    Files.writeString(path, content)
    // The file is deleted even when the block throws, so it never outlives the block.
    try block finally Files.delete(path)
  }
}
