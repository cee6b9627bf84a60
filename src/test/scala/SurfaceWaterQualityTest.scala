import java.io.File

import anorm.SqlParser.{double, str}
import anorm._
import engine.Web
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Surface water quality from web services, through the running program and the web stand-in. */
class SurfaceWaterQualityTest {
  import SurfaceWaterQualityTest.seeeStation
  import QualityFilesTest.{analyses, count, qualitometer, rows}
  import engine.Engine._

  @Test def surfaceQualitometerImportsTheOperationsAfterTheLastOne(): Unit = {
    Web.start()
    qualitometer(9601, "06000200")
    // The water body is made unknown, so the link checked below proves that the job created it.
    waterBodyUnknown("HFRDR9901")
    // An operation already dated 2026-01-10 sets the starting point for DATA_ADD_LAST_DATA. The
    // job adds only the later 2026-03-04 operation, which gives the count of 2.
    sql("""INSERT INTO qualitometres_points_operations (codequalitometre, codeoperation, datedebut)
           VALUES (9601, 1, '2026-01-10 11:00')""")
    val execution = newExecution()
    runJob(INTEGRATION_SURFACE_QUALITOMETER, execution, "user" -> "tester", "dataTypes" -> Seq("DATA_ADD_LAST_DATA", "stationIntegration"),
      "parameters" -> Seq("06000200"))
    // the station described with its water body, created
    assertEquals(Seq("9601 HFRDR9901 La Siagne aval"), waterBodyLinks("06000200"))
    assertEquals(Seq(("2026-03-04 11:00", "1301", 11.4), ("2026-03-04 11:00", "1340", 3.2)), analyses(9601, "06000200"))
    assertEquals(2, count("SELECT count(*) FROM qualitometres_points_operations WHERE codequalitometre = 9601"))
    assertTrue(journal(execution).contains(("station_ids", "9601")), journal(execution).toString)
  }

  @Test def bathingMeasuresCreateTheSiteAndItsAnalyses(): Unit = {
    Web.start()
    // Child rows are deleted before the stations they reference, found through their code by a
    // subquery.
    Seq("qualitometres_points_operations", "prelevements", "qualitometres").foreach(table =>
      sql(s"DELETE FROM $table WHERE codequalitometre IN (SELECT codequalitometre FROM qualitometres WHERE codebss = '006000777')"))
    sql("DROP TABLE IF EXISTS analyses_006000777")
    // The Sandre label is cleared, so the "Présence" row checked below must have been written by
    // the job.
    sql("DELETE FROM codes_sandre WHERE champ = 'PARAMETRE.5479'")
    runJob(INTEGRATION_BATHING_MEASURE, newExecution(), "user" -> "tester", "dataTypes" -> Seq("DATA_ADD_NEW_DATA"),
      "filters" -> Seq("""{"selectStationsMode": "stationsMode", "producer": 42}"""), "parameters" -> Seq("006000777"))
    // The id column is parsed as a double and converted, which accepts a numeric column of any
    // scale.
    val id = rows("SELECT codequalitometre, typestation FROM qualitometres WHERE codebss = '006000777'")(double(1) ~ str(2) map {
      case i ~ t => (i.toInt, t) })
    assertEquals(Seq("12"), id.map(_._2))
    // E. coli "<15" and ">1000", fecal streptococci 30, total coliforms 120, mineral oils absent (its new Sandre code 1)
    assertEquals(Seq(("2026-07-15 00:00", "1449", 15.0), ("2026-07-15 00:00", "5479", 1.0), ("2026-07-15 00:00", "5479", 30.0),
      ("2026-08-02 00:00", "1447", 120.0), ("2026-08-02 00:00", "1449", 1000.0)), analyses(id.head._1, "006000777").sorted)
    assertEquals(Seq("Présence"), rows("SELECT libelle FROM codes_sandre WHERE champ = 'PARAMETRE.5479'")(str(1)))
  }

