/*
 * Sends HTTP requests with Play WS and decodes the JSON responses into typed values. Each request
 * method sets a 20-minute timeout, may add the Authorization header, and hands the response future
 * to one of three decoders: response (blocking, Option), responseWithReads (Future of Either, with
 * the value on the Left) or responseTry (Future of Try). getWithAuth adds retries with sleeps
 * between attempts.
 */
package util

import play.api.http.Status
import play.api.libs.json._
import play.api.libs.ws.{WSClient, WSResponse}

import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

object WSUtil {
  /**
   * Implicit so that the future.map calls in responseWithReads and responseTry run on the global
   * pool.
   */
  implicit val context: ExecutionContext = scala.concurrent.ExecutionContext.global
  /**
   * Read from the environment once, when the object is first used, and sent by every authenticated
   * call unless getWithAuthWithReads is given its own pair.
   */
  private val authorization: (String, String) = ("Authorization", System.getenv("APPLICATION_TOKEN"))

  def response[T](future: Future[WSResponse],url:String)(implicit reads: Reads[T]): Option[T] = {
    // Blocks the calling thread for up to 20 minutes; a timeout or a failed request throws here
    // instead of returning None.
    val r = Await.result(future, 20.minutes)
    r.status match {
      // Only 200 and 206 are decoded; a 404 and a body that fails reads both give None, so callers
      // cannot tell them apart.
      case Status.OK | Status.PARTIAL_CONTENT => r.json.validate[T] match {
        case JsSuccess(value, _) => Some(value)
        case e: JsError =>
          println(e.toString)
          None
      }
      case 404 => None
      case _ =>
        println("Unexpected response received with url : "+ url)
        println(r.status + " : " + r.statusText)
        None
    }
  }

  /**
   * The decoded value goes on the Left and every failure goes on the Right as an Exception,
   * including any status other than 200, so 206 is a Right.
   */
  def responseWithReads[T](future: Future[WSResponse], reads: Reads[T],url:String): Future[Either[T,Exception]] = future.map(response => {
    response.status match {
      case Status.OK => {
        // The Try turns a body that is not valid JSON into a Right instead of a failed Future.
        Try ( response.json ) match {
          case Success(json) =>
             json.validate[T](reads) match {

              case JsSuccess(value, _) => Left(value)
              case e: JsError =>  Right(new Exception(e.toString()))
            }
          case Failure(e) =>
            println("ERROR : failed to read json with url : " + url)
            e.printStackTrace()
            Right(new Exception(e))
        }
      }
      case _ =>
        println("Unexpected response received with url : "+ url)
        Right(new Exception(response.status + ": " + response.statusText +", with url "+ url))
    }
  })

  def responseTry[T](future: Future[WSResponse], reads: Reads[T]): Future[Try[T]] = future.map(response => {
    response.status match {
      case Status.OK =>
        // There is no Try here, so if response.json throws, the exception fails the returned
        // Future.
        response.json.validate[T](reads) match {
          case JsSuccess(value, _) => Success(value)
          case e: JsError => Failure(new Exception(e.toString))
        }
      case _ =>
        Failure(new Exception(response.status + ": " + response.statusText))
    }
  })

  def simpleGet[T](url: String)(implicit reads: Reads[T], ws: WSClient): Option[T] = {
    response(ws.url(url).withRequestTimeout(20.minutes).get,url)
  }

  def simpleGetWithReads[T](url: String, reads: Reads[T])(implicit ws: WSClient): Future[Either[T,Exception]] = {
    responseWithReads(ws.url(url).withRequestTimeout(20.minutes).get, reads,url)
  }

  def simplePostWithReads[T](url: String,json: JsValue, reads: Reads[T])(implicit ws: WSClient): Future[Either[T,Exception]] = {
    responseWithReads(ws.url(url).withRequestTimeout(20.minutes).post(json), reads,url)
  }

  def simpleGetTry[T](url: String, reads: Reads[T])(implicit ws: WSClient): Future[Try[T]] = {
    responseTry(ws.url(url).withRequestTimeout(20.minutes).get, reads)
  }

  def simpleGetWithAuthTry[T](url: String, reads: Reads[T])(implicit ws: WSClient): Future[Try[T]] = {
    responseTry(ws.url(url).withHeaders(authorization).withRequestTimeout(20.minutes).get, reads)
  }

  def simplePostTry[T](url: String, json: JsValue, reads: Reads[T])(implicit ws: WSClient): Future[Try[T]] = {
    responseTry(ws.url(url).withRequestTimeout(20.minutes).post(json), reads)
  }

  def getWithAuth[T](url: String)(implicit reads: Reads[T], ws: WSClient): Option[T] = {
    getWithAuth(url, 4)
  }

  /**
   * nb counts the retries left. Any None (404 included) or exception retries after 10 s while nb >
   * 0, once more after 180 s at nb == 0, and gives None at nb < 0. With nb = 4 that is six
   * attempts, four 10 s waits and one 180 s wait.
   */
  def getWithAuth[T](url: String,nb:Int)(implicit reads: Reads[T], ws: WSClient): Option[T] = {
    try {
      val resp = response(ws.url(url).withHeaders(authorization).withRequestTimeout(20.minutes).get,url)
      if (resp.isDefined) {
        resp
      } else if (nb > 0) {
        Thread.sleep(10000)
        getWithAuth(url, nb - 1)
      } else if (nb == 0) {
        println(" Error on url  " + url +" " + nb)
        Thread.sleep(180000)
        getWithAuth(url, nb - 1)
      } else
        None
    } catch {
      case e: Throwable =>
        if (nb > 0) {
          println(" Error on appel " + url +" " + nb)
          Thread.sleep(10000)
          getWithAuth(url, nb - 1)
        }
        else if (nb == 0) {
          println(" Error on url  " + url +" " + nb)
          Thread.sleep(180000)
          getWithAuth(url, nb - 1)
        } else None
    }
  }

  def postAqua6BO[T](url: String, body: String)(implicit reads: Reads[T], ws: WSClient): Option[T] = {
    response(ws.url(url).withHeaders(authorization).withRequestTimeout(20.minutes).post(body),url)
  }

  /**
   * When auth is given, it replaces the default Authorization pair rather than adding to it.
   */
  def getWithAuthWithReads[T](url: String, reads: Reads[T], auth: Option[(String, String)] = None)(implicit ws: WSClient): Future[Either[T,Exception]] = {
    responseWithReads(ws.url(url).withHeaders(auth.getOrElse(authorization)).withRequestTimeout(20.minutes).get,reads,url)
  }

  def getAsString(url: String)(implicit ws: WSClient): String = {
    // Returns the body whatever the status, so error responses also come back as text.
    Await.result(ws.url(url).withRequestTimeout(20.minutes).get, 20.minutes).body
  }
}
