// Stands in for the play-geojson library (au.id.jazzy.play.geojson, not served by Maven Central): the GeoJSON
// feature collections of points that util.AddressUtils reads, with longitude/latitude coordinates.
package au.id.jazzy.play.geojson

import play.api.libs.json._

/** A coordinate reference system: how one position is read from its JSON array. */
trait CrsFormat[C] {
  def reads: Reads[C]
}

case class LngLat(lng: Double, lat: Double)

object LngLat {
  implicit val lngLatCrs: CrsFormat[LngLat] = new CrsFormat[LngLat] {
    val reads: Reads[LngLat] = Reads {
      case JsArray(values) if values.length >= 2 =>
        (values(0).validate[Double], values(1).validate[Double]) match {
          case (JsSuccess(lng, _), JsSuccess(lat, _)) => JsSuccess(LngLat(lng, lat))
          case _ => JsError("Position of numbers expected")
        }
      case _ => JsError("Position expected")
    }
  }
}

sealed trait Geometry[C]

case class Point[C](coordinates: C) extends Geometry[C]

/** Any other geometry type, kept as read. */
case class OtherGeometry[C](json: JsValue) extends Geometry[C]

object Geometry {
  def geometryReads[C](crs: CrsFormat[C]): Reads[Geometry[C]] = Reads { json =>
    (json \ "type").validate[String].flatMap {
      case "Point" => (json \ "coordinates").validate(crs.reads).map(Point(_))
      case _ => JsSuccess(OtherGeometry[C](json))
    }
  }
}

object Point {
  implicit def pointReads[C](implicit crs: CrsFormat[C]): Reads[Point[C]] = Reads { json =>
    Geometry.geometryReads(crs).reads(json).flatMap {
      case p: Point[C] => JsSuccess(p)
      case _ => JsError("Point expected")
    }
  }
}

case class Feature[C](geometry: Geometry[C], properties: Option[JsObject] = None, id: Option[JsValue] = None)

object Feature {
  def featureReads[C](crs: CrsFormat[C]): Reads[Feature[C]] = Reads { json =>
    for {
      geometry <- (json \ "geometry").validate(Geometry.geometryReads(crs))
      properties <- (json \ "properties").validateOpt[JsObject]
    } yield Feature(geometry, properties, (json \ "id").toOption)
  }
}

case class FeatureCollection[C](features: Seq[Feature[C]])

object FeatureCollection {
  def featureCollectionReads[C](crs: CrsFormat[C]): Reads[FeatureCollection[C]] =
    (JsPath \ "features").read(Reads.seq(Feature.featureReads(crs))).map(FeatureCollection(_))
}