  @Test def ecologicalStatesOfTheStationReplaceThoseOfTheSameYear(): Unit = {
    Web.start()
    qualitometer(9603, "06000300")
    sql("DELETE FROM qualitometres_etats WHERE codequalitometre = 9603")
    sql("DELETE FROM etats_qualite WHERE id IN (9701, 9702)")
    sql("INSERT INTO etats_qualite (id, codenational, libelle) VALUES (9701, 'ETAT_ECO', 'État écologique'), (9702, 'ETAT_CHIM', 'État chimique')")
    // The stored 2021 state of 4 must be replaced by the value from the service, 2. The 2019 state
    // is added alongside it.
    sql("INSERT INTO qualitometres_etats (codequalitometre, codeetat, dateetat, valeur) VALUES (9603, 9701, '2021-01-01', 4)")
    runJob(INTEGRATION_ETAT_ECO, newExecution(), "user" -> "tester", "dataTypes" -> Seq("DATA_REPLACE_DATA"),
      "parameters" -> Seq("06000300"))
    // The ecological and chemical states of 2021 carry an evaluation objective. The 2019 state
    // does not, which gives None.
    assertEquals(Seq(("2019-01-01", 9701.0, 3.0, None), ("2021-01-01", 9701.0, 2.0, Some("Bon état")), ("2021-01-01", 9702.0, 0.0, Some("Bon état"))),
      rows("""SELECT to_char(dateetat, 'YYYY-MM-DD'), codeetat, valeur, objeteval FROM qualitometres_etats WHERE codequalitometre = 9603
              ORDER BY 1, 2""")(str(1) ~ double(2) ~ double(3) ~ str(4).? map { case d ~ s ~ v ~ o => (d, s, v, o) }))
  }

  @Test def seeeCalculationStoresTheComputedIndex(): Unit = {
    Web.start()
    seeeStation()
    val execution = newExecution()
    // With the ibgdce filter, only the IBG-DCE index is computed from the operation that
    // seeeStation prepared.
    runJob(INTEGRATION_CALCUL_SEEE, execution, "user" -> "tester", "dataTypes" -> Seq("DATA_ADD_NEW_DATA"),
      "filters" -> Seq("""{"ibgdce": true}"""), "parameters" -> Seq("06000400"))
    assertEquals(Seq((1.0, 5910.0, 14.0, "robustesse 13")),
      rows("SELECT codeoperation, codeparametre, resultat, remarque FROM qualitometres_operations_resultats WHERE codequalitometre = 9604 AND calcule")(
        double(1) ~ double(2) ~ double(3) ~ str(4) map { case o ~ p ~ r ~ rem => (o, p, r, rem) }))
    // the I2M2 row, whose result is not a number, is an error and not an insert
    assertEquals(("success", "insert 1 index  for IBG-DCE"), journal(execution).filter(_._1 == "success").head)
    // Exactly one error is expected: the I2M2 row.
    assertEquals(1, journal(execution).count(_._1 == "error"))
    // The export file name holds the station code and the parameter 5910. The header is kept first
    // and the data lines are sorted, because their order is not fixed.
    val sent = scala.io.Source.fromFile(new File(sys.env("EXPORT_DIRECTORY"), "tmp/SEEE_13_06000400_5910.csv")).getLines().toList
    assertEquals(Seq("CODE_OPERATION\tCODE_STATION\tDATE\tCODE_PHASE\tCODE_TAXON\tRESULTAT\tCODE_REMARQUE",
      "1\t06000400\t2026-06-12\tA\t212\t3\t1", "1\t06000400\t2026-06-12\tA\t5108\t12\t1", "1\t06000400\t2026-06-12\tB\t5108\t4\t1"),
      sent.head +: sent.tail.sorted)
  }
  @Test def tapWaterCreatesTheInstallationsThePointAndItsAnalyses(): Unit = {
    Web.start()
    tapWaterCleared()
    // The sampler and the laboratory exist only by siret, so the job has to match its records to
    // them through the siret.
    sql("DELETE FROM intervenants WHERE codeintervenant IN (9713, 9714) OR siret IN ('13000765400017', '77568004500018')")
    sql("INSERT INTO intervenants (codeintervenant, nom, siret) VALUES (9713, 'Préleveur', '13000765400017'), (9714, 'Labo', '77568004500018')")
    val execution = tapWater("DATA_ADD_NEW_DATA")
    // The cast to int lets count return the station's id.
    val id = count("SELECT codequalitometre::int FROM qualitometres WHERE codebss = '035000123'")
    // the sampler and the laboratory given by siret
    assertEquals(9713, count(s"SELECT DISTINCT codepreleveur::int FROM qualitometres_points_operations WHERE codequalitometre = $id"))
    assertEquals(9714, count(s"SELECT DISTINCT codelabo::int FROM analyses_035000123 WHERE codequalitometre = $id"))
    // nitrates 32,4 and ammonium "<0,05" (its quantification limit) of the sampling of 10 February
    assertEquals(Seq(("2026-02-10 10:30", "1335", 0.05), ("2026-02-10 10:30", "1340", 32.4)), analyses(id, "035000123"))
    assertEquals(Seq(("CAPTAGE DE LA ROCHE", 0)), rows("SELECT nom, typeinstallation FROM aep_installations WHERE identifiant = '035000456'")(
      str(1) ~ SqlParser.int(2) map { case n ~ t => (n, t) }))
    // The point is linked to one installation and one distribution unit, each with its own station
    // type.
    assertEquals(Seq("035000456 7", "035000789 6"), rows(
      "SELECT codestation || ' ' || typestation FROM stations_liens WHERE codestationlie = '035000123' ORDER BY 1")(str(1)))
    assertEquals(Seq("35051"), rows("""SELECT codecommune FROM aep_unites_distribution_communes c JOIN aep_unites_distribution u
      ON u.id = c.idunite WHERE u.code = '035000789'""")(str(1)))
    // The journal reports the id of the created station.
    assertTrue(journal(execution).contains(("station_ids", id.toString)), journal(execution).toString)
  }
  @Test def quadrigeImportsTheContaminantsOfASampling(): Unit = {
    Web.start()
    qualitometer(9605, "60001234")
    val execution = newExecution()
    runJob(INTEGRATION_QUADRIGE_IMPORT, execution, "user" -> "tester", "dataTypes" -> Seq("DATA_ADD_NEW_DATA"),
      "filters" -> Seq("""{"selectStationsMode": "codesMode", "stationCodes": ["60001234"]}"""))
    // zinc and copper in the mussels sampled on 14 May 2024; their producer found by its Sandre code, or created
    assertEquals(Seq(("2024-05-14 10:30", "1383", 125.0), ("2024-05-14 10:30", "1392", 6.4)), analyses(9605, "60001234"))
    // The producer is looked up by its Sandre code. The count of 1 shows that it is not
    // duplicated.
    assertEquals(1, count("SELECT count(*) FROM intervenants WHERE codesandre = '18004108200036'"))
    assertEquals(("success", "Success"), journal(execution).last)
  }

