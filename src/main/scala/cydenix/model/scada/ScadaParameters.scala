package cydenix.model.scada

import cydenix.model.CSVDataColumn
import play.api.libs.json.{Json, Reads}

/**
  * SCADA input parameters.
  *
  * @param directory   Optional path to the data files
  * @param filter      Optional filter to apply to directory matching
  * @param stationCode Station code
  * @param factor      Optional factor to apply to the data
  * @param offset      Optional offset to apply to the data
  * @param data        A list of data column details to enable processing
  * @param dateColumn  Optional index of the date column
  * @param hourColumn  Optional index of the hour column
  */
case class ScadaParameters(directory: Option[String],
                           filter: Option[String],
                           stationCode: String,
                           factor: Option[Double],
                           offset: Option[Double],
                           data: Seq[CSVDataColumn],
                           dateColumn: Option[Int],
                           hourColumn: Option[Int])

object ScadaParameters {
  /**
   * Keys must match the parameter names exactly. Missing or null Option fields read as None, but a
   * missing stationCode or data fails the whole read. Needs an implicit Reads for CSVDataColumn in
   * scope.
   */
  implicit val jsonReads: Reads[ScadaParameters] = Json.reads[ScadaParameters]
}
