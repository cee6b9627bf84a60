// Stand-in for the maker's library fr.aquasys (not available): the application log.
package fr.aquasys.rabbitmq.util

import javax.inject.Singleton
import play.api.Logger

@Singleton
class LogUtil {
  private val logger = Logger("application")

  def info(message: String): Unit = logger.info(message)

  def debug(message: String): Unit = logger.debug(message)

  def error(message: String): Unit = logger.error(message)

  def printError(t: Throwable): Unit = logger.error(String.valueOf(t.getMessage), t)
}
