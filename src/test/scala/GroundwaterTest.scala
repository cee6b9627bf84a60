/*
 * Runs the web-based groundwater jobs and checks what they store: levels in the piezometer
 * chronicle, boreholes as installations with their borehole tables, and quality analyses with
 * their operations and samples. Each test calls Web.start(), seeds the station or rows that the
 * job must find by code, and runs the job by routing key. It then compares the stored rows and the
 * execution journal. levels, in the companion object, reads a piezometer's type -1 rows with every
 * optional column as an Option, so null columns compare as None.
 */
import GroundwaterTest.levels
import MeasureFilesTest.{count, json, piezometer, rows}
import anorm.SqlParser._
import anorm._
import engine.Web
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Groundwater levels and quality and boreholes from web services, answered by the web stand-in
 * (src/test/resources/web/). */
class GroundwaterTest {
  import engine.Engine._

  @Test def alvoriaLevelsAreImportedIntoThePiezometersChronicle(): Unit = {
    Web.start()
    piezometer(9701, "07548X0009")
    val execution = newExecution()
    // Two stations are asked for. The first exists as piezometer 9701; the second has none, and it
    // must only add an error to the journal without stopping the first.
    runJob(INTEGRATION_ALVORIA_PIEZOMETRY, execution, "user" -> "alvoria-test",
      "filters" -> Seq(json("integrationMode" -> "DATA_ADD_NEW_DATA")),
      "parameters" -> Seq(json("station" -> "07548X0009", "chronic" -> true, "chronic_tr" -> true),
        json("station" -> "99999X9999", "chronic" -> true)))
    // the chronicle's two pages, then the real-time chronicle; values in NGF
    assertEquals(Seq(
      (1609718400000L, Some(102.35), Some(102.35), Some(3), Some(1), Some(1), Some(2)),
      (1609804800000L, Some(102.31), Some(102.31), Some(1), Some(4), Some(1), Some(2)),
      (1609891200000L, Some(102.28), Some(102.28), Some(4), Some(3), Some(2), Some(1)),
      (1609934400000L, Some(102.27), Some(102.27), None, None, None, None)), levels(9701))
    // The real-time level has no status, qualification, mode or initial point, so those four
    // columns are None. Four rows match the four integrated measures counted here.
    assertTrue(journal(execution).contains(("success", "4 measures integrated.")), journal(execution).toString)
    assertTrue(journal(execution).contains(("error", "Station 99999X9999 not found on database")), journal(execution).toString)
    // The journal ends with the ids of the stations that received data, here only 9701.
    assertEquals(("station_ids", "9701"), journal(execution).last)
  }

  /**
   * Builds the shared instance filter: fixed connection settings and one station code, followed by
   * the given fields, so a field given again, such as password, comes after its default in the
   * list.
   */
  private def instanceFilter(fields: (String, play.api.libs.json.Json.JsValueWrapper)*) = Seq(json(Seq[(String, play.api.libs.json.Json.JsValueWrapper)](
    "instanceUrl" -> "https://instance.example", "user" -> "sync", "password" -> "s3cret", "codes" -> Seq("09936X0221"),
    "dataIntegrationMode" -> "DATA_ADD_NEW_DATA") ++ fields: _*))

  @Test def theOtherInstancesValidatedLevelsAreImported(): Unit = {
    Web.start()
    piezometer(9702, "09936X0221")
    val execution = newExecution()
    // validOnly keeps only validated levels, so two rows are expected here, against three in the
    // next test.
    runJob(INTEGRATION_RALBERIO_IMPORT, execution, "user" -> "ralberio-test", "filters" -> instanceFilter("validOnly" -> true))
    assertEquals(Seq((1672531200000L, Some(54.12), Some(54.12), Some(3), Some(1), None, Some(1)),
      (1672617600000L, Some(54.08), Some(54.08), Some(3), Some(1), None, Some(2))), levels(9702))
    assertTrue(journal(execution).contains(("success", "2 measures integrated.")), journal(execution).toString)
  }

  @Test def theOtherInstanceGivesRawLevelsTooAndRefusesAWrongPassword(): Unit = {
    Web.start()
    piezometer(9702, "09936X0221")
    val all = newExecution()
    // Without validOnly, the raw level is imported as well, so a third value follows the two
    // validated ones.
    runJob(INTEGRATION_RALBERIO_IMPORT, all, "filters" -> instanceFilter())
    // the raw level too; the one without a value is left out
    assertEquals(Seq(54.12, 54.08, 54.01), levels(9702).flatMap(_._2))

    val refused = newExecution()
    runJob(INTEGRATION_RALBERIO_IMPORT, refused, "filters" -> instanceFilter("password" -> "wrong"))
    // A refused login leaves only this one error line in the journal, carrying the HTTP status
    // that the instance answered.
    assertEquals(Seq(("error", "Login refused by https://instance.example : 404")), journal(refused))
  }

