/*
 * Renders the loaded Typesafe configuration as one concise string and looks up settings in
 * environment variables, then system properties.
 */
package util

import java.io.IOException
import java.net.URISyntaxException
import java.nio.file.{Files, Paths}

import com.typesafe.config.{ConfigFactory, ConfigRenderOptions}

class ConfUtil {
  var conf: String = ConfigFactory.load().root.render(ConfigRenderOptions.concise())

  def getConf() : String = {
    // Only reached if conf was set to null; a failed read prints its stack trace and leaves null.
    if (conf == null) {
      try
        conf = new String(Files.readAllBytes(Paths.get(fr.aquasys.rabbitmq.util.ConfUtil.getClass.getResource("/application.conf").toURI)))
      catch {
        case e: IOException =>
          e.printStackTrace()
        case e: URISyntaxException =>
          e.printStackTrace()
      }
    }
    return conf
  }

  def getEnv(key: String) = {
    var env = System.getenv(key)
    if (env == null) env = System.getProperty(key)
    env
  }
}
