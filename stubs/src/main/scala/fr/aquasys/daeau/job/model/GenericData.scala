// Stand-in for the maker's library fr.aquasys (not available): one measure as the import jobs hand it to the
// chronicle DAOs, and the installation analysis it can be turned into.
package fr.aquasys.daeau.job.model

import fr.aquasys.daeau.iaeau.model.PredMeasure
import org.joda.time.DateTime
import play.api.libs.json._

/**
 * The callers build it in several vocabularies: positionally (startDate, endDate, value, dataType, status, ...), or by
 * the names measureDate/measureTime/valueType (SEBA files) or result/codeMesure/codePoint (CSV files). The companion's
 * apply folds those names into the first fifteen fields, which are the ones the DAOs read.
 */
case class GenericData(startDate: DateTime = null,
                       endDate: DateTime = null,
                       value: Option[Double] = None,
                       dataType: Int = GenericData.NoType,
                       status: Option[Int] = None,
                       qualification: Option[Int] = None,
                       obtainingMode: Option[Int] = None,
                       producer: Option[Int] = None,
                       validator: Option[Int] = None,
                       manager: Option[Int] = None,
                       nature: Option[String] = None,
                       initialPoint: Option[Int] = None,
                       unit: Option[String] = None,
                       simulationDate: Option[DateTime] = None,
                       codepoint: Option[Int] = None,
                       stationId: Option[Int] = None,
                       integrationId: Int = GenericData.NoType,
                       measureDate: DateTime = null,
                       measureTime: DateTime = null,
                       valueType: Int = GenericData.NoType,
                       result: Option[Double] = None,
                       codeMesure: Int = GenericData.NoType,
                       codePoint: Option[Int] = None,
                       producerDepartment: Option[Int] = None,
                       validatorDepartment: Option[String] = None) {
  /** The measure's day (and time). */
  def date: DateTime = startDate

  /** The measure's time of day. */
  def hour: DateTime = endDate

  def toInstallationData: InstallationData = InstallationData(date, value, dataType, unit)

  def toPred(stationId: Int, source: String, jobExecutionId: Long): PredMeasure =
    PredMeasure(stationId, dataType, simulationDate.getOrElse(date), date, value, source, Some(jobExecutionId))
}

object GenericData {
  /** Marks an Int field left unset. */
  val NoType: Int = Int.MinValue

  def apply(startDate: DateTime = null,
            endDate: DateTime = null,
            value: Option[Double] = None,
            dataType: Int = GenericData.NoType,
            status: Option[Int] = None,
            qualification: Option[Int] = None,
            obtainingMode: Option[Int] = None,
            producer: Option[Int] = None,
            validator: Option[Int] = None,
            manager: Option[Int] = None,
            nature: Option[String] = None,
            initialPoint: Option[Int] = None,
            unit: Option[String] = None,
            simulationDate: Option[DateTime] = None,
            codepoint: Option[Int] = None,
            stationId: Option[Int] = None,
            integrationId: Int = GenericData.NoType,
            measureDate: DateTime = null,
            measureTime: DateTime = null,
            valueType: Int = GenericData.NoType,
            result: Option[Double] = None,
            codeMesure: Int = GenericData.NoType,
            codePoint: Option[Int] = None,
            producerDepartment: Option[Int] = None,
            validatorDepartment: Option[String] = None): GenericData = {
    val start = Option(startDate).orElse(Option(measureDate)).orElse(Option(measureTime)).orNull
    new GenericData(start, Option(endDate).orElse(Option(measureTime)).getOrElse(start), value.orElse(result),
      Seq(dataType, valueType, codeMesure).find(_ != NoType).getOrElse(NoType), status, qualification, obtainingMode,
      producer, validator, manager, nature, initialPoint, unit, simulationDate, codepoint.orElse(codePoint), stationId,
      integrationId, measureDate, measureTime, valueType, result, codeMesure, codePoint, producerDepartment, validatorDepartment)
  }

  implicit val writes: OWrites[GenericData] = OWrites { d =>
    def int(i: Int): Option[Int] = Some(i).filter(_ != NoType)

    JsObject(Seq(
      "date" -> Option(d.startDate).map(_.getMillis).map(JsNumber(_)),
      "hour" -> Option(d.endDate).map(_.getMillis).map(JsNumber(_)),
      "value" -> d.value.map(JsNumber(_)),
      "dataType" -> int(d.dataType).map(JsNumber(_)),
      "status" -> d.status.map(JsNumber(_)),
      "qualification" -> d.qualification.map(JsNumber(_)),
      "obtainingMode" -> d.obtainingMode.map(JsNumber(_)),
      "producer" -> d.producer.map(JsNumber(_)),
      "validator" -> d.validator.map(JsNumber(_)),
      "manager" -> d.manager.map(JsNumber(_)),
      "nature" -> d.nature.map(JsString),
      "initialPoint" -> d.initialPoint.map(JsNumber(_)),
      "unit" -> d.unit.map(JsString),
      "simulationDate" -> d.simulationDate.map(s => JsNumber(s.getMillis)),
      "codepoint" -> d.codepoint.map(JsNumber(_)),
      "stationId" -> d.stationId.map(JsNumber(_)),
      "integrationId" -> int(d.integrationId).map(JsNumber(_))
    ).collect { case (key, Some(json)) => key -> json })
  }
}

/** One analysis of an installation (INST_ANALYSES): the parameter code is the data type. */
case class InstallationData(date: DateTime, value: Option[Double], dataType: Int, unit: Option[String])