  @Test def quadrigeCreatesTheUnknownStationWithItsWaterBodyAndKeepsEachSamplingApart(): Unit = {
    Web.start()
    // The ids are kept as a subquery, so child rows can be deleted before the station itself.
    val old = "SELECT codequalitometre FROM qualitometres WHERE codebss = '60005678'"
    Seq("qualitometres_points_operations", "prelevements", "qualitometres_points", "qualitometres")
      .foreach(table => sql(s"DELETE FROM $table WHERE codequalitometre IN ($old)"))
    sql("DROP TABLE IF EXISTS analyses_60005678")
    // An unknown water body has to be created from the station's description, with the name
    // checked below.
    waterBodyUnknown("HFRGC99")
    runJob(INTEGRATION_QUADRIGE_IMPORT, newExecution(), "user" -> "tester", "dataTypes" -> Seq("DATA_ADD_NEW_DATA"),
      "filters" -> Seq("""{"selectStationsMode": "codesMode", "stationCodes": ["60005678"]}"""))
    val id = count(s"SELECT codequalitometre::int FROM qualitometres WHERE codebss = '60005678'")
    assertEquals(Seq(s"$id HFRGC99 Pertuis du Fort (HFRGC99)"), waterBodyLinks("60005678"))
    // lead and cadmium of 11 March, lead of 23 September: each sampling its own operation
    assertEquals(Seq(("2025-03-11 09:00", "1382", 0.83), ("2025-03-11 09:00", "1388", 0.21), ("2025-09-23 09:00", "1382", 1.07)),
      analyses(id, "60005678"))
    // Two sampling dates give two operations, instead of every analysis being grouped under one.
    assertEquals(Seq("2025-03-11", "2025-09-23"), rows(s"""SELECT to_char(datedebut, 'YYYY-MM-DD') FROM qualitometres_points_operations
      WHERE codequalitometre = $id ORDER BY 1""")(str(1)))
  }

