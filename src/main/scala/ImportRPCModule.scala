/*
 * Registers the manually triggered import and validation jobs as RPC handlers by giving RPC2 a
 * setup tuple. Guice injects the controllers. initRPC2 returns the configuration, the service name
 * "integration-manually-service", the RPC exchange constant and a list of nine entries. Each entry
 * pairs a controller method, turned into a four-argument function that returns a String, with a
 * routing constant from IntegrationEngineRouting. It adds an optional parameter class and optional
 * AquaparcOptions, which are None in every entry.
 */
import Quality.edilabo.controller.EdilaboController
import Quality.edilabo.model.EdilaboIntegrationParameter
import ades.controller.AdesPiezometryController
import cydenix.controllers.CydeNixController
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.rabbitmq.api.RoutingStore._
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import fr.aquasys.rabbitmq.api.{AquaparcOptions, RPC2}
import alvoria.controller.AlvoriaController
import javax.inject.Inject
import mis.MISController
import play.api.Configuration
import play.api.libs.json.JsValue
import seba.SebaController
import seee.controller.SeeeController
import xsd.{xsdController, xsdParam}

/**
  * All import RPC
  */
class ImportRPCModule @Inject()(implicit SebaController: SebaController,
                                MISController: MISController,
                                CydeNixController: CydeNixController,
                                AlvoriaController: AlvoriaController,
                                AdesPiezometryController: AdesPiezometryController,
                                xsdController: xsdController,
                                seeeController: SeeeController,
                                EdilaboController: EdilaboController,
                                configuration: Configuration) extends RPC2 {

  /**
   * Inside this class, names such as SebaController denote the injected constructor parameters,
   * not types, so each first element is a method of that instance. EdilaboController supplies two
   * entries, one per routing constant. Each parameter class is the runtime class of a value: the
   * JobParameters, EdilaboIntegrationParameter and xsdParam objects, and for SEEE whatever
   * seeeController.reads returns.
   */
  override def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])]) = {
    (configuration, "integration-manually-service", RPC_EXCHANGE, Seq(
      (SebaController.executeSEBAIntegration, INTEGRATION_SEBA_RPC, Some(JobParameters.getClass), None),
      (CydeNixController.executeIntegration, INTEGRATION_CSV_ALL_RPC, Some(JobParameters.getClass), None),
      (MISController.executeMISImport, INTEGRATION_MIS_RPC, Some(JobParameters.getClass), None),
      (AlvoriaController.executeAlvoriaImport, INTEGRATION_ALVORIA_PIEZOMETRY_RPC, Some(JobParameters.getClass), None),
      (AdesPiezometryController.executeManually, INTEGRATION_ADES_SIES_RPC, Some(JobParameters.getClass), None),
      (EdilaboController.executeImportFichierRAI, INTEGRATION_EDILABO_RAI_RPC, Some(EdilaboIntegrationParameter.getClass), None),
      (EdilaboController.executeImportFichierDAI, INTEGRATION_EDILABO_DAI_RPC, Some(EdilaboIntegrationParameter.getClass), None),
      (xsdController.executeJobValidationFichier, VALIDATION_FICHIER_XSD, Some(xsdParam.getClass), None),
      (seeeController.executeManually, INTEGRATION_MANUAL_CALCUL_SEEE, Some(seeeController.reads.getClass), None)
    ))
  }
}