  @Test def brgmBoreholesBecomeInstallationsAndUpdateTheOlderOnes(): Unit = {
    Web.start()
    val codes = "'06045X0012', '06045X0020'"
    // Child rows are deleted before the installations they point to, found through identifiant, so
    // both codes start absent.
    Seq("inst_forages", "tubages_forages", "evenements_installations", "lien_installations_info_geo").foreach(table =>
      sql(s"DELETE FROM $table WHERE codeinstallation IN (SELECT codeinstallation FROM aep_installations WHERE identifiant IN ($codes))"))
    sql(s"DELETE FROM aep_installations WHERE identifiant IN ($codes)")
    // ON CONFLICT DO NOTHING keeps the insert from failing when the two nature codes already
    // exist.
    sql("""INSERT INTO codes_sandre (champ, code, libelle) VALUES ('PIEZOMETRES.CODENATURE', 8, 'Forage'),
           ('PIEZOMETRES.CODENATURE', 9, 'Puits') ON CONFLICT DO NOTHING""")
    // 06045X0020 already exists with an old name and, two lines below, nature 1, so updateStation
    // has to overwrite it; its id is one past the current maximum.
    sql("""INSERT INTO aep_installations (codeinstallation, identifiant, nom, typeinstallation, datemaj, jobexecutionid)
           VALUES ((SELECT coalesce(max(codeinstallation), 0) + 1 FROM aep_installations), '06045X0020', 'old name', 0, '2020-01-01', 1)""")
    sql("INSERT INTO inst_forages (codeinstallation, codenature) SELECT codeinstallation, 1 FROM aep_installations WHERE identifiant = '06045X0020'")

    val execution = newExecution()
    runJob(INTEGRATION_INFO_TERRE_BOREHOLE_DEPARTMENT, execution,
      "parameters" -> Seq(json("selectStationsMode" -> "DEPT", "departmentCodes" -> 23, "updateStation" -> true)))
    // The last journal line counts both boreholes, the new one and the updated one.
    assertEquals(("success", "2 SolviVia Boreholes processed"), journal(execution).last)
    // Both rows come back with the new names and commune; the old borehole's nature 1 becomes 9,
    // and its depth becomes 9.0.
    assertEquals(Seq(("06045X0012", "LES GRANDS CHAMPS", "23096", Some(8), Some(85.5)), ("06045X0020", "LE BOURG", "23096", Some(9), Some(9.0))),
      rows(s"""SELECT identifiant, nom, codecommune, codenature, profondeur FROM aep_installations i
               JOIN inst_forages f ON f.codeinstallation = i.codeinstallation WHERE identifiant IN ($codes) ORDER BY identifiant""")(
        (str(1) ~ str(2) ~ str(3) ~ get[Option[Int]](4) ~ get[Option[Double]](5)).map { case a ~ b ~ c ~ d ~ e => (a, b, c, d, e) }))
    // the casing, map and static level of the new borehole
    assertEquals(1, count(s"""SELECT count(*) FROM tubages_forages t JOIN aep_installations i ON i.codeinstallation = t.codeinstallation
                              WHERE identifiant = '06045X0012' AND diametretubageinterne = 160"""))
    assertEquals(1, count(s"""SELECT count(*) FROM lien_installations_info_geo g JOIN aep_installations i ON i.codeinstallation = g.codeinstallation
                              WHERE identifiant = '06045X0012' AND carteign = '0604'"""))
    // ns 12.4 with type P is the new borehole's static level, stored once.
    assertEquals(1, count(s"""SELECT count(*) FROM evenements_installations e JOIN aep_installations i ON i.codeinstallation = e.codeinstallation
                              WHERE identifiant = '06045X0012' AND ns = 12.4 AND type = 'P'"""))
  }

