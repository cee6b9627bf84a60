package zenleza.dao.http

import javax.inject.Inject

import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.JsValue
import play.api.libs.ws.WSClient
import util.WSUtil

/** Dao for the measures of the Zenleza stations on the back office */
class ZenlezaDao @Inject()(implicit LogUtil: LogUtil, ws: WSClient) {

  /**
    * Get the measures of a station
    *
    * @param code     the station's code
    * @param dataType "Pluvio" (rain) or "Idro" (height)
    * @return the measures as JSON, None when the call fails
    */
  def getMeasures(code: String, dataType: String): Option[JsValue] = {
    val url = s"${sys.env.getOrElse("AQUA6BO_URL", "https://backoffice.example")}/data/zenleza/measures?code=$code&dataType=$dataType"
    LogUtil.info(s"Call url : $url")
    WSUtil.getWithAuth[JsValue](url, 4)
  }
}
