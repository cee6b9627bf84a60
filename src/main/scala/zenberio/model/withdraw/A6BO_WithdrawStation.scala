/*
 * Maps withdrawal station records between JSON and the installation model. The companion's reader
 * decodes each field separately through readField and gathers every failure into one JsError. It
 * builds the station only when no field failed. The writer emits the same keys and leaves out
 * empty values. A decoded station either becomes a new InstallationInput or is merged into an
 * existing Installation, and both carry the implicit job execution id.
 */
package zenberio.model.withdraw

import java.io.{PrintWriter, StringWriter}

import ai.x.play.json.Encoders._
import ai.x.play.json.{JsLookupResultExtensions, OptionValidationDispatcher}
import fr.aquasys.utils.DateTimeFormatUtil._
import solviVia.model.{Installation, InstallationInput}
import org.joda.time.DateTime
import play.api.libs.json._

/**
 * Only stationCode is required; every other field defaults to None, so a station can be built from
 * its code alone.
 */
case class A6BO_WithdrawStation (stationCode: String, name: Option[String] = None, beginDateMeasure: Option[DateTime] = None,
                                 endDateMeasure: Option[DateTime] = None, coordinatePrecisionCode: Option[Int] = None,
                                 coordinatePrecisionLabel: Option[String] = None, comment: Option[String] = None,
                                 secondLevelUseCode: Option[String] = None, secondLevelUseLabel: Option[String] = None,
                                 cityCode: Option[String] = None, cityName: Option[String] = None,
                                 departmentCode: Option[String] = None, departmentName: Option[String] = None,
                                 environmentTypeCode: Option[String] = None, environmentTypeLabel: Option[String] = None,
                                 hydrographicEntityRiverCode: Option[String] = None, hydrographicEntityLakeCode: Option[String] = None,
                                 seaOceanCode: Option[String] = None, hydrogeologicalEntityCode: Option[String] = None,
                                 xCoordinate: Option[Double] = None, yCoordinate: Option[Double] = None,
                                 samplingPoints: Option[Seq[String]] = None) {
  /**
   * Builds a fresh input with installation type fixed at 7. cityCode fills both townCode and
   * declarationTownCode, beginDateMeasure becomes creationDate, and the Long job id is narrowed
   * with toInt.
   */
  def toInstallationInput()(implicit jobExecutionId: Long): InstallationInput = {
    InstallationInput(code = Some(stationCode), name = name, installationType = Some(7), x = xCoordinate, y = yCoordinate,
      townCode = cityCode, declarationTownCode = cityCode, comments = comment, creationDate = beginDateMeasure,
      endDate = endDateMeasure, jobExecutionId = Some(jobExecutionId.toInt))
  }

  /**
   * Returns a new Installation that keeps the existing id, code and every field the station does
   * not carry. It overwrites name, type, creation date, coordinates, both town codes, comment, end
   * date and job id. Station values replace stored ones even when they are None, so a station
   * without a name clears the stored name. Arguments are positional, so their order must follow
   * the Installation constructor.
   */
  def update(installation: Installation)(implicit jobExecutionId: Long): Installation = {
    Installation(installation.id, installation.code, name, Some(7), installation.descriptive, beginDateMeasure, xCoordinate,
      yCoordinate, installation.projection, installation.mnemonic, cityCode, cityCode, installation.address,
      installation.altitude, comment, installation.declarationDate, installation.declarationNumber, endDateMeasure,
      installation.closeComment, installation.updateLogin, installation.updateDate, installation.confidential,
      installation.executionModeCode, installation.stateCode, installation.ownerCode, installation.dataOrigin,
      installation.exploitationCode, Some(jobExecutionId.toInt), installation.manufacturer, installation.designation,
      installation.status, installation.statusLogin, installation.statusDate)
  }
}

