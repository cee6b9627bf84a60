/*
 * Sends each manual-import RPC through Rabbit.request and waits for the reply, then checks the
 * reply text and reads back what the import wrote. It reuses the fixtures of GroundwaterTest,
 * MeasureFilesTest and QualityFilesTest. File contents travel base64-encoded in fileContent.
 * manualImport adds a fresh execution id, the user and isManualImport to the file imports that use
 * it. One more test lists the bindings of Module and checks that the running injector holds each
 * of them.
 */
import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64

import GroundwaterTest.levels
import MeasureFilesTest.{directory, json, piezometer, pluviometer, pluvio}
import QualityFilesTest.{analyses, count, place, qualitometer, rows}
import anorm.SqlParser.{double, str}
import anorm._
import com.google.inject.{Injector, Key}
import com.google.inject.Binding
import com.google.inject.spi.Elements
import engine.Web
import fr.aquasys.rabbitmq.api.Rabbit
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsArray, JsValue, Json}
import play.api.{Configuration, Environment}

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

/** The manual imports of ImportRPCModule (queue integration-manually-service): each RPC sent with a reply queue, its
 * reply and the data it wrote read back; and the start with every binding of Module. */
class ImportRpcTest {
  import engine.Engine._

  /**
   * Encodes the UTF-8 bytes of the text, the form fileContent is sent in.
   */
  private def base64(content: String) = Base64.getEncoder.encodeToString(content.getBytes(UTF_8))

  /**
   * Reads a quality file from the classpath under /quality/ and replaces each STATIONCODE with the
   * given code.
   */
  private def resource(name: String, code: String) =
    new String(getClass.getResourceAsStream("/quality/" + name).readAllBytes(), UTF_8).replace("STATIONCODE", code)

  /** The raw reply: the file imports answer "" once the data is written. */
  private def request(routingKey: String, message: JsValue): String =
    // Waits at most two minutes; a timeout throws and fails the test. The headers carry the user
    // and the module.
    Await.result(Rabbit.request(routingKey, message.toString(), Map("user" -> "tester", "module" -> "WEB")), 2.minutes)

  private def manualImport(fields: (String, Json.JsValueWrapper)*) =
    // Fields given by the caller win over the base ones, since ++ on a JsObject keeps the
    // right-hand value for a repeated key.
    Json.obj("jobExecutionId" -> newExecution(), "user" -> "tester", "isManualImport" -> true) ++ Json.obj(fields: _*)

  /**
   * Module is built outside the running program only to list its bindings. The isEmpty check keeps
   * an empty list from passing without checking anything.
   */
  @Test def everyBindingOfModuleIsBuiltAtStart(): Unit = {
    val module = new Module(Environment.simple(), Configuration.load(Environment.simple()))
    val bound = Elements.getElements(module).asScala.collect { case b: Binding[_] => b.getKey }
    assertFalse(bound.isEmpty)
    val injector = instance[Injector]
    // getExistingBinding returns null for an unbound key, so each missing key fails with its own
    // name.
    bound.foreach(key => assertNotNull(injector.getExistingBinding(key), key.toString))
    assertNotNull(injector.getExistingBinding(Key.get(classOf[ImportRPCModule])))
  }

  @Test def sebaRpcImportsTheFileSent(): Unit = {
    pluviometer(9801, "PLUVIO-RPC")
    directory("seba-rpc")
    // The directory parameter names, with a trailing slash, the folder emptied just above. The
    // reply is the empty text once the data is written.
    assertEquals("", request(INTEGRATION_SEBA_RPC, manualImport(
      "fileContent" -> base64("T001:LOGGER,SEBA,PLUVIO-RPC\n01.03.2024,10:00,X,1=2.5;\n"),
      "filters" -> Seq(json("stationType" -> "pluviometry")),
      "parameters" -> Seq(json("directory" -> "seba-rpc/", "data" -> Seq(Json.obj("id" -> 1, "channels" -> "1")))))))
    assertEquals(Seq(("2024-03-01", 2.5)), pluvio(9801, 1))
  }