  @Test def alvoriaGroundwaterQualityAnalysesAreImported(): Unit = {
    Web.start()
    QualityFilesTest.qualitometer(9705, "06987X0151")
    QualityFilesTest.dropAnalyses("BSS003QUAL")
    // Producers are deleted both by id and by code, so no earlier row can match these codes. The
    // laboratory 9713 has no code and is named in the labo filter.
    sql("DELETE FROM intervenants WHERE codeintervenant IN (9711, 9712, 9713) OR codesandre IN ('18690000100019', '21690123400017')")
    sql("""INSERT INTO intervenants (codeintervenant, nom, codesandre) VALUES (9711, 'Agence', '18690000100019'),
           (9712, 'Commune', '21690123400017'), (9713, 'Laboratoire sans code', null)""")
    // Filters for the one station code; extra fields follow the defaults, as excludedProducers
    // does in the second run.
    def filters(fields: (String, play.api.libs.json.Json.JsValueWrapper)*) = Seq(json(Seq[(String, play.api.libs.json.Json.JsValueWrapper)](
      "stationCodes" -> Seq("BSS003QUAL"), "dataIntegration" -> "DATA_ADD_NEW_DATA", "labo" -> 9713) ++ fields: _*))
    val execution = newExecution()
    runJob(INTEGRATION_ALVORIA_QUALITY, execution, "user" -> "alvoria-test", "filters" -> filters())
    // one operation a producer and sampling day, the producer found by its code
    assertEquals(Seq(("2021-03-15 00:00", "1301", 13.1), ("2021-03-15 00:00", "1340", 12.5), ("2021-03-15 00:00", "1340", 14.2),
      ("2021-09-20 00:00", "1340", 0.5)), QualityFilesTest.analyses(9705, "BSS003QUAL"))
    // Reads a day and a producer id as a pair, used by both the operation and the sample checks.
    val dateAndProducer = str(1) ~ SqlParser.int(2) map { case d ~ p => (d, p) }
    // Two producers on the same day give two operations, and the later day gives a third.
    assertEquals(Seq(("2021-03-15", 9711), ("2021-03-15", 9712), ("2021-09-20", 9711)), rows("""SELECT to_char(datedebut, 'YYYY-MM-DD'),
      codeproducteur::int FROM qualitometres_points_operations WHERE codequalitometre = 9705 ORDER BY 1, 2""")(dateAndProducer))
    // the samples' producers, and the default laboratory known only by its name
    val samples = "SELECT to_char(datedebut, 'YYYY-MM-DD'), codeproducteurprincipal::int FROM prelevements WHERE codequalitometre = 9705 ORDER BY 1, 2"
    assertEquals(Seq(("2021-03-15", 9711), ("2021-03-15", 9712), ("2021-09-20", 9711)), rows(samples)(dateAndProducer))
    // All four analyses carry the laboratory from the labo filter.
    assertEquals(4, count("SELECT count(*) FROM analyses_bss003qual WHERE codelabo = 9713"))

    // an excluded producer given by code is left out
    QualityFilesTest.qualitometer(9705, "06987X0151")
    // The station and its analyses are reset, so the second run's rows alone are compared.
    QualityFilesTest.dropAnalyses("BSS003QUAL")
    runJob(INTEGRATION_ALVORIA_QUALITY, newExecution(), "user" -> "alvoria-test", "filters" -> filters("excludedProducers" -> Seq(9712)))
    // Leaving out producer 9712 removes one sample and the 14.2 result, while the 9711 rows
    // remain.
    assertEquals(Seq(("2021-03-15", 9711), ("2021-09-20", 9711)), rows(samples)(dateAndProducer))
    assertEquals(Seq(("2021-03-15 00:00", "1301", 13.1), ("2021-03-15 00:00", "1340", 12.5), ("2021-09-20 00:00", "1340", 0.5)),
      QualityFilesTest.analyses(9705, "BSS003QUAL"))
  }
}


/**
 * levels returns datemesure as epoch milliseconds, so tests compare plain Long values; the value
 * and code columns may be null and are read as Option.
 */
object GroundwaterTest {
  /** (date, value, NGF value, status, qualification, obtaining mode, initial point) of the station's levels. */
  def levels(id: Int) = rows(s"""SELECT datemesure, valeurmesure, valeurngf, statutmesure, qualificationmesure, modemesure,
      pointinitial FROM chroniques_brutes WHERE codepiezometre = $id AND typeid = -1 ORDER BY datemesure""")(
    (get[DateTime](1) ~ get[Option[Double]](2) ~ get[Option[Double]](3) ~ get[Option[Int]](4) ~ get[Option[Int]](5) ~
      get[Option[Int]](6) ~ get[Option[Int]](7)).map { case d ~ v ~ ngf ~ s ~ q ~ m ~ p => (d.getMillis, v, ngf, s, q, m, p) })
}