  @Test def hydrobioCreatesTheUnknownStationAndStoresItsIndices(): Unit = {
    Web.start()
    val old = "SELECT codequalitometre FROM qualitometres WHERE codebss = '06000500'"
    Seq("qualitometres_operations_resultats", "qualitometres_listes", "qualitometres_points_operations", "qualitometres_points", "qualitometres")
      .foreach(table => sql(s"DELETE FROM $table WHERE codequalitometre IN ($old)"))
    waterBodyUnknown("FRHR9999")
    // Parameter 7613 is removed so that the job must create it under the name it receives.
    sql("DELETE FROM analyses_parametres WHERE code = '7613'")
    runJob(INTEGRATION_HYDROBIO_IMPORT, newExecution(), "user" -> "tester", "dataTypes" -> Seq("DATA_ADD_NEW_DATA"), "filters" -> Seq(
      """{"stationCodes": ["06000500"], "addIndice": true, "addTaxon": true, "date_first": "2025-01-01", "date_end": "2025-12-31"}"""))
    val id = count("SELECT codequalitometre::int FROM qualitometres WHERE codebss = '06000500'")
    assertEquals(Seq(s"$id FRHR9999 Le Serein de test"), waterBodyLinks("06000500"))
    // the indices and the taxon of the sampling in one operation
    assertEquals(1, count(s"SELECT count(*) FROM qualitometres_points_operations WHERE codequalitometre = $id"))
    assertEquals(Seq("2025-07-02 10:00 364"), rows(s"""SELECT to_char(o.datedebut, 'YYYY-MM-DD HH24:MI') || ' ' || l.codetaxon
      FROM qualitometres_points_operations o JOIN qualitometres_listes l ON l.codequalitometre = o.codequalitometre
      AND l.codeoperation = o.codeoperation WHERE o.codequalitometre = $id""")(str(1)))
    assertEquals(Seq(("LE SEREIN A CHABLIS", "89068")), rows("SELECT nom, codecommune FROM qualitometres WHERE codebss = '06000500'")(
      str(1) ~ str(2) map { case n ~ c => (n, c) }))
    // IBGN 14 and I2M2 0.5621 of the macroinvertebrates sampled on 2 July 2025
    assertEquals(Seq((5910.0, 14.0), (7613.0, 0.5621)), rows(s"""SELECT r.codeparametre, r.resultat FROM qualitometres_operations_resultats r
      JOIN qualitometres_points_operations o ON o.codequalitometre = r.codequalitometre AND o.codeoperation = r.codeoperation
      WHERE r.codequalitometre IN ($old) AND o.supportbiologique = 13 AND o.datedebut::date = '2025-07-02' ORDER BY 1""")(
      double(1) ~ double(2) map { case p ~ v => (p, v) }))
    // the new index parameter under the name given with it
    assertEquals(Seq("I2M2"), rows("SELECT nom FROM analyses_parametres WHERE code = '7613'")(str(1)))
  }
  /** No water body of that code, nor any station linked to it. */
  private def waterBodyUnknown(code: String): Unit = {
    // Station links are removed before the water body they reference.
    sql(s"DELETE FROM stations_masses_eau WHERE codemasseeau = '$code'")
    sql(s"DELETE FROM masses_eau WHERE code = '$code'")
  }

  /** "station id, water body code and name" of the water bodies linked to the station of that code. */
  private def waterBodyLinks(code: String): Seq[String] = rows(s"""SELECT l.codestation || ' ' || m.code || ' ' || m.nom
    FROM stations_masses_eau l JOIN masses_eau m ON m.code = l.codemasseeau JOIN qualitometres q ON q.codequalitometre = l.codestation
    WHERE q.codebss = '$code'""")(str(1))