  @Test def csvRpcImportsTheFileSent(): Unit = {
    pluviometer(9802, "PLUVIO-RPC-CSV")
    // Columns are zero-based: date in 0, hour in 1, value in 2. The decimal comma in 7,5 is read
    // as 7.5.
    assertEquals("", request(INTEGRATION_CSV_ALL_RPC, manualImport("fileContent" -> base64("01/03/2024;10:00;7,5\n"),
      "filters" -> Seq(json("semicolonSeparator" -> true, "dateFormat" -> "dd/MM/yyyy", "dataCategory" -> "pluviometry")),
      "parameters" -> Seq(json("stationCode" -> "PLUVIO-RPC-CSV", "stationId" -> 9802, "dateColumn" -> 0, "hourColumn" -> 1,
        "data" -> Seq(Json.obj("id" -> 1, "column" -> 2)))))))
    assertEquals(Seq(("2024-03-01", 7.5)), pluvio(9802, 1))
  }

  @Test def misRpcReturnsTheDataWhenAsked(): Unit = {
    pluviometer(9803, "PLUVIO-RPC-MIS")
    directory("mis-rpc")
    // returnsData asks for the parsed measures in the reply instead of storing them, which the
    // empty pluvio read below confirms.
    val reply = Json.parse(request(INTEGRATION_MIS_RPC, manualImport("returnsData" -> true,
      "fileContent" -> base64("<STATION>PLUVIO-RPC-MIS</STATION><SENSOR>0001</SENSOR><DATEFORMAT>YYYYMMDD</DATEFORMAT>\n20240301;10:00:00;1.5\n"),
      "filters" -> Seq(json("stationType" -> "pluviometry")),
      "parameters" -> Seq(json("directory" -> "mis-rpc/", "data" -> Seq(Json.obj("dataType" -> 1, "channels" -> "0001")))))))
    assertEquals(Seq((1, 1.5)), reply.as[JsArray].value.toSeq.map(m => ((m \ "dataType").as[Int], (m \ "value").as[Double])))
    assertEquals(Nil, pluvio(9803, 1))
  }

  @Test def alvoriaRpcImportsTheLevelsAndAnswersTheStations(): Unit = {
    Web.start()
    piezometer(9701, "07548X0009")
    val reply = Json.parse(request(INTEGRATION_ALVORIA_PIEZOMETRY_RPC, Json.obj("jobExecutionId" -> newExecution(), "user" -> "tester",
      "filters" -> Seq(json("integrationMode" -> "DATA_ADD_NEW_DATA")),
      "parameters" -> Seq(json("station" -> "07548X0009", "chronic" -> true)))))
    // The reply lists the integrationId of each station it worked on.
    assertEquals(Seq(9701), reply.as[JsArray].value.toSeq.map(m => (m \ "integrationId").as[Int]))
    assertEquals(3, levels(9701).size)
  }

  @Test def adesRpcDescribesThePiezometerAndAnswersIt(): Unit = {
    Web.start()
    piezometer(9703, "07548X0031")
    // Contacts, reference marks, altitude systems and network links are cleared, so the station
    // description is written anew.
    Seq("stations_intervenants", "reperes", "systemes_altimetriques").foreach(t => sql(s"DELETE FROM $t WHERE codestation = 9703"))
    sql("DELETE FROM lien_piezo_reseaux WHERE codepiezometre = 9703")
    val reply = Json.parse(request(INTEGRATION_ADES_SIES_RPC, Json.obj("jobExecutionId" -> newExecution(), "user" -> "tester",
      "dataTypes" -> Seq("stationIntegration", "DATA_ADD_NEW_DATA"),
      "filters" -> Seq(json("selectStationsMode" -> "codesMode", "stationCodes" -> Seq("BSS002KQDE"))))))
    // The reply names piezometer 9703, so the code BSS002KQDE was matched to the station created
    // as 07548X0031.
    assertEquals(Seq(9703), reply.as[JsArray].value.toSeq.map(m => (m \ "integrationId").as[Int]))
    assertEquals(3, levels(9703).size)
  }

