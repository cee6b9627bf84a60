/*
 * Wraps a sequence of ResultSurval records and derives a Play JSON Format for the wrapper.
 */
package Quality.quadrige.model

case class DataResultSurval (
  data: Seq[ResultSurval]
)

object DataResultSurval {
  
  implicit val format: play.api.libs.json.Format[Quality.quadrige.model.DataResultSurval] = {
    import ai.x.play.json.Encoders.encoder
    import ai.x.play.json.Jsonx
    // Derivation needs an implicit Format for ResultSurval to be in scope.
    Jsonx.formatCaseClass[DataResultSurval]
  }
  
}
