/*
 * Decodes JSON geometry shapes, holding polygon or multipolygon coordinate nesting, with readers
 * for one shape or a list.
 */
package city.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

case class CommonShape(shapeType: String, polygonCoordinates: Option[Seq[Seq[Seq[Double]]]] = None, multypolygonCoordinates: Option[Seq[Seq[Seq[Seq[Double]]]]] = None)

object CommonShape{
  implicit val read: Reads[CommonShape] = Jsonx.formatCaseClass[CommonShape]
  /**
   * Derives the list reader from the single-shape reader above.
   */
  implicit val reads = Reads.seq[CommonShape]
}
