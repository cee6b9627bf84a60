/*
 * Converts points between coordinate reference systems with proj4j and averages polygon vertices.
 * convertCoordinate builds both systems by name from the shared factory, transforms the point, and
 * reads the result from a fresh coordinate. convertEPSG3857ToWgs84 is the same call with fixed
 * codes.
 */
package util

import org.locationtech.proj4j._

object CoordinatesUtils {
  val factory = new CRSFactory()

  // Get a centroid from a given polygon
  def centroid(polygon: Seq[Seq[Double]]): (Double, Double) = {
    val pointCount = polygon.length

    // Adds the first and second value of each vertex, then divides by the vertex count. For
    // example, [[0,0],[2,4]] gives (1.0, 2.0). An empty polygon divides by zero and yields NaN for
    // both values.
    val (x, y) = polygon.foldLeft((0.0, 0.0))((tuple, points) =>(tuple._1 + points(0), tuple._2 + points(1)))
    (x/pointCount,y/pointCount)
  }

  def convertEPSG3857ToWgs84(xCoordinateInput: Double, yCoordinateInput: Double): (Double, Double) = {
    convertCoordinate(xCoordinateInput, yCoordinateInput, "EPSG:3857", "EPSG:4326")
  }

  def createCoordinateSystem(value: String): CoordinateReferenceSystem = {
    factory.createFromName(value)
  }

  def convertCoordinate(
                         xCoordinateInput: Double,  yCoordinateInput: Double, sourceEPSG: String, outputEPSG: String): (Double, Double) = {
    val sourceCRS: CoordinateReferenceSystem = createCoordinateSystem(sourceEPSG)
    val targetCRS: CoordinateReferenceSystem = createCoordinateSystem(outputEPSG)
    val transform: CoordinateTransform = new BasicCoordinateTransform(sourceCRS, targetCRS)
    val srcCoord: ProjCoordinate = new ProjCoordinate(xCoordinateInput, yCoordinateInput)
    val dstCoord = new ProjCoordinate()
    transform.transform(srcCoord, dstCoord)
    (dstCoord.x, dstCoord.y)
  }

}
