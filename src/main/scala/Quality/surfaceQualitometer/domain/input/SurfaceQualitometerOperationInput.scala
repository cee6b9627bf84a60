/*
 * Builds a surface water quality operation from a JSON array whose 26 entries are read by
 * position, not by key. The positions are parsed by two tuple readers and merged into one case
 * class by a single function, and that function is what the implicit reads uses. Epoch-millisecond
 * numbers become Joda DateTimes, and the four fields with no matching position are left as None.
 * Writing instead goes through a macro-built format that emits a JSON object keyed by field names,
 * so what is written does not have the array shape that reads expects.
 */
package Quality.surfaceQualitometer.domain.input

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Format, JsPath, Reads}
import play.api.libs.functional.syntax._

/**
 * Only dateOperation and sampleCode are required, so a valid input needs at least those two values
 * and every other field defaults to None.
 */
case class SurfaceQualitometerOperationInput(
                                                dateOperation: DateTime,
                                                stationCode: Option[String] = None,
                                                stationName: Option[String] = None,
                                                xCoordinate: Option[Double] = None,
                                                yCoordinate: Option[Double] = None,
                                                xSampleCoordinate: Option[Double] = None,
                                                ySampleCoordinate: Option[Double] = None,
                                                projectionCode: Option[Int] = None,
                                                supportCode: Option[Int] = None,
                                                methodCode: Option[Int] = None,
                                                endDate: Option[DateTime] = None,
                                                verticalAreaProspectedCode: Option[String] = None,
                                                depth: Option[Double] = None,
                                                difficultyCode: Option[Int] = None,
                                                accreditationCode: Option[Int] = None,
                                                agreement: Option[String] = None,
                                                finalityCode: Option[Int] = None,
                                                comment: Option[String] = None,
                                                networkCode: Option[String] = None,
                                                networkName: Option[String] = None,
                                                producerCode: Option[String] = None,
                                                producerName: Option[String] = None,
                                                samplerCode: Option[String] = None,
                                                samplerName: Option[String] = None,
                                                campaignId: Option[Double] = None,
                                                analysis: Option[Seq[SurfaceQualitometerAnalysisInput]] = None,
                                                sampleCode: String,
                                                localisation: Option[String] = None,
                                                codePoint: Option[String] = None,
                                                listMesureEnvironnementale: Option[Seq[QualitometerPointOperationsEnv]] = None
                                            )

/**
 * Keeps the positional array reader apart from the object-shaped writer that is derived from the
 * field names.
 */
object SurfaceQualitometerOperationInput {
  /**
   * Reads positions 0 to 15, and the tuple order must match the arguments given to apply in f.
   * Position 0 is mandatory, so an array without it gives a JsError. Any other missing,
   * out-of-range or null index reads as None.
   */
  val readsPart1: Reads[(Long, Option[String], Option[String], Option[Double], Option[Double],
    Option[Double], Option[Double], Option[Int], Option[Int], Option[Int], Option[Long], Option[String],
    Option[Double], Option[Int], Option[Int], Option[String])] =
    ((JsPath \ 0).read[Long] and
      (JsPath \ 1).readNullable[String] and
      (JsPath \ 2).readNullable[String] and
      (JsPath \ 3).readNullable[Double] and
      (JsPath \ 4).readNullable[Double] and
      (JsPath \ 5).readNullable[Double] and
      (JsPath \ 6).readNullable[Double] and
      (JsPath \ 7).readNullable[Int] and
      (JsPath \ 8).readNullable[Int] and
      (JsPath \ 9).readNullable[Int] and
      (JsPath \ 10).readNullable[Long] and
      (JsPath \ 11).readNullable[String] and
      (JsPath \ 12).readNullable[Double] and
      (JsPath \ 13).readNullable[Int] and
      (JsPath \ 14).readNullable[Int] and
      (JsPath \ 15).readNullable[String]).tupled

  /**
   * Reads positions 16 to 25, a second tuple because the 26 positions exceed the 22-element limit
   * of play-json's applicative builder. Position 24 is an optional array parsed with
   * SurfaceQualitometerAnalysisInput.reads. Position 25, the sample code, must be present as a
   * string.
   */
  val readsPart2: Reads[(Option[Int], Option[String],
    Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[Seq[SurfaceQualitometerAnalysisInput]], String)] =
    ((JsPath \ 16).readNullable[Int] and
      (JsPath \ 17).readNullable[String] and
      (JsPath \ 18).readNullable[String] and
      (JsPath \ 19).readNullable[String] and
      (JsPath \ 20).readNullable[String] and
      (JsPath \ 21).readNullable[String] and
      (JsPath \ 22).readNullable[String] and
      (JsPath \ 23).readNullable[String] and
      (JsPath \ 24).readNullable(Reads.seq(SurfaceQualitometerAnalysisInput.reads)) and
      (JsPath \ 25).read[String]).tupled

  /**
   * Merges the two parsed tuples into the case class, turning Long millisecond values into
   * DateTimes along the way.
   */
  val f: ((Long, Option[String], Option[String], Option[Double], Option[Double],
    Option[Double], Option[Double], Option[Int], Option[Int], Option[Int], Option[Long], Option[String],
    Option[Double], Option[Int], Option[Int], Option[String]),
    (Option[Int], Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[Seq[SurfaceQualitometerAnalysisInput]], String)) =>
    SurfaceQualitometerOperationInput = {
    // The type patterns are erased at runtime, so this case matches any pair and only restates the
    // tuple shapes.
    case (t1: (Long, Option[String], Option[String], Option[Double], Option[Double],
      Option[Double], Option[Double], Option[Int], Option[Int], Option[Int], Option[Long], Option[String], Option[Double], Option[Int],
      Option[Int], Option[String]),
      t2: (Option[Int], Option[String], Option[String], Option[String], Option[String], Option[String],
        Option[String], Option[String], Option[Seq[SurfaceQualitometerAnalysisInput]], String)) =>
      // The arguments line up one to one with fields: position 10 becomes endDate, 16
      // finalityCode, 23 samplerName and 24 analysis. campaignId has no position and is given
      // None, while localisation, codePoint and listMesureEnvironnementale keep their defaults.
      // For example, a value of 1500000000000 at position 0 becomes new DateTime(1500000000000) in
      // the default time zone.
      SurfaceQualitometerOperationInput.apply(
        new DateTime(t1._1), t1._2, t1._3, t1._4, t1._5, t1._6,
                        t1._7, t1._8, t1._9, t1._10, t1._11.map(new DateTime(_)), t1._12,
                        t1._13, t1._14, t1._15, t1._16,
        t2._1, t2._2, t2._3, t2._4, t2._5, t2._6,
                        t2._7, t2._8, None, t2._9, t2._10)
  }

  /**
   * Runs both part readers over the same array and passes their results to f, so an error in
   * either part fails the whole read.
   */
  implicit val reads: Reads[SurfaceQualitometerOperationInput] = (readsPart1 and readsPart2)(f)
  /**
   * Writing uses a Jsonx macro format that serialises by field name, including the fields that the
   * positional reads never fills.
   */
  implicit val writes: Format[SurfaceQualitometerOperationInput] = Jsonx.formatCaseClass[SurfaceQualitometerOperationInput]
}
