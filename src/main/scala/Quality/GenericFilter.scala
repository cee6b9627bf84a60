/*
 * Carries a set of optional filter criteria and the Play JSON format that reads and writes them,
 * so a caller can leave out any criterion.
 */
package Quality

import play.api.libs.json._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

/**
 * Every field defaults to None, so `GenericFilter()` sets no criteria.
 */
case class GenericFilter(
                          dataIntegration: Option[String] = None,
                          sampler: Option[Int] = None,
                          producer: Option[Int] = None,
                          labo: Option[Int] = None,
                          support: Option[Int] = None,
                          fraction: Option[Int] = None,
                          status: Option[Int] = None,
                          qualification: Option[Int] = None,
                          campaignId: Option[Int] = None,
                          excludedProducers: Option[Seq[Int]] = None
                        )

object GenericFilter{
  /**
   * Sitting in the companion object, this format is found implicitly wherever a
   * `Format[GenericFilter]` is needed, with no import.
   */
  implicit val format: Format[GenericFilter] = Jsonx.formatCaseClass[GenericFilter]
}
