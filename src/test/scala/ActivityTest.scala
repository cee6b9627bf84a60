import java.nio.file.Files

import anorm.SqlParser.{int, str}
import anorm._
import engine.{Engine, Web}
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting.INTEGRATION_ACTIVITY
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Job I6: the activities of the back office, read through the web stand-in (src/test/resources/web/). */
class ActivityTest {
  import engine.Engine._

  /**
   * Sorts the rows by code so that whole sequences can be compared, and makes category and label
   * optional to match NULLs.
   */
  private def activities = db.withConnection { implicit c =>
    SQL"SELECT codeactivite, categorieactivite, libelle FROM activites ORDER BY codeactivite"
      .as((str(1) ~ int(2).? ~ str(3).?).map { case code ~ category ~ label => (code, category, label) }.*)
  }

  @Test def activitiesAreSynchronizedKeepingTheStoredCategory(): Unit = {
    Web.start()
    sql("DELETE FROM activites")
    // Seeds one activity that the run will update (01.11Z) and one that the reply does not contain
    // (99.99Z).
    sql("INSERT INTO activites (codeactivite, categorieactivite, libelle) VALUES ('01.11Z', 7, 'old'), ('99.99Z', 2, 'gone')")
    val kept = newExecution()
    runJob(INTEGRATION_ACTIVITY, kept)
    // 01.11Z keeps category 7 and gets the new label, 10.51A arrives with no category, and 99.99Z
    // is left untouched.
    assertEquals(Seq(("01.11Z", Some(7), Some("Culture de céréales")),
      ("10.51A", None, Some("Fabrication de lait liquide et de produits frais")), ("99.99Z", Some(2), Some("gone"))), activities)
    assertEquals(("success", "1 inserted / 1 updated / 0 error(s)"), journal(kept).last)

    val purged = newExecution()
    runJob(INTEGRATION_ACTIVITY, purged, "filters" -> Seq("""{"purge": true}"""))
    // After the purge, all three stored rows are gone and the two reinserted activities remain,
    // with 01.11Z now in category 1.
    assertEquals(Seq("01.11Z" -> Some(1), "10.51A" -> None), activities.map(a => a._1 -> a._2))
    assertTrue(journal(purged).contains(("information", "3 activities purged")), journal(purged).toString)
    assertEquals(("success", "2 inserted / 0 updated / 0 error(s)"), journal(purged).last)
  }

  @Test def aRequestTheStandInDoesNotHoldIsAJobError(): Unit = {
    Web.start()
    val file = Web.folder.resolve("referential.example/GET/data/referential/activities")
    val aside = file.resolveSibling("activities.aside")
    Files.move(file, aside)
    try {
      val execution = newExecution()
      runJob(INTEGRATION_ACTIVITY, execution)
      assertEquals(("error", "Error getting activities : 404: Not Found"), journal(execution).last)
    } finally Files.move(aside, file)
  }
}