  @Test def edilaboRaiRpcImportsTheResultsSent(): Unit = {
    qualitometer(9804, "Q9804")
    assertEquals(Json.obj("success" -> 200),
      Json.parse(request(INTEGRATION_EDILABO_RAI_RPC, Json.obj("fileContent" -> base64(resource("RAI_test.xml", "Q9804"))))))
    assertEquals(Seq(("2024-03-01 10:30", "1301", 14.2), ("2024-03-01 10:30", "1340", 12.5)), analyses(9804, "Q9804"))
  }

  @Test def edilaboDaiRpcCreatesTheCampaignOfTheRequest(): Unit = {
    val code = "DAI9805"
    sql(s"DELETE FROM qualitometres WHERE codebss = '$code'")
    Seq("campagnes_planifications", "campagnes_parametres", "campagnes_stations").foreach(table =>
      sql(s"DELETE FROM $table WHERE idcampagne IN (SELECT id FROM campagnes WHERE nom = 'DAI test Labo test')"))
    sql("DELETE FROM campagnes WHERE nom = 'DAI test Labo test'")
    assertEquals(Json.obj("success" -> 200),
      Json.parse(request(INTEGRATION_EDILABO_DAI_RPC, Json.obj("fileContent" -> base64(resource("DAI_test.xml", code))))))
    // count reads the single id of the new campaign. It fails unless exactly one campaign has that
    // name, which the deletions above set up.
    val campaign = count("SELECT id FROM campagnes WHERE nom = 'DAI test Labo test'")
    assertEquals(Seq(code), rows(s"""SELECT q.codebss FROM campagnes_stations s JOIN qualitometres q ON q.codequalitometre = s.idstation
      WHERE s.idcampagne = $campaign""")(str(1)))
  }

  @Test def xsdRpcValidatesTheFileAgainstItsFormat(): Unit = {
    place("RAI_test.xml", "xsd", "RAI_1.xml", "Q9806")
    // The same placed file is checked against two schema files: a match answers success 200, and a
    // mismatch answers error 400.
    def validate(format: String) =
      Json.parse(request(VALIDATION_FICHIER_XSD, Json.obj("name" -> "rai_1.xml", "format" -> format, "directory" -> "xsd")))
    assertEquals(Json.obj("success" -> 200), validate("edilabo.xsd"))
    assertEquals(400, (validate("quesu.xsd") \ "error").as[Int])
  }

  @Test def seeeRpcCalculatesTheIndexOfTheStation(): Unit = {
    Web.start()
    SurfaceWaterQualityTest.seeeStation()
    val reply = Json.parse(request(INTEGRATION_MANUAL_CALCUL_SEEE,
      Json.obj("idQualitometer" -> 9604, "listIndexes" -> Seq("ibgdce"), "user" -> "tester")))
    assertEquals(1.0, (reply \ "value").as[Double])
    // an index that is not calculated counts for nothing
    assertEquals(0.0, (Json.parse(request(INTEGRATION_MANUAL_CALCUL_SEEE,
      Json.obj("idQualitometer" -> 9604, "listIndexes" -> Seq("unknown"), "user" -> "tester"))) \ "value").as[Double])
    // Only rows flagged calcule are read. The ibgdce run wrote one of them, result 14.0 for
    // parameter 5910.
    assertEquals(Seq((5910.0, 14.0)), rows("SELECT codeparametre, resultat FROM qualitometres_operations_resultats WHERE codequalitometre = 9604 AND calcule")(
      double(1) ~ double(2) map { case p ~ r => (p, r) }))
  }
}
