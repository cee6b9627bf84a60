/*
 * Calls QuavoTroDao directly to see how each import mode treats stored measures and quality
 * operations. importPluviometry and importQuality return the number of items imported, which each
 * step asserts before reading the table back. It also runs the INTEGRATION_SEBA job twice to check
 * that the processed-file log skips a known file. Two jobs are given a directory outside the
 * upload directory to check that they refuse it.
 */
import anorm.SqlParser.{double, str}
import anorm._
import constant.ImportMode
import fr.aquasys.daeau.job.model.GenericData
import fr.aquasys.daeau.quality.chronicAnalysis.AnalysisImport
import fr.aquasys.daeau.quality.operation.{CompleteOperationImport, OperationImport}
import fr.aquasys.daeau.quality.sample.SampleImport
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.Json
import quavoTro.itf.QuavoTroDao
import quavoTro.model.ImportOptions

/** The rules the measure imports rest on: import modes, files already processed, the upload directory. */
class ImportRulesTest {
  import MeasureFilesTest._
  import engine.Engine._

  /**
   * lazy, so the dao is taken from the running program only when a test first uses it.
   */
  private lazy val dao = instance[QuavoTroDao]

  @Test def importModesChooseWhatIsKeptAndReplaced(): Unit = {
    pluviometer(9391, "PLUVIO-MODES")
    // Each measure starts and ends at midnight of its day, with type 1.
    def day(d: Int, value: Double) = GenericData(new DateTime(2024, 3, d, 0, 0), new DateTime(2024, 3, d, 0, 0), Some(value), 1)
    def run(mode: String, measures: GenericData*) =
      // The station id and code are passed as text, and the execution id is 0.
      dao.importPluviometry("9391", "PLUVIO-MODES", "tester", 0L, measures, Some(ImportOptions(importMode = Some(mode))))

    assertEquals(3, run(ImportMode.ADD_NEW_DATA, day(1, 1), day(2, 2), day(3, 3)))
    assertEquals(0, run(ImportMode.NOTHING, day(4, 4)))
    // only the measures after the last stored one
    assertEquals(1, run(ImportMode.ADD_LAST_DATA, day(2, 20), day(4, 4)))
    // stored dates are kept as they are
    assertEquals(1, run(ImportMode.ADD_NEW_DATA, day(1, 10), day(5, 5)))
    // Day 1 keeps its 1.0 from the first run and day 4 came through ADD_LAST_DATA, so the values
    // read 1 to 5.
    assertEquals(Seq(1.0, 2.0, 3.0, 4.0, 5.0), pluvio(9391, 1).map(_._2))
    // the stored measures of the imported period are replaced, day 3 included
    assertEquals(2, run(ImportMode.REPLACE_DATA, day(2, 22), day(4, 44)))
    // Days 2 and 4 span stored days 2 to 4, so day 3 is removed, 22 and 44 come in, and days 1 and
    // 5 outside the period stay.
    assertEquals(Seq(("2024-03-01", 1.0), ("2024-03-02", 22.0), ("2024-03-04", 44.0), ("2024-03-05", 5.0)), pluvio(9391, 1))
    assertEquals(1, run(ImportMode.REPLACE_HISTO, day(6, 6)))
    // REPLACE_HISTO drops every stored measure of the station, leaving day 6 alone.
    assertEquals(Seq(("2024-03-06", 6.0)), pluvio(9391, 1))
  }

