/*
 * Runs the ZenbeRio selection job for a user and a selection, then checks the rows it writes.
 * These are installations with their cities, industrial sites, polluted soils, treatment plants,
 * an update of an existing installation, and the stations described by the ADES job. Before
 * running, tests delete rows by identifier so they can be repeated, and every test starts Web
 * first. select returns the execution so its journal can be read. The row, count, json and
 * piezometer helpers come from the other test objects.
 */
import GroundwaterTest.levels
import MeasureFilesTest.{count, json, piezometer, rows}
import anorm.SqlParser._
import anorm._
import engine.Web
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** A user's ZenbeRio selection, its sites and their referentials read from the back office (web stand-in,
 * src/test/resources/web/). */
class ZenbeRioTest {
  import engine.Engine._

  /**
   * The user is passed both as a job argument and inside the filters JSON. The returned execution
   * is what journal reads.
   */
  private def select(user: String, selection: String): Long = {
    val execution = newExecution()
    runJob(INTEGRATION_ZENBERIO_SELECTION, execution, "user" -> user, "filters" -> Seq(json("user" -> user, "selection" -> selection)))
    execution
  }

  /** Removes the installations of these codes, with their industrial site, polluted soil and treatment plant. */
  private def forget(codes: String*): Unit = codes.foreach { code =>
    // The dependent rows go first, and their subquery still needs the aep_installations row. That
    // is why the installation is deleted last. Codes are interpolated into the SQL, so only the
    // fixed test codes are passed.
    Seq("inst_sites_industriels", "inst_sols_pollues", "inst_step").foreach(table =>
      sql(s"DELETE FROM $table WHERE codeinstallation IN (SELECT codeinstallation FROM aep_installations WHERE identifiant = '$code')"))
    sql(s"DELETE FROM aep_installations WHERE identifiant = '$code'")
  }

  @Test def selectionSitesBecomeInstallationsWithTheirCities(): Unit = {
    Web.start()
    // Removing these installations and both cities forces the job to create them rather than find
    // them.
    forget("RHA6900001", "01.0042", "060901001001")
    sql("DELETE FROM communes WHERE codecommune IN ('01001', '01002')")
    val execution = select("zuser", "Valley")
    assertEquals(("success", "End ZenbeRio selection integration"), journal(execution).last)
    // A site type the job can't handle only adds a warning, and the run still ends with success.
    assertTrue(journal(execution).contains(("warning", "Cannot handle site type Mine(5)")), journal(execution).toString)
    val installations = rows("""SELECT identifiant, nom, typeinstallation, codecommune, adresse, loginmaj FROM aep_installations
      WHERE identifiant IN ('RHA6900001', '01.0042') ORDER BY identifiant""")(
      (str(1) ~ str(2) ~ int(3) ~ str(4) ~ str(5) ~ str(6)).map { case a ~ b ~ c ~ d ~ e ~ f => (a, b, c, d, e, f) })
    // Ordering by identifiant puts "01.0042" before "RHA6900001".
    assertEquals(Seq(("01.0042", "Ancienne usine à gaz", 4, "01002", "5 quai du Rhône", "zuser"),
      ("RHA6900001", "Tannerie Martin", 1, "01001", "2 rue du Moulin", "zuser")), installations)
    // the Basias site's activities and state, the polluted soil and the treatment plant's capacity of the others
    assertEquals(Seq(("C15.11Z", "E38.1", 2, false)), rows("""SELECT codeactivite, codeactivite2, statutactivite, s.icpe
      FROM inst_sites_industriels s JOIN aep_installations i USING (codeinstallation) WHERE identifiant = 'RHA6900001'""")(
      (str(1) ~ str(2) ~ int(3) ~ bool(4)).map { case a ~ b ~ c ~ d => (a, b, c, d) }))
    assertEquals(1, count("""SELECT count(*) FROM inst_sols_pollues JOIN aep_installations USING (codeinstallation)
      WHERE identifiant = '01.0042'"""))
    assertEquals(Seq(("STEP de Varey", 1200.0)), rows("""SELECT nom, capacitenominale FROM inst_step JOIN aep_installations
      USING (codeinstallation) WHERE identifiant LIKE '06090100%'""")((str(1) ~ double(2)).map { case a ~ b => (a, b) }))
    // the sites' cities and the selection's city filter
    assertEquals(Seq("L'Abergement-Clémenciat", "L'Abergement-de-Varey"),
      rows("SELECT nom FROM communes WHERE codecommune IN ('01001', '01002') ORDER BY codecommune")(str(1)))
  }

