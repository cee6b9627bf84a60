// Stand-in for the maker's piezometry service (not available): answers the RPC PIEZOMETER_MEASURE_LAST_READ
// with the last measure of a piezometer from the same database (piezometres, chroniques_brutes).
package stubs

import anorm.SqlParser._
import anorm._
import fr.aquasys.rabbitmq.api.constant.PiezometryRouting
import fr.aquasys.rabbitmq.api.{RPC, RoutingStore}
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.Configuration
import play.api.db.Database
import play.api.libs.json.{JsValue, Json}

/**
 * The reply is a measure {creationDate, hour, value, code, id, timeMax, error, dataType}; error is 404 for an
 * unknown piezometer, 400 for an unreadable request or data type, 204 when the piezometer has no measure of
 * that type. timeMax (milliseconds) is the setting piezometry.lastMeasureMaxHours.
 */
@Singleton
class PiezometryService @Inject()(database: Database, configuration: Configuration) extends RPC {
  private val timeMax = configuration.get[Long]("piezometry.lastMeasureMaxHours") * 3600 * 1000

  override def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])]) =
    ("piezometry-stand-in", RoutingStore.RPC_EXCHANGE, Seq((lastMeasure _, PiezometryRouting.PIEZOMETER_MEASURE_LAST_READ, None)))

  def lastMeasure(message: JsValue): String = {
    val id = (message \ "id").asOpt[Int]
    val dataType = (message \ "dataType").asOpt[String].flatMap(_.trim.toIntOption)
    val reply = (id, dataType) match {
      case (Some(stationId), Some(typeId)) => database.withConnection { implicit c =>
        SQL"SELECT codebss FROM piezometres WHERE codepiezometre = $stationId".as(str(1).?.singleOpt) match {
          case None => Json.obj("id" -> stationId, "error" -> 404)
          case Some(code) =>
            SQL"""SELECT datemesure, valeurmesure FROM chroniques_brutes WHERE codepiezometre = $stationId AND typeid = $typeId
                  ORDER BY datemesure DESC LIMIT 1""".as((get[DateTime](1) ~ get[Option[Double]](2)).singleOpt) match {
              case None => Json.obj("id" -> stationId, "code" -> code, "error" -> 204)
              case Some(date ~ value) =>
                Json.obj("id" -> stationId, "code" -> code, "creationDate" -> date, "hour" -> date, "value" -> value, "timeMax" -> timeMax)
            }
        }
      }
      case _ => Json.obj("id" -> id, "error" -> 400)
    }
    reply.toString()
  }
}
