/*
 * Registers the CSV parameter export and import handlers as RPC endpoints on the shared RPC
 * exchange, each bound to its own routing key.
 */
package cydenix.controllers.importParams

import fr.aquasys.rabbitmq.api.RoutingStore
import javax.inject.Inject
import fr.aquasys.rabbitmq.api.RPC
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting.{PARAMS_CSV_EXPORT, PARAMS_CSV_IMPORT}
import play.api.libs.json.JsValue

/**
  * RPC module containing csv param import and export
  * @param CSV_ParamsController Csv param controller
  */
class CSV_ParamsModule @Inject() (implicit CSV_ParamsController: CSV_ParamsController) extends RPC {
  /**
   * Returns a name, the RPC exchange, and, for each handler, its JsValue-to-String function, its
   * routing key and the class of its JSON reads.
   */
  override def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])]) = (
    "integration.params.csv",
    RoutingStore.RPC_EXCHANGE,
    Seq(
      (CSV_ParamsController.exportParams, PARAMS_CSV_EXPORT, Some(CSV_ParamsController.readsExport.getClass)),
      (CSV_ParamsController.importParams, PARAMS_CSV_IMPORT, Some(CSV_ParamsController.readsImport.getClass))
    )
  )
}
