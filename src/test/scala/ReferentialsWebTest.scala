import anorm.SqlParser.{double, int, scalar, str}
import anorm._
import engine.Web
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Jobs I1, I2, I3 and I5, whose data come from the web stand-in (src/test/resources/web/). */
class ReferentialsWebTest {
  import engine.Engine._

  /**
   * Running the same job twice on a cleared table covers both branches. The first run inserts the
   * department's city and logs "update 0 insert 1". The second run finds that city and updates it,
   * logging "update 1 insert 0".
   */
  @Test def citiesOfADepartmentAreCreatedThenUpdatedWithTheirMairieAndAgency(): Unit = {
    Web.start()
    // 02001 is cleared as well. The final select returns only 01001, so the department filter "1"
    // must keep the job from writing 02001.
    sql("DELETE FROM communes WHERE codecommune IN ('01001', '02001')")
    for (expected <- Seq("update 0 insert 1", "update 1 insert 0")) {
      val execution = newExecution(-3)
      runJob(INTEGRATION_CITY_ALL, execution, "filters" -> Seq("""{"department":"1"}"""))
      // The whole journal is the failure message, so a missing line shows what was logged instead.
      assertTrue(journal(execution).contains(("information", expected)), journal(execution).toString)
    }
    // Anorm's ~ chains the column parsers left to right, and the pattern unpacks them into a flat
    // tuple. .* keeps every matching row, so a stray 02001 row would break the equality below.
    val cities = db.withConnection(implicit c =>
      SQL"SELECT codecommune, nom, x, population, email, telephone, agencebassin FROM communes WHERE codecommune IN ('01001', '02001')"
        .as((str(1) ~ str(2) ~ double(3) ~ int(4) ~ str(5) ~ str(6) ~ int(7)).map {
          case code ~ name ~ x ~ population ~ email ~ phone ~ agency => (code, name, x, population, email, phone, agency)
        }.*))
    assertEquals(Seq(("01001", "L'Abergement-Clémenciat", 4.9306, 776, "mairie@abergement.example", "04 74 24 00 00", 6)), cities)
  }

  @Test def contributorsAreUpdatedFromTheSandreReferential(): Unit = {
    Web.start()
    // Any row that already holds the siret the referential returns is removed too. After the run,
    // 9201 is then the only row that can carry it.
    sql("DELETE FROM intervenants WHERE codeintervenant = 9201 OR siret = '12345678900011'")
    sql("INSERT INTO intervenants (codeintervenant, nom, codesandre, commentaire) VALUES (9201, 'old name', 'S9201', 'kept')")
    // The tracking row of the referential is reset, so the login and version read at the end can
    // only have been written by this run.
    sql("DELETE FROM referentiels_sandre WHERE champ = 'INTERVENANTS'")
    sql("INSERT INTO referentiels_sandre (champ) VALUES ('INTERVENANTS')")
    val execution = newExecution(-5)
    // create is true, yet 9201 already exists. The journal must therefore show one update and no
    // insert.
    runJob(INTEGRATION_CONTRIBUTOR_SYNCHRO, execution, "user" -> "tester",
      "parameters" -> Seq("""{"field":"INTERVENANTS","user":"tester","create":true}"""))
    val contributor = db.withConnection(implicit c =>
      SQL"SELECT nom, siret, sigle, codepostal, ville, commentaire FROM intervenants WHERE codeintervenant = 9201"
        .as((str(1) ~ str(2) ~ str(3) ~ str(4) ~ str(5) ~ str(6)).map {
          case name ~ siret ~ mnemonic ~ postalCode ~ city ~ comment => Seq(name, siret, mnemonic, postalCode, city, comment)
        }.single))
    // the fields the referential gives replace the stored ones, the others are kept
    assertEquals(Seq("Syndicat des eaux du Val", "12345678900011", "SEV", "01000", "BOURG", "kept"), contributor)
    assertTrue(journal(execution).contains(("end_data", "update 1 insert 0")), journal(execution).toString)
    // The row of field INTERVENANTS gets the user from the parameters and the referential's
    // version number.
    val referential = db.withConnection(implicit c =>
      SQL"SELECT loginmaj, numeroreferentiel FROM referentiels_sandre WHERE champ = 'INTERVENANTS'".as((str(1) ~ str(2)).single))
    assertEquals(("tester", "3.1"), (referential._1, referential._2))
  }

