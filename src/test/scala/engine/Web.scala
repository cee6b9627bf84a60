package engine

import java.nio.file.Paths

import stubs.web.WebStandIn

/**
 * The web stand-in on ports 80 and 443 of this machine (hosts and certificate set by stubs/setup-web-standin.sh),
 * answering from src/test/resources/web/ (its copy in target/test-classes), started once per JVM.
 */
object Web {
  lazy val folder = Paths.get(getClass.getResource("/web").toURI)
  private lazy val servers = WebStandIn.start(folder)

  def start(): Unit = servers
}
