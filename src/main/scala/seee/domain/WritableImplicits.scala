/*
 * Supplies implicit Play writers so results can be sent as HTTP bodies: any type with a JSON
 * Writes is sent as JSON, and multipart byte form data is sent as plain text.
 */
package seee.domain

import play.api.http.{ContentTypeOf, ContentTypes, Writeable}
import play.api.libs.json.Writes
import play.api.mvc.{Codec, MultipartFormData}

trait WritableImplicits {

  implicit def jsonWritable[A](implicit writes: Writes[A], codec: Codec): Writeable[A] = {
    implicit val contentType = ContentTypeOf[A](Some(ContentTypes.JSON))
    // Converts the value to a JsValue with writes, then reuses Play's JsValue writer to produce
    // bytes with the codec.
    Writeable(Writeable.writeableOf_JsValue.transform.compose(writes.writes))
  }

  implicit def writeable(implicit codec: Codec): Writeable[MultipartFormData[Array[Byte]]] = {
    Writeable((data: MultipartFormData[Array[Byte]]) =>
      codec.encode(data.toString()))
  }

  implicit def contentType(implicit codec: Codec): ContentTypeOf[MultipartFormData[Array[Byte]]] = {
    ContentTypeOf[MultipartFormData[Array[Byte]]](Some(ContentTypes.TEXT))
  }
}

object WritableImplicits extends WritableImplicits
