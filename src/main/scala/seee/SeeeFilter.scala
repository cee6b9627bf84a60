/*
 * Models a SeeeFilter as an immutable case class of optional settings, with JSON conversion
 * derived in its companion object. Callers either build it in Scala, relying on the defaults, or
 * read it from JSON through the implicit instances.
 */
package seee

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import constant.IntegrationType
import play.api.libs.json.{Format, Reads}

/**
 * Every field is an Option. When built in Scala without arguments, dataIntegration is
 * IntegrationType.DATA_INTEGRATION, parameterCodes and stationCodes are None, and each Boolean
 * flag is Some(false).
 */
case class SeeeFilter(
                       dataIntegration:Option[String] = Some(IntegrationType.DATA_INTEGRATION),
                       parameterCodes:Option[String] = None,
                       stationCodes:Option[Seq[String]] = None,
                       stationUpdate:Option[Boolean] = Some(false),
                       ibgdce:Option[Boolean] = Some(false),
                       mgce:Option[Boolean] = Some(false),
                       i2m2:Option[Boolean] = Some(false),
                       ipr:Option[Boolean] = Some(false),
                       iprPlus:Option[Boolean] = Some(false),
                       ibd:Option[Boolean] = Some(false),
                       iil:Option[Boolean] = Some(false),
                       ibmr:Option[Boolean] = Some(false),
                       iplac:Option[Boolean] = Some(false),
                       iphyge:Option[Boolean]= Some(false),
                       fictif:Option[Boolean] = Some(false),
                       ODInvertebres:Option[Boolean] = Some(false),
                     )

object SeeeFilter{
  /**
   * Jsonx derives both reading and writing from the case class fields, keyed by the field names as
   * written, for example ODInvertebres.
   */
  implicit val format:Format[SeeeFilter] = Jsonx.formatCaseClass[SeeeFilter]
  /**
   * Built by the same Jsonx derivation as format, but exposed only with the Reads type.
   */
  implicit val read:Reads[SeeeFilter] = Jsonx.formatCaseClass[SeeeFilter]
}
