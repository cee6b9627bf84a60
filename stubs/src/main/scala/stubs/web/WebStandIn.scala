// Stand-in for the external web services the jobs call, which can't be reached here: the maker's back office
// (AQUA6BO_URL and its default hosts such as referential.example) and the public data APIs named in the code.
// One HTTP and HTTPS server answering each request from the files of a data folder; stubs/setup-web-standin.sh
// points those host names at this machine and makes the certificate trusted.
package stubs.web

import java.io.FileInputStream
import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, Paths}
import java.security.KeyStore

import akka.actor.ActorSystem
import akka.http.scaladsl.model._
import akka.http.scaladsl.settings.ServerSettings
import akka.http.scaladsl.{ConnectionContext, Http}
import com.typesafe.config.ConfigFactory
import javax.net.ssl.{KeyManagerFactory, SSLContext}
import play.api.libs.json.Json

import scala.concurrent.Future
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._
import scala.util.{Try, Using}

/**
 * Data folder: `<folder>/<host>/<METHOD>/<path>`, the query written after `?` in the file name, e.g.
 * `aqua6bo.example/GET/data/referential/intervenant?code=12` (parameters in any order, values decoded, so `%2F`
 * stands for `/`, a value `*` matching any value); a path ending in `/` is answered by the file `index`. A file with a sidecar `<file>.body`
 * answers only the requests with that body (JSON compared as JSON, other text trimmed); several bodies for one
 * URL go in files named `<name>~<tag>[?query]`, each with its sidecar. The answer is the file, with status 200 and
 * a content type told by its first character (`{` or `[` JSON, `<` XML, else text); anything else gets 404.
 */
object WebStandIn {
  /** Written by stubs/setup-web-standin.sh: the key and certificate covering every host name. */
  val Keystore = "/etc/web-standin/standin.p12"
  private val password = "changeit".toCharArray

  /** `<data folder> [http port] [https port]` */
  def main(args: Array[String]): Unit =
    start(Paths.get(args(0)), args.lift(1).fold(80)(_.toInt), args.lift(2).fold(443)(_.toInt))

  /** Relaxed URI parsing, as the real servers: some jobs send `<` or `>` unencoded in their queries. */
  def start(folder: Path, httpPort: Int = 80, httpsPort: Int = 443): Unit = {
    implicit val system: ActorSystem = ActorSystem("web-standin", ConfigFactory.parseString(
      "akka.http.server.parsing.uri-parsing-mode = relaxed\nakka.loglevel = WARNING"))
    import system.dispatcher
    val keys = KeyStore.getInstance("PKCS12")
    val in = new FileInputStream(Keystore)
    try keys.load(in, password) finally in.close()
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    keyManagers.init(keys, password)
    val ssl = SSLContext.getInstance("TLS")
    ssl.init(keyManagers.getKeyManagers, null, null)
    Seq((httpPort, "http", ConnectionContext.noEncryption()), (httpsPort, "https", ConnectionContext.https(ssl))).foreach {
      case (port, scheme, context) =>
        val handler = (request: HttpRequest) =>
          request.entity.toStrict(1.minute).map(entity => answer(folder.toAbsolutePath, scheme, request, entity.data.utf8String))
        Http().bindAndHandleAsync(handler, "0.0.0.0", port, context, ServerSettings(system))
        println(s"[web stand-in] $scheme on port $port, data folder $folder")
    }
  }

  private def answer(folder: Path, scheme: String, request: HttpRequest, body: String): HttpResponse = {
    val uri = request.uri.toRelative
    val host = request.headers.find(_.is("host")).map(_.value).getOrElse("").split(':').head.toLowerCase
    val method = request.method.value
    val segments = uri.path.toString.split("/", -1).toSeq.drop(1).map(s => URLDecoder.decode(s.replace("+", "%2B"), UTF_8))
    val dir = segments.init.foldLeft(folder.resolve(host).resolve(method))(_ resolve _)
    val name = Some(segments.last).filter(_.nonEmpty).getOrElse("index")
    val query = parameters(uri.rawQueryString.orNull)
    val files = if (!Files.isDirectory(dir)) Nil
      else Using.resource(Files.list(dir))(_.iterator().asScala.toList.filter(Files.isRegularFile(_)))
    val file = files.filter { f =>
      val (base, q) = f.getFileName.toString.span(_ != '?')
      !f.toString.endsWith(".body") && base.takeWhile(_ != '~') == name && sameQuery(parameters(q.drop(1)), query)
    }.sortBy(f => (!Files.isRegularFile(sidecar(f)), f.getFileName.toString))
      .find(f => !Files.isRegularFile(sidecar(f)) || sameBody(Files.readString(sidecar(f)), body))

    val (status, reply) = file.fold(404 -> "Not in the web stand-in's data folder".getBytes(UTF_8))(f => 200 -> Files.readAllBytes(f))
    println(s"[web stand-in] $method $scheme://$host$uri -> $status ${file.fold("")(folder.relativize(_).toString)}")
    val start = new String(reply.take(64), UTF_8).trim
    val contentType =
      if (status == 404 || !"{[<".contains(start.take(1))) ContentTypes.`text/plain(UTF-8)`
      else if (start.startsWith("<")) ContentType(MediaTypes.`application/xml`, HttpCharsets.`UTF-8`)
      else ContentTypes.`application/json`
    HttpResponse(status, entity = HttpEntity(contentType, reply))
  }

  private def sidecar(file: Path): Path = file.resolveSibling(file.getFileName.toString + ".body")

  private def parameters(query: String): Seq[(String, String)] =
    Option(query).filter(_.nonEmpty).toSeq.flatMap(_.split('&')).map { p =>
      val (k, v) = p.span(_ != '=')
      URLDecoder.decode(k, UTF_8) -> URLDecoder.decode(v.drop(1), UTF_8)
    }.sorted

  /** Same parameters; a value `*` in the file's name stands for any value (e.g. a date the job takes from the clock). */
  private def sameQuery(expected: Seq[(String, String)], actual: Seq[(String, String)]): Boolean =
    expected.map(_._1) == actual.map(_._1) && expected.zip(actual).forall { case ((_, e), (_, a)) => e == "*" || e == a }

  private def sameBody(expected: String, actual: String): Boolean =
    Try(Json.parse(expected) == Json.parse(actual)).getOrElse(expected.trim == actual.trim)
}