  @Test def anIcpeSiteUpdatesTheInstallationOfItsCodeAndKeepsItsOtherIndustrialData(): Unit = {
    Web.start()
    forget("0061.77777")
    // Installation 9401 is preset with comment 'kept' and family 4. This checks that the job
    // updates it in place instead of creating another installation.
    sql("DELETE FROM inst_sites_industriels WHERE codeinstallation = 9401")
    sql("DELETE FROM aep_installations WHERE codeinstallation = 9401")
    sql("INSERT INTO aep_installations (codeinstallation, identifiant, nom, commentaire) VALUES (9401, '0061.77777', 'old', 'kept')")
    sql("INSERT INTO inst_sites_industriels (codeinstallation, codefamille, categorieseveso) VALUES (9401, 4, 1)")
    val execution = select("zuser", "Plants")
    assertTrue(journal(execution).contains(("information", "Updated icpe industrial site : 0061.77777")), journal(execution).toString)
    // Name and projection come from the selection. The comment set beforehand survives.
    assertEquals(Seq((9401, "CHIMIE DU RHONE", "kept", 26.0)), rows("""SELECT codeinstallation, nom, commentaire, typeprojection
      FROM aep_installations WHERE identifiant = '0061.77777'""")((int(1) ~ str(2) ~ str(3) ~ double(4)).map {
      case a ~ b ~ c ~ d => (a, b, c, d) }))
    // SEVESO high is category 2; the family is kept, the site awaits certification again
    assertEquals(Seq((4, 2, "20.14Z", "77777777700017", true)), rows("""SELECT codefamille, categorieseveso, codeactivite, siret, icpe
      FROM inst_sites_industriels WHERE codeinstallation = 9401""")((int(1) ~ int(2) ~ str(3) ~ str(4) ~ bool(5)).map {
      case a ~ b ~ c ~ d ~ e => (a, b, c, d, e) }))
  }

  @Test def aMissingOrUnknownUserOrSelectionStopsTheJobWithItsReason(): Unit = {
    Web.start()
    // Each user and selection pair must stop the job with its reason as the last journal entry.
    Seq(("", "") -> "No user and no selection", ("zuser", "") -> "No selection",
      ("nobody", "Valley") -> "ZenbeRio User does not exist or has no selection",
      ("zuser", "Lakes") -> "Cannot find selection for user : zuser").foreach { case ((user, selection), reason) =>
      assertEquals(("error", reason), journal(select(user, selection)).last)
    }
  }

  @Test def aPiezometerOfTheSelectionIsDescribedByTheAdesJobWithItsLevels(): Unit = {
    Web.start()
    piezometer(9703, "07548X0031")
    // Clears the rows linked to station 9703 before the run.
    Seq("stations_intervenants", "reperes", "systemes_altimetriques").foreach(t => sql(s"DELETE FROM $t WHERE codestation = 9703"))
    sql("DELETE FROM lien_piezo_reseaux WHERE codepiezometre = 9703")
    val execution = select("zuser", "Wells")
    // the ADES job ran in this execution on the selection's code, describing the station and adding its levels
    assertTrue(journal(execution).contains(("station_ids", "9703")), journal(execution).toString)
    assertEquals(("success", "End ZenbeRio selection integration"), journal(execution).last)
    // The code differs from the one passed to piezometer, so the station was rewritten from the
    // selection.
    assertEquals(Seq("BSS002KQDE"), rows("SELECT codebss FROM piezometres WHERE codepiezometre = 9703")(str(1)))
    assertEquals(3, levels(9703).size)
  }
}
