/*
 * Describes a point attached to a qualitometer, with optional depth range, validity period and
 * comment, converted to and from JSON through Play's macros.
 */
package Quality.ades.model

import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Json, Writes}

/**
 * Only codequalitometre is required; Option fields missing from incoming JSON read as None.
 */
case class QualitometerPointInput (
                                  codequalitometre: Double,
                                  codepoint: Option[Double] = None,
                                  startDepth: Option[Double] = None,
                                  endDepth: Option[Double] = None,
                                  start: Option[DateTime] = None,
                                  end: Option[DateTime] = None,
                                  comment: Option[String] = None
                                  )

object QualitometerPointInput{
  implicit val reads = Json.reads[QualitometerPointInput]
  /**
   * Fields that are None are left out of the written JSON object.
   */
  implicit val wites: Writes[QualitometerPointInput] = Json.writes[QualitometerPointInput]
}
