import anorm.SqlParser.{int, str}
import anorm._
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting.INTEGRATION_SELF_CONTROL
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsValue, Json}

/** Job I11: the self-control of the measures that a job execution wrote (obdeTia). */
class SelfControlTest {
  import SelfControlTest._
  import engine.Engine._

  @Test def measuresBeyondTheThresholdsAreDeletedTheOthersValidatedWithAnEventAndAReport(): Unit = {
    piezometer(9701, "09701X0001", "Puits du contrôle")
    val (earlier, imported) = (newExecution(), newExecution())
    sql(s"""INSERT INTO chroniques_brutes (codepiezometre, typeid, datemesure, valeurngf, valeurngfcorrigee, statutmesure, jobexecutionid)
            VALUES (9701, -1, '2024-02-01', 50, NULL, 1, $earlier), (9701, -1, '2024-03-01', 10, NULL, 1, $imported),
            (9701, -1, '2024-03-02', 25, NULL, 1, $imported), (9701, -1, '2024-03-03', 30, 12, 1, $imported)""")
    sql(s"DELETE FROM cms WHERE titre LIKE '$report%'")
    val execution = newExecution()
    runJob(INTEGRATION_SELF_CONTROL, execution, "user" -> "tester", "filters" -> Seq(json("whichExecutionMode" -> "jobExecutionId",
      "jobExecutionIdToControl" -> imported, "dataType" -> "piezometry", "obdeTiaMode" -> "threshold",
      "thresholds" -> Seq(Json.obj("value" -> 20, "dataType" -> "-1", "isOverrunThreshold" -> "1"), Json.obj("value" -> 5, "dataType" -> "-1")),
      "statusOk" -> 2, "qualificationOk" -> 1, "autoDeleteKo" -> true, "createThechnicalEvent" -> true, "createCMS" -> true,
      "cmsCategory" -> 3, "cmsStatus" -> 1, "sendEmail" -> true, "emails" -> "a@test.fr;b@test.fr")))
    // 25 passes the overrun threshold and is deleted; the corrected 12 is the value controlled, not 30
    assertEquals(Seq(("2024-02-01", Some(1), None), ("2024-03-01", Some(2), Some(1)), ("2024-03-03", Some(2), Some(1))),
      measures("chroniques_brutes WHERE codepiezometre = 9701"))
    val period = "du 01/03/2024 00:00 au 03/03/2024 00:00"
    assertEquals(Seq(("T", s"Validation automatique des données (exécution n°$execution) $period\n2 mesures contrôlées Correctes\n" +
      "1 mesures contrôlées incorrectes")), rows("SELECT type, commentaires FROM evenements WHERE codepiezometre = 9701")(
      str(1) ~ str(2) map { case t ~ c => (t, c) }))
    assertEquals(Seq("2024-03-01"), rows("SELECT to_char(datedebut, 'YYYY-MM-DD') FROM ades_journalisation WHERE codepiezometre = 9701")(str(1)))
    val name = rows("SELECT nom FROM types_donnees WHERE projet = 'SIES' AND id = -1")(str(1)).head
    val title = s"$report (Traitement d'exécution n° $execution)"
    val (id, content, emails) = rows(s"SELECT id, commentaire, emails FROM cms WHERE titre LIKE '$report%'")(
      int(1) ~ str(2) ~ str(3) map { case i ~ c ~ e => (i, c, e) }).head
    assertEquals(s"$title<br/><br/>3 mesures ont été auto validées, $period, sur un total de 1 stations (2 mesures Correctes, " +
      s"1 mesures validées incorrectes)<br/><br/>[09701X0001] Puits du contrôle : <br/>3 mesures de type $name -> 2 Correctes, " +
      "1 validées incorrectes (à partir du 02/03/2024 00:00)", content)
    assertEquals("a@test.fr;b@test.fr", emails)
    assertEquals(("link", s"CMS created : https://sieau.example/#/contents/3/$id"), journal(execution).last)
  }
}

object SelfControlTest {
  import engine.Engine._

  val report = "Rapport de contrôle automatique des mesures"

  /** The data types of the chronicles the tests use. */
  sql("""INSERT INTO types_donnees (id, projet, nom, suivichronique) VALUES (-1, 'SIES', 'Profondeur', true),
         (97, 'SIES', 'Conductivité', false), (1, 'SIP', 'Pluie', false), (4, 'SIH', 'Hauteur', false) ON CONFLICT DO NOTHING""")

  def json(fields: (String, Json.JsValueWrapper)*): String = Json.obj(fields: _*).toString

  /** A piezometer without measures, events nor export journal. */
  def piezometer(id: Int, code: String, name: String): Unit = {
    Seq("chroniques_brutes", "evenements", "ades_journalisation").foreach(t => sql(s"DELETE FROM $t WHERE codepiezometre = $id"))
    sql(s"INSERT INTO piezometres (codepiezometre, codebss, nom) VALUES ($id, '$code', '$name') ON CONFLICT (codepiezometre) " +
      "DO UPDATE SET codebss = excluded.codebss, nom = excluded.nom")
  }

  def rows[T](query: String)(parser: RowParser[T]): Seq[T] = db.withConnection(implicit c => SQL(query).as(parser.*))

  /** (day, status, qualification) of the measures of a chronicle's table and condition, by date. */
  def measures(tableWhere: String): Seq[(String, Option[Int], Option[Int])] = rows("SELECT to_char(datemesure, 'YYYY-MM-DD'), " +
    s"statutmesure, qualificationmesure FROM $tableWhere ORDER BY datemesure")(str(1) ~ int(2).? ~ int(3).? map { case d ~ s ~ q => (d, s, q) })
}