object A6BO_WithdrawStation {
  /**
   * Declared as Reads but built as an OFormat, so the same object also holds the matching writes
   * below.
   */
  implicit val read: Reads[A6BO_WithdrawStation] = new OFormat[A6BO_WithdrawStation]{
    // Reads one field; a missing Option field gives None, otherwise an unresolved path reports its own error
    private def readField[T](json: JsValue, field: String)(implicit dispatcher: OptionValidationDispatcher[T]): JsResult[T] = {
      val path = JsPath \ field
      // Checks that the raw field name resolves to exactly one value; this result is only
      // consulted when decoding fails.
      val resolved = path.asSingleJsResult(json)
      // The lookup key goes through encoder.encode, while repath reports any failure under the
      // unencoded field path.
      val result = (json \ encoder.encode(field)).validateAuto[T].repath(path)
      // A successful decode always wins; on failure, an error from resolving the raw path takes
      // precedence over the decode error. With {"xCoordinate":"abc"} the path resolves, so the
      // type error from result is returned. With stationCode absent, the path error is returned
      // instead.
      if (result.isSuccess) result else resolved.flatMap(_ => result)
    }

    override def reads(json: JsValue): JsResult[A6BO_WithdrawStation] = {
      val stationCodeResult = readField[String](json, "stationCode")
      val nameResult = readField[Option[String]](json, "name")
      val beginDateMeasureResult = readField[Option[DateTime]](json, "beginDateMeasure")
      val endDateMeasureResult = readField[Option[DateTime]](json, "endDateMeasure")
      val coordinatePrecisionCodeResult = readField[Option[Int]](json, "coordinatePrecisionCode")
      val coordinatePrecisionLabelResult = readField[Option[String]](json, "coordinatePrecisionLabel")
      val commentResult = readField[Option[String]](json, "comment")
      val secondLevelUseCodeResult = readField[Option[String]](json, "secondLevelUseCode")
      val secondLevelUseLabelResult = readField[Option[String]](json, "secondLevelUseLabel")
      val cityCodeResult = readField[Option[String]](json, "cityCode")
      val cityNameResult = readField[Option[String]](json, "cityName")
      val departmentCodeResult = readField[Option[String]](json, "departmentCode")
      val departmentNameResult = readField[Option[String]](json, "departmentName")
      val environmentTypeCodeResult = readField[Option[String]](json, "environmentTypeCode")
      val environmentTypeLabelResult = readField[Option[String]](json, "environmentTypeLabel")
      val hydrographicEntityRiverCodeResult= readField[Option[String]](json, "hydrographicEntityRiverCode")
      val hydrographicEntityLakeCodeResult = readField[Option[String]](json, "hydrographicEntityLakeCode")
      val seaOceanCodeResult = readField[Option[String]](json, "seaOceanCode")
      val hydrogeologicalEntityCodeResult = readField[Option[String]](json, "hydrogeologicalEntityCode")
      val xCoordinateResult = readField[Option[Double]](json, "xCoordinate")
      val yCoordinateResult = readField[Option[Double]](json, "yCoordinate")
      val samplingPointsResult = readField[Option[Seq[String]]](json, "samplingPoints")

      // Every field result is computed before anything is built, so a single JsError lists all bad
      // fields rather than stopping at the first one.
      val errors = Seq(stationCodeResult, nameResult, beginDateMeasureResult, endDateMeasureResult, coordinatePrecisionCodeResult,
        coordinatePrecisionLabelResult, commentResult, secondLevelUseCodeResult, secondLevelUseLabelResult, cityCodeResult,
        cityNameResult, departmentCodeResult, departmentNameResult, environmentTypeCodeResult, environmentTypeLabelResult,
        hydrographicEntityRiverCodeResult, hydrographicEntityLakeCodeResult, seaOceanCodeResult, hydrogeologicalEntityCodeResult,
        xCoordinateResult, yCoordinateResult, samplingPointsResult)
        .collect{case JsError(e) => e}.flatten

      if (errors.isEmpty) {
        try {
          // Each .get is reached only when errors is empty, so every result here is a JsSuccess.
          JsSuccess(A6BO_WithdrawStation(stationCodeResult.get, nameResult.get, beginDateMeasureResult.get, endDateMeasureResult.get,
            coordinatePrecisionCodeResult.get, coordinatePrecisionLabelResult.get, commentResult.get, secondLevelUseCodeResult.get,
            secondLevelUseLabelResult.get, cityCodeResult.get, cityNameResult.get, departmentCodeResult.get, departmentNameResult.get,
            environmentTypeCodeResult.get, environmentTypeLabelResult.get, hydrographicEntityRiverCodeResult.get,
            hydrographicEntityLakeCodeResult.get, seaOceanCodeResult.get, hydrogeologicalEntityCodeResult.get, xCoordinateResult.get,
            yCoordinateResult.get, samplingPointsResult.get))
        } catch {
          // An IllegalArgumentException thrown while building the station becomes a JsError. Its
          // message is the full printed stack trace, and the exception itself is kept as the error
          // argument.
          case e: IllegalArgumentException =>
            val sw = new StringWriter
            val pw = new PrintWriter(sw)
            e.printStackTrace(pw)

            JsError(JsonValidationError(sw.toString, e))
        }
      } else {
        JsError(errors)
      }
    }

    // Drops every field whose value serialises to JsNull, so None fields are absent from the
    // output instead of written as null. Each remaining key is then passed through encoder.encode,
    // the same way the reader encodes keys before lookup.
    override def writes(a6boWithdrawStation: A6BO_WithdrawStation): JsObject = JsObject(Seq(
      "stationCode"-> Json.toJson(a6boWithdrawStation.stationCode),
      "name"-> Json.toJson(a6boWithdrawStation.name),
      "beginDateMeasure"-> Json.toJson(a6boWithdrawStation.beginDateMeasure),
      "endDateMeasure"-> Json.toJson(a6boWithdrawStation.endDateMeasure),
      "coordinatePrecisionCode"-> Json.toJson(a6boWithdrawStation.coordinatePrecisionCode),
      "coordinatePrecisionLabel"-> Json.toJson(a6boWithdrawStation.coordinatePrecisionLabel),
      "comment"-> Json.toJson(a6boWithdrawStation.comment),
      "secondLevelUseCode"-> Json.toJson(a6boWithdrawStation.secondLevelUseCode),
      "secondLevelUseLabel"-> Json.toJson(a6boWithdrawStation.secondLevelUseLabel),
      "cityCode"-> Json.toJson(a6boWithdrawStation.cityCode),
      "cityName"-> Json.toJson(a6boWithdrawStation.cityName),
      "departmentCode"-> Json.toJson(a6boWithdrawStation.departmentCode),
      "departmentName"-> Json.toJson(a6boWithdrawStation.departmentName),
      "environmentTypeCode"-> Json.toJson(a6boWithdrawStation.environmentTypeCode),
      "environmentTypeLabel"-> Json.toJson(a6boWithdrawStation.environmentTypeLabel),
      "hydrographicEntityRiverCode"-> Json.toJson(a6boWithdrawStation.hydrographicEntityRiverCode),
      "hydrographicEntityLakeCode"-> Json.toJson(a6boWithdrawStation.hydrographicEntityLakeCode),
      "seaOceanCode"-> Json.toJson(a6boWithdrawStation.seaOceanCode),
      "hydrogeologicalEntityCode"-> Json.toJson(a6boWithdrawStation.hydrogeologicalEntityCode),
      "xCoordinate"-> Json.toJson(a6boWithdrawStation.xCoordinate),
      "yCoordinate"-> Json.toJson(a6boWithdrawStation.yCoordinate),
      "samplingPoints"-> Json.toJson(a6boWithdrawStation.samplingPoints)
    ).filterNot(_._2.equals(JsNull)).map(field => encoder.encode(field._1) -> field._2))
  }
  /**
   * Reads a JSON array of stations by applying read to each element; the whole array fails if any
   * element fails.
   */
  implicit val reads: Reads[Seq[A6BO_WithdrawStation]] = Reads.seq[A6BO_WithdrawStation](read)
}