  /** The tap water point 035000123 (tapwater-api.example), its installations and its distribution unit removed. */
  private def tapWaterCleared(): Unit = {
    // Children come before the stations, and commune links come before their distribution unit, so
    // no deleted row is still referenced.
    Seq("qualitometres_points_operations", "prelevements", "qualitometres_points", "qualitometres").foreach(table =>
      sql(s"DELETE FROM $table WHERE codequalitometre IN (SELECT codequalitometre FROM qualitometres WHERE codebss = '035000123')"))
    sql("DROP TABLE IF EXISTS analyses_035000123")
    sql("DELETE FROM aep_installations WHERE identifiant = '035000456'")
    sql("DELETE FROM stations_liens WHERE codestationlie = '035000123'")
    sql("DELETE FROM aep_unites_distribution_communes WHERE idunite IN (SELECT id FROM aep_unites_distribution WHERE code = '035000789')")
    sql("DELETE FROM aep_unites_distribution WHERE code = '035000789'")
  }

  /**
   * excluded is pasted into the filters as a JSON array of producers, "[]" by default. The
   * execution is returned so that the caller can read its journal.
   */
  private def tapWater(mode: String, excluded: String = "[]"): Long = {
    val execution = newExecution(-1007)
    runJob(INTEGRATION_TAP_WATER, execution, "user" -> "tester", "dataTypes" -> Seq(mode), "filters" -> Seq(
      s"""{"codes": ["035000123"], "codesType": "stationCodes", "producer": 42, "beginDate": "2026-01-01", "endDate": "2026-06-01",
          "excludedProducers": $excluded}"""))
    execution
  }

  @Test def tapWaterSkipsAnExcludedProducerReplacesTheHistoryThenAddsOnlyLaterSamplings(): Unit = {
    Web.start()
    tapWaterCleared()
    // the operations of the default producer 42 are left out
    tapWater("DATA_ADD_NEW_DATA", "[42]")
    // Leaving out producer 42 still creates the station, but it has no analyses.
    val id = count("SELECT codequalitometre::int FROM qualitometres WHERE codebss = '035000123'")
    assertEquals(Nil, analyses(id, "035000123"))
    // the whole history replaced: an older operation goes, the sampling comes
    sql(s"INSERT INTO qualitometres_points_operations (codequalitometre, codeoperation, datedebut) VALUES ($id, 1, '2020-03-02 10:00')")
    // DATA_REPLACE_HISTO removes the 2020 operation inserted just before and writes the service's
    // 2026-02-10 sampling.
    tapWater("DATA_REPLACE_HISTO")
    assertEquals(Seq("2026-02-10 10:30"), rows(s"""SELECT to_char(datedebut, 'YYYY-MM-DD HH24:MI') FROM qualitometres_points_operations
      WHERE codequalitometre = $id""")(str(1)))
    // from the last operation on, nothing newer
    val last = tapWater("DATA_ADD_LAST_DATA")
    // The two analyses of the replaced history remain, because the last mode found nothing later.
    assertEquals(2, analyses(id, "035000123").size)
    assertTrue(journal(last).contains(("nothing_to_do", "No data found for surface qualitometer for code : 035000123")), journal(last).toString)
  }
}


/**
 * Fixtures shared with other quality tests.
 */
object SurfaceWaterQualityTest {
  import QualityFilesTest.qualitometer
  import engine.Engine.sql

  /** Station 9604 (06000400) with one invertebrate operation of two taxa, and no computed index, for the SEEE jobs. */
  def seeeStation(): Unit = {
    // The SEEE export is written under tmp of the export directory, so that folder must exist
    // beforehand.
    new File(sys.env("EXPORT_DIRECTORY"), "tmp").mkdirs()
    qualitometer(9604, "06000400")
    sql("DELETE FROM qualitometres_listes WHERE codequalitometre = 9604")
    sql("DELETE FROM qualitometres_operations_resultats WHERE codequalitometre = 9604")
    // Biological support 13 is the same value the hydrobio test filters its macroinvertebrate
    // operation on.
    sql("""INSERT INTO qualitometres_points_operations (codequalitometre, codeoperation, datedebut, supportbiologique)
           VALUES (9604, 1, '2026-06-12', 13)""")
    // Taxon 5108 has counts of 12 in phase A and 4 in phase B. Taxon 212 has 3 in A and NULL in B,
    // which gives the three data lines of the export checked by the SEEE test.
    sql("""INSERT INTO qualitometres_listes (codequalitometre, codeoperation, codeliste, codetaxon, denombrementa, denombrementb)
           VALUES (9604, 1, 96041, '5108', 12, 4), (9604, 1, 96042, '212', 3, NULL)""")
  }
}