  @Test def qualityOperationsAreWrittenWithTheirSampleAndAnalyses(): Unit = {
    // The analyses table is per station, named with its id. It is dropped first, and the join
    // below reads the one the import creates.
    sql("DROP TABLE IF EXISTS analyses_q_9392")
    sql("DELETE FROM prelevements WHERE codequalitometre = 9392")
    sql("DELETE FROM qualitometres_points_operations WHERE codequalitometre = 9392")
    def operation(d: Int, nitrates: Double, producer: Int) = {
      val date = new DateTime(2024, 3, d, 10, 0)
      CompleteOperationImport(OperationImport(9392, 0, date, producer = Some(producer)), SampleImport(0, 9392, date),
        Seq(AnalysisImport(9392, 0, 0, 0, Some(date), parameter = Some("1340"), unit = Some("162"), result = Some(nitrates))))
    }
    def run(mode: String, operations: CompleteOperationImport*) = dao.importQuality("9392", "Q-9392", 0L, operations, "tester",
      Some(ImportOptions(importMode = Some(mode), excludeProducers = Some(Seq(666)))))
    def nitrates = rows("SELECT to_char(o.datedebut, 'YYYY-MM-DD'), a.resultat FROM qualitometres_points_operations o " +
      "JOIN prelevements p ON p.codequalitometre = o.codequalitometre AND p.codeoperation = o.codeoperation " +
      "JOIN analyses_q_9392 a ON a.numprelevement = p.numprelevement WHERE o.codequalitometre = 9392 ORDER BY 1")(
      str(1) ~ double(2) map { case d ~ v => (d, v) })

    // the excluded producer's operation is left out, a stored operation is not imported twice
    assertEquals(2, run(ImportMode.ADD_NEW_DATA, operation(1, 12.5, 1), operation(2, 14, 1), operation(3, 99, 666)))
    assertEquals(0, run(ImportMode.ADD_NEW_DATA, operation(1, 13, 1)))
    // REPLACE_DATA counts one operation and turns day 2's 14 into 15.
    assertEquals(1, run(ImportMode.REPLACE_DATA, operation(2, 15, 1)))
    assertEquals(Seq(("2024-03-01", 12.5), ("2024-03-02", 15.0)), nitrates)
  }

  @Test def aFileAlreadyProcessedByTheJobIsSkipped(): Unit = {
    pluviometer(9393, "PLUVIO-ONCE")
    // Clears the processed-file log of job -393, so the first run sees the file as new.
    sql("DELETE FROM jobs_files WHERE jobexecutionid IN (SELECT id FROM jobs_execution WHERE job_id = -393)")
    file("seba-once", "P.txt", "T001:LOGGER,SEBA,PLUVIO-ONCE\n01.03.2024,10:00,X,1=2.5;\n")
    def run() = {
      // Job id -393 ties both runs to the one job whose file log dontProcessFilesInLogs reads.
      val execution = newExecution(-393)
      runJob(INTEGRATION_SEBA, execution, "user" -> "tester",
        "filters" -> Seq(json("stationType" -> "pluviometry", "dontProcessFilesInLogs" -> true)),
        "parameters" -> Seq(json("directory" -> "seba-once/", "filter" -> "*.txt", "data" -> Seq(Json.obj("id" -> 1, "channels" -> "1")))))
      journal(execution)
    }
    assertTrue(run().contains(("success", "1 records imported with file : P.txt")))
    // The second run finds only the logged file. Its message joins "filter" and the pattern with
    // no space.
    assertTrue(run().contains(("nothing_to_do", "No files to process with filter*.txt")))
    // The value is stored once, though the file was offered twice.
    assertEquals(Seq(("2024-03-01", 2.5)), pluvio(9393, 1))
  }

  @Test def aDirectoryOutsideTheUploadDirectoryIsRefused(): Unit = {
    val seba = newExecution()
    // ../../src/ climbs out of the upload directory, and the job writes an error to its journal
    // instead of reading it.
    runJob(INTEGRATION_SEBA, seba, "user" -> "tester", "filters" -> Seq(json("stationType" -> "pluviometry")),
      "parameters" -> Seq(json("directory" -> "../../src/", "data" -> Seq(Json.obj("id" -> 1, "channels" -> "1")))))
    assertTrue(journal(seba).exists(e => e._1 == "error" && e._2.startsWith("Directory outside of upload directory")), journal(seba).toString)
    val calypso = newExecution()
    // This job takes its path at the top level, not inside the parameters.
    runJob(INTEGRATION_CALYPSO, calypso, "path" -> "../", "parameters" -> Seq(json("codes" -> Seq("MAT"))))
    assertTrue(journal(calypso).exists(e => e._1 == "error" && e._2.startsWith("Invalid directory")), journal(calypso).toString)
  }
}
