/*
 * Runs referential imports end to end: installation basins, RPG lines, the reference matrix and
 * perimeters. Each test writes input files or a payload, calls runJob, and checks the tables and
 * the journal. write puts text files under the upload directory. perimetersFile builds an xlsx
 * from a fixed header plus rows made by row, and cleanPerimeters clears the data of folder 9101
 * and makes sure perimeter P1 exists.
 */
import java.io.{File, FileOutputStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.Base64

import anorm.SqlParser.{double, int, scalar, str}
import anorm._
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.Json

/** Referentials, installations and perimeters through the running program. */
class ReferentialsTest {
  import engine.Engine._

  /**
   * Paths are appended to this string without a separator, so the variable's value must end with
   * one.
   */
  private val upload = sys.env("UPLOAD_DIRECTORY")

  /**
   * Creates the parent directories and joins the lines with newlines, with no trailing newline. An
   * existing file is overwritten.
   */
  private def write(path: String, lines: String*): File = {
    val file = new File(upload + path)
    file.getParentFile.mkdirs()
    Files.write(file.toPath, lines.mkString("\n").getBytes(UTF_8))
    file
  }

  @Test def basinsImportReplacesTheInstallationsBasins(): Unit = {
    // Longueur uses a decimal comma in B1 (3,5), which must read as 3.5; B2's 2 reads as 2.0.
    val csv = "code;nom;commune;reseau;population;longueur;x;y\nB1;Bassin nord;01001;unitaire;1200;3,5;4.9;46.1\nB2;Bassin sud;01002;separatif;800;2;4.8;46.0\n"
    sql("DELETE FROM inst_step_bassins WHERE codeinstallation = 7001")
    // The OLD basin must be gone afterwards, which shows the import replaces the installation's
    // basins rather than adding to them.
    sql("INSERT INTO inst_step_bassins (codeinstallation, code) VALUES (7001, 'OLD')")
    val execution = newExecution(-500)
    // The CSV is sent base64-encoded in the data field, together with the installation id and a
    // file name.
    val data = Json.obj("data" -> Base64.getEncoder.encodeToString(csv.getBytes(UTF_8)), "idInstallation" -> 7001, "fileName" -> "basins.csv")
    runJob(INTEGRATION_INSTALLATION_BASINS_IMPORT, execution, "parameters" -> Seq(data.toString))
    val basins = db.withConnection(implicit c =>
      SQL"SELECT code, population, longueur FROM inst_step_bassins WHERE codeinstallation = 7001 ORDER BY code"
        .as((str("code") ~ int("population") ~ double("longueur")).map { case c ~ p ~ l => (c, p, l) }.*))
    assertEquals(Seq(("B1", 1200, 3.5), ("B2", 800, 2.0)), basins)
    assertTrue(journal(execution).contains(("success", "2 collection basins imported")), journal(execution).toString)
  }

  @Test def rpgImportKeepsLinesOfAKnownSuccessionTypeAndRemovesTheFile(): Unit = {
    sql("DELETE FROM agri_rpg WHERE idparcelle IN (1001, 1002)")
    sql("DELETE FROM codes_sandre WHERE champ = 'AGRI_RPG.TYPE_SUCCESSION'")
    sql("INSERT INTO codes_sandre (champ, code, libelle) VALUES ('AGRI_RPG.TYPE_SUCCESSION', 2, 'Monoculture')")
    // Monoculture is the only succession type seeded. Parcel 1002's Inconnue is unknown, so only
    // 1001 is stored, and the journal warns about one line.
    val file = write("DATA/importDataRPG.csv", "parcelle;ilot;annee;code;culture;succession;surface",
      "1001;5001;2023;BTH;Blé tendre d'hiver;Monoculture;12,5", "1002;5002;2023;MIS;Maïs;Inconnue;3,0")
    val execution = newExecution(-15)
    runJob(INTEGRATION_MANUALLY_RPG_IMPORT_CSV, execution, "user" -> "tester")
    val rows = db.withConnection(implicit c =>
      SQL"SELECT idparcelle, typesuccession, surface, idilot FROM agri_rpg WHERE idparcelle IN (1001, 1002)"
        .as((int("idparcelle") ~ int("typesuccession") ~ double("surface") ~ int("idilot")).map { case a ~ b ~ s ~ i => (a, b, s, i) }.*))
    assertEquals(Seq((1001, 2, 12.5, 5001)), rows)
    assertEquals(Seq(("warning", "Error while reading line : 1 lines with error"), ("success", "1 lines inserted or updated")),
      journal(execution).filter(_._1 != "start_call_ws"))
    assertFalse(file.exists())
  }

  @Test def matrixImportCreatesThenUpdatesTheValueOfALine(): Unit = {
    sql("DELETE FROM agri_matrice_ref WHERE idculture = 9001")
    // Culture, mode and indicator are seeded under id 9001. The matrix line refers to them by name
    // in the CSV.
    sql("DELETE FROM agri_cultures WHERE id = 9001"); sql("INSERT INTO agri_cultures VALUES (9001, 'Blé')")
    sql("DELETE FROM agri_modes_conduites WHERE id = 9001"); sql("INSERT INTO agri_modes_conduites VALUES (9001, 'Bio')")
    sql("DELETE FROM agri_indicateurs WHERE id = 9001"); sql("INSERT INTO agri_indicateurs VALUES (9001, 'IFT')")
    // ON CONFLICT DO NOTHING allows the Rotation code to already exist.
    sql("INSERT INTO codes_sandre (champ, code, libelle) VALUES ('AGRI_RPG.TYPE_SUCCESSION', 3, 'Rotation') ON CONFLICT DO NOTHING")
    // A def, so each call queries again after the latest run.
    def values = db.withConnection(implicit c => SQL"SELECT valeur FROM agri_matrice_ref WHERE idculture = 9001".as(scalar[Double].*))
    // The first run creates the line with 1.5. The second run, on the same key, must leave one row
    // with 2.5, not two rows.
    for ((value, expected) <- Seq(("1,5", 1.5), ("2,5", 2.5))) {
      write("DATA/importDataMatriceRef.csv", "culture;zone;succession;mode;indicateur;valeur", s"Blé;Z1;Rotation;Bio;IFT;$value")
      val execution = newExecution(-16)
      runJob(INTEGRATION_MANUALLY_MATRICE_REF_IMPORT_CSV, execution)
      assertEquals(Seq(expected), values)
      assertEquals(("success", "1 lines inserted or updated"), journal(execution).last)
    }
  }

  /**
   * Twenty columns whose positions the import reads. The empty strings are unlabeled columns.
   */
  private val header = Seq("perimetre", "", "commune", "adresse", "lieu-dit", "localisation", "section", "parcelle", "surface",
    "proprietaire", "adresse proprietaire", "code postal", "naissance", "", "", "", "", "", "", "compte")

  private def perimetersFile(dir: String, rows: Seq[String]*): Unit = {
    val folder = new File(upload + dir)
    folder.mkdirs()
    // Removes earlier workbooks so that the folder holds only the file written below.
    folder.listFiles().foreach(_.delete())
    val workbook = new XSSFWorkbook()
    val sheet = workbook.createSheet()
    (header +: rows).zipWithIndex.foreach { case (row, i) =>
      val line = sheet.createRow(i)
      // Empty strings get no cell at all, so those cells are blank in the sheet.
      row.zipWithIndex.filter(_._1.nonEmpty).foreach { case (v, j) => line.createCell(j).setCellValue(v) }
    }
    val out = new FileOutputStream(new File(folder, "ImportPerimetresTemp.xlsx"))
    try workbook.write(out) finally out.close()
  }

  /**
   * Only the perimeter, parcel, owner, address and birth vary. Town, section, surface, postal code
   * and communal account C9101 are fixed.
   */
  private def row(perimeter: String, parcel: String, owner: String, address: String, birth: String) =
    Seq(perimeter, "", "VILLE", "1 chemin des prés", "Les Prés", "01001 VILLE", "AB", parcel, "1500", owner, address, "01000",
      birth, "", "", "", "", "", "", "C9101")

  private def cleanPerimeters(): Unit = {
    sql("DELETE FROM aep_captages_dossiers_parcelles WHERE iddossier = 9101")
    sql("DELETE FROM aep_captages_dossiers_proprio_group WHERE comptecommunal = 'C9101'")
    sql("DELETE FROM aep_captages_dossiers_proprio_prives WHERE nom = 'DUPONT JEAN'")
    sql("DELETE FROM aep_captages_dossiers_proprio_ent WHERE nom IN ('SARL EAU PURE', 'MAIRIE DE VILLE')")
    sql("DELETE FROM contacts WHERE nom = 'DUPONT JEAN'")
    sql("DELETE FROM intervenants WHERE nom IN ('SARL EAU PURE', 'MAIRIE DE VILLE')")
    // Perimeter 1, P1, must exist for folder 9101, or every row would be rejected.
    sql("INSERT INTO aep_captages_dossiers_perimetres VALUES (9101, 1, 'P1') ON CONFLICT DO NOTHING")
  }

  @Test def perimetersImportCreatesParcelsAndOwnersThenUpdatesThem(): Unit = {
    cleanPerimeters()
    perimetersFile("PERI_OK", row("P1", "12", "M DUPONT JEAN", "3 RUE HAUTE 01000 VILLE B", "15/03/1950 00:00"),
      row("P1", "34", "SARL EAU PURE", "2 AV BASSE 01000 VILLE B", "01/01/2000 00:00"))
    def run() = {
      val execution = newExecution(-21)
      runJob(INTEGRATION_PERIMETERS_IMPORT, execution, "path" -> "PERI_OK", "user" -> "tester",
        "parameters" -> Seq("""{"folderId":9101}"""))
      // The success entry's message is a JSON object of counts. With no success entry, the test
      // fails and shows the journal.
      journal(execution).find(_._1 == "success").map(j => Json.parse(j._2)).getOrElse(fail(journal(execution).toString))
    }
    // The first run creates both parcels, one owner group and two owners. On the second run the
    // parcels are updated and the owner counts stay at zero.
    assertEquals(Json.obj("newParcels" -> 2, "updatedParcels" -> 0, "newOwnersGroups" -> 1, "updatedOwnersGroups" -> 2,
      "newOwners" -> 2, "updatedOwners" -> 0), run())
    // the same file again: the parcels and both owners are found and updated, nothing is created
    assertEquals(Json.obj("newParcels" -> 0, "updatedParcels" -> 2, "newOwnersGroups" -> 0, "updatedOwnersGroups" -> 0,
      "newOwners" -> 0, "updatedOwners" -> 0), run())
    val parcels = db.withConnection(implicit c =>
      SQL"SELECT parcelle FROM aep_captages_dossiers_parcelles WHERE iddossier = 9101 ORDER BY parcelle".as(str(1).*))
    assertEquals(Seq("12", "34"), parcels)
    val owners = db.withConnection(implicit c => SQL"""SELECT (SELECT count(*) FROM aep_captages_dossiers_proprio_prives WHERE nom = 'DUPONT JEAN')
      + (SELECT count(*) FROM aep_captages_dossiers_proprio_ent e JOIN intervenants i ON i.codeintervenant = e.codeintervenant
         WHERE e.nom = 'SARL EAU PURE') + (SELECT count(*) FROM aep_captages_dossiers_proprio_group WHERE comptecommunal = 'C9101')"""
      .as(scalar[Int].single))
    // One private owner, one company and three group rows must exist, so nothing was duplicated by
    // the second run.
    assertEquals(1 + 1 + 3, owners)
  }

  @Test def perimetersImportTakesAnOwnerAddressThatEndsWithThePostalCode(): Unit = {
    cleanPerimeters()
    // Here the postal code ends the address with no town after it. The stored address is the part
    // before the code.
    perimetersFile("PERI_END", row("P1", "12", "M DUPONT JEAN", "3 RUE HAUTE 01000", "15/03/1950 00:00"))
    val execution = newExecution(-21)
    runJob(INTEGRATION_PERIMETERS_IMPORT, execution, "path" -> "PERI_END", "user" -> "tester", "parameters" -> Seq("""{"folderId":9101}"""))
    assertEquals(Seq("3 RUE HAUTE"), db.withConnection(implicit c =>
      SQL"SELECT adresse FROM aep_captages_dossiers_proprio_prives WHERE nom = 'DUPONT JEAN'".as(str(1).*)))
  }

  /**
   * MAIRIE DE VILLE begins with M but not with "M ", so it must be stored as a company. Parcel 12
   * appears under both P1 and P2 and must be kept once for each.
   */
  @Test def perimetersImportKeepsEachParcelOfItsPerimeterAndACompanyWhoseNameStartsWithM(): Unit = {
    cleanPerimeters()
    sql("INSERT INTO aep_captages_dossiers_perimetres VALUES (9101, 2, 'P2') ON CONFLICT DO NOTHING")
    perimetersFile("PERI_M", row("P1", "112", "MAIRIE DE VILLE", "1 PLACE HAUTE 01000 VILLE B", "01/01/2000 00:00"),
      row("P1", "12", "M DUPONT JEAN", "3 RUE HAUTE 01000 VILLE B", "15/03/1950 00:00"),
      row("P2", "12", "M DUPONT JEAN", "3 RUE HAUTE 01000 VILLE B", "15/03/1950 00:00"))
    runJob(INTEGRATION_PERIMETERS_IMPORT, newExecution(-21), "path" -> "PERI_M", "user" -> "tester", "parameters" -> Seq("""{"folderId":9101}"""))
    // Sorting as text puts "1 112" before "1 12", because '1' sorts before '2' at the fourth
    // character.
    assertEquals(Seq("1 112", "1 12", "2 12"), db.withConnection(implicit c => SQL"""SELECT idperimetre || ' ' || parcelle
      FROM aep_captages_dossiers_parcelles WHERE iddossier = 9101 ORDER BY 1""".as(str(1).*)))
    assertEquals(1, db.withConnection(implicit c =>
      SQL"SELECT count(*) FROM aep_captages_dossiers_proprio_ent WHERE nom = 'MAIRIE DE VILLE'".as(scalar[Int].single)))
  }

  @Test def perimetersImportStopsOnAnUnknownPerimeter(): Unit = {
    cleanPerimeters()
    perimetersFile("PERI_KO", row("P1", "12", "M DUPONT JEAN", "3 RUE HAUTE 01000 VILLE B", "15/03/1950 00:00"),
      row("NOPE", "34", "SARL EAU PURE", "2 AV BASSE 01000 VILLE B", "01/01/2000 00:00"))
    val execution = newExecution(-21)
    // No user is passed here. The second data row names NOPE, which is not a perimeter of the
    // folder.
    runJob(INTEGRATION_PERIMETERS_IMPORT, execution, "path" -> "PERI_KO", "parameters" -> Seq("""{"folderId":9101}"""))
    val errors = journal(execution).filter(_._1 == "error").map(_._2)
    assertEquals(Seq(Json.obj("level" -> 1, "line" -> 2, "perimeter" -> "NOPE", "city" -> "01001", "parcel" -> "34",
      "remark" -> "Le périmètre renseigné n'existe pas.").toString, "The file has not been imported. The above errors must be corrected."), errors)
    // No parcel is stored, not even P1's valid row, so one bad row stops the whole file.
    assertEquals(0, db.withConnection(implicit c =>
      SQL"SELECT count(*) FROM aep_captages_dossiers_parcelles WHERE iddossier = 9101".as(scalar[Int].single)))
  }
}
