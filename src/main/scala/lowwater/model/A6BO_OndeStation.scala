package lowwater.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import ixtedor.domain.banqueHydro.BHStation
import play.api.libs.json._

import scala.util.Try

/**
 * A low-water observation site (ONDE) as the back office gives it.
 */
case class A6BO_OndeStation(
  siteCode: String,
  name: Option[String] = None,
  comment: Option[String] = None,
  cityCode: Option[String] = None,
  cityName: Option[String] = None,
  x: Option[Double] = None,
  y: Option[Double] = None,
  projection: Option[Int] = None
) {
  /**
   * The site as a hydrometric station. A city code that is not a number (Corsica) is left out.
   */
  def toHydro: BHStation = BHStation(
    code = siteCode,
    name = name,
    comment = comment,
    townCode = cityCode.flatMap(c => Try(c.toInt).toOption),
    townName = cityName,
    x = x,
    y = y,
    projection = projection
  )
}

object A6BO_OndeStation {
  implicit val read: Reads[A6BO_OndeStation] = Jsonx.formatCaseClass[A6BO_OndeStation]
}