  @Test def establishmentBecomesAnInstallationWithItsIndustrialSiteAndCity(): Unit = {
    Web.start()
    val siret = "12345678900011"
    // the second one has no coordinates: they are those of its address
    val located = "12345678900029"
    sql(s"DELETE FROM inst_sites_industriels WHERE siret IN ('$siret', '$located')")
    sql(s"DELETE FROM aep_installations WHERE identifiant IN ('$siret', '$located')")
    // Commune 01001 is removed so that the job has to write it itself. Its population of 780 is
    // checked further down.
    sql("DELETE FROM communes WHERE codecommune = '01001'")
    sql("DELETE FROM activites WHERE codeactivite = '36.00Z'")
    // The doubled quote escapes the apostrophe inside the SQL string literal.
    sql("INSERT INTO activites (codeactivite, libelle) VALUES ('36.00Z', 'Captage, traitement et distribution d''eau')")
    val execution = newExecution()
    runJob(INTEGRATION_ESTABLISHMENT, execution, "user" -> "tester",
      "filters" -> Seq(s"""{"codesType":"siret","codes":["$siret", "$located"]}"""))
    assertTrue(journal(execution).contains(("success", s"End integration for siret : $siret")), journal(execution).toString)
    // The parser nests as ((code ~ name) ~ x) ~ type. So _1._1._2 is the name, _1._2 is x and _2
    // is the type. _1._1._1, the installation code, is used next to find the industrial site.
    val installation = db.withConnection(implicit c =>
      SQL"SELECT codeinstallation, nom, x, typeinstallation FROM aep_installations WHERE identifiant = $siret"
        .as((int(1) ~ str(2) ~ double(3) ~ int(4)).single))
    assertEquals(("STATION DU VAL", 4.93, 1), (installation._1._1._2, installation._1._2, installation._2))
    val site = db.withConnection(implicit c =>
      SQL"SELECT categorieseveso, codeactivite, trancheeffectif, statutactivite FROM inst_sites_industriels WHERE codeinstallation = ${installation._1._1._1}"
        .as((int(1) ~ str(2) ~ int(3) ~ int(4)).map { case seveso ~ naf ~ staff ~ state => (seveso, naf, staff, state) }.single))
    assertEquals((3, "36.00Z", 12, 2), site)
    assertEquals(780, db.withConnection(implicit c => SQL"SELECT population FROM communes WHERE codecommune = '01001'".as(scalar[Int].single)))
    // The located establishment has no coordinates of its own, so these values come from its
    // address.
    assertEquals((5.3712, 45.9128), db.withConnection(implicit c =>
      SQL"SELECT x, y FROM aep_installations WHERE identifiant = $located".as((double(1) ~ double(2)).map { case x ~ y => (x, y) }.single)))
  }

  /** Runs f with the environment variable set, as the program reads it through sys.env. */
  private def withEnv[T](name: String, value: String)(f: => T): T = {
    // System.getenv returns an unmodifiable wrapper. Its field m is the backing map, and putting
    // into it makes the variable visible to System.getenv and sys.env inside this JVM.
    val env = System.getenv()
    val field = env.getClass.getDeclaredField("m")
    field.setAccessible(true)
    val map = field.get(env).asInstanceOf[java.util.Map[String, String]]
    map.put(name, value)
    // The finally removes the variable even when f throws, so later tests run without it.
    try f finally map.remove(name)
  }

  @Test def parcelsOfTheInstallationsAreSetFromTheirCoordinates(): Unit = {
    Web.start()
    sql("DELETE FROM lien_installations_info_geo WHERE codeinstallation = 9301")
    sql("DELETE FROM aep_installations WHERE codeinstallation = 9301")
    // The installation has coordinates but no parcel link yet, so the job has to look up its
    // section and parcel.
    sql("INSERT INTO aep_installations (codeinstallation, identifiant, x, y, typeprojection) VALUES (9301, 'INST9301', 4.5, 46.5, 16)")
    // The job reads AQUA6BO_URL through sys.env, so both runs happen inside withEnv.
    withEnv("AQUA6BO_URL", "https://aqua6bo.example") {
      // the second run finds the same section and parcel and writes nothing
      for (expected <- Seq("1 lignes insérées ou mises à jour", "0 lignes insérées ou mises à jour")) {
        val execution = newExecution(-501)
        runJob(INTEGRATION_INSTALLATION_PARCELS_UPDATE, execution)
        assertEquals(("success", expected), journal(execution).last)
      }
    }
    val geo = db.withConnection(implicit c =>
      SQL"SELECT section, parcelle FROM lien_installations_info_geo WHERE codeinstallation = 9301".as((str(1) ~ str(2)).*))
    // After two runs there is one link row, so the second run neither duplicated nor changed it.
    assertEquals(Seq("AB" -> "012"), geo.map(g => g._1 -> g._2))
  }
}
