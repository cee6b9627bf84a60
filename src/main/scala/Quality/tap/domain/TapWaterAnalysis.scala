package Quality.tap.domain

import java.text.NumberFormat
import java.util.Locale

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import Quality.ades.model.Analysis
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._
import _root_.util.JobParametersUtil
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.utils.DateTimeFormatUtil._
import fr.aquasys.utils.JobLogUtil

import scala.util.Try

case class TapWaterAnalysis(
   ref: String, // Id unique de l'analyse dans BD source
   code: Option[String], // Code permettant d'identifier l'analyse au sein du laboratoire d'analyse
   refEchantLabo: Option[String], // Identifiant de l'échantillon au laboratoire (Longueur maximale = 20)
   dateReceptEchant: Option[DateTime], // Date de réception de l'échantillon au laboratoire
   cdlab: Option[String], // Nom du laboratoire ayant réalisé l'analyse
   labSiret: Option[String], // Numéro siret du laboratoire ayant réalisé l'analyse
   cdtypeanalyse: Option[String], // Code de la nature de l'analyse (sandre)
   analysecdorga: Option[String], // Code sandre du producteur de la donnée
   date: Option[DateTime], // Date d'analyse
   insituana: String, // Code indiquant si l'analyse est faite in situ ou non
   cdparam: String, // Code sandre du paramètre analysé (sandre)
   cdparamSE: String, // Nom du paramètre analysé
   rqana: String, // Valeur du résultat de l'analyse
   rssigne: Option[String], // Signe du résultat
   rsana: String, // (Non utilisé) Valeur numérique épurée du résultat de l'analyse (sans signe)
   cdUnitRefSE: String, // Symbole utilisé pour représenter l'unité de mesure
   cdUnitRef: String, // Code de l'unité de mesure
   cdfractionanalyse: Option[String], // Code sandre de la fraction analysée (sandre)
   sandreLab: Option[String], // Nom du laboratoire ayant réalisé l'analyse
   representativite: Option[String] // Evaluation de la représentativité du résultat de la mesure (sandre)
 ) {
  def toAnalysis(
                  prelevementId: Double,
                  qualitometerId: Double,
                  laboId : Option[Double],
                  fractionSupport: Map[String, String],
                  jobExecutionId : Some[Long],
                  qualitoCode : String,
                  defaultProducer : Option[/* intervener */ Double])(implicit JobLogUtil: JobLogUtil) = {
    // (résultat, code remarque, le résultat est une limite de quantification)
    val res: (Option[Double], Option[String], Boolean) = rqana.headOption match {
      case Some(letter) => letter match {
        // "<0,5" gives (0.5, "10", true): the value is a quantification limit. An unparseable "<"
        // value becomes 0 with remark "2", and nothing is logged.
        case '<' => Try(TapWaterAnalysis.format.parse(rqana.substring(1).trim).doubleValue).toOption match {
          case Some(value) => (Some(value), Some("10"), true);
          case None => (Some(0D), Some("2"), false);
        }
        // ">2" gives (2.0, "3", false); unlike "<", a parse failure here logs an error and leaves
        // the result empty.
        case '>' => Try(TapWaterAnalysis.format.parse(rqana.substring(1).trim).doubleValue).toOption match {
          case Some(value) => (Some(value), Some("3"), false);
          case None => {
            JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Error parsing rqana : " + rqana, qualitoCode, "")
            (None, Some("0"), false);
          }
        }
        // Only the exact text "#VALUE!" is accepted without an error log.
        case '#' => rqana match {
          case "#VALUE!" => (None, Some("0"), false);
          case _ => {
            JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Error parsing rqana : " + rqana, qualitoCode, "")
            (None, Some("0"), false);
          }
        }
        case 'I' => (None, Some("5"), false)
        // The match is case-sensitive: only "Absence" and "ABSENCE" map to remark "4"; any other
        // word starting with 'A' is logged as an error.
        case 'A' => rqana match {
          case "Absence" => (None, Some("4"), false);
          case "ABSENCE" => (None, Some("4"), false);
          case _ => {
              JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Error parsing rqana : " + rqana, qualitoCode, "")
              (None, Some("0"), false);
            }
        }
        case 'P' => (None, Some("4"), false)
        case 'D' => (None, Some("0"), false)
        case 'T' => (None, Some("7"), false)
        case 't' => (None, Some("7"), false)
        case '?' => (None, Some("0"), false)
        case 'O' => (None, Some("0"), false)
        case 'N' => (None, Some("0"), false)
        case 'E' => (None, Some("0"), false)
        // Any other first character, including digits and '-', goes through the number parser with
        // remark "1".
        case _ => Try(TapWaterAnalysis.format.parse(rqana).doubleValue).toOption match {
          case Some(value) => (Some(value), Some("1"), false);
          case None => {
            JobParametersUtil.jobLog(jobExecutionId, JobState.ERROR, "Error parsing rqana : " + rqana, qualitoCode, "")
            (None, Some("0"), false);
          }
        }
      }
      // An empty rqana is logged only as a warning.
      case None => {
        JobParametersUtil.jobLog(jobExecutionId, JobState.WARNING, "Empty rqana", qualitoCode, "")
        (None, Some("0"), false);
      }
    }
    // numlabo is cut to at most 20 characters. quantitationLimit is set only for the '<' case.
    Analysis(
      id = 0.0,
      prelevementId = prelevementId,
      qualitometerId = qualitometerId,
      labo = laboId,
      numlabo = refEchantLabo.map(s => s.substring(0, Math.min(s.length, 20))),
      referencelabo = code,
      analysisDate = date,
      analysisHour = date,
      result = res._1,
      remark = res._2,
      jobexecutionid = jobExecutionId,
      location = insituana match {
        case "L" => Some("2")
        case "T" => Some("1")
        case _ => None
      },
      parameter = Some(cdparam),
      unit = Some(cdUnitRef),
      support = cdfractionanalyse match {
        // A fraction code missing from fractionSupport leaves support empty. With no fraction
        // code, support "3" and fraction "23" are used.
        case Some(code) => fractionSupport.get(code)
        case None => Some("3")
      },
      fraction =
        if(cdfractionanalyse.isDefined) cdfractionanalyse
        else Some("23"),
      status = Some("2"),
      qualification = Some("1"),
      quantitationLimit = if(res._3) res._1 else None,
      producer = defaultProducer
    )
  }
}

object TapWaterAnalysis {

  implicit val writes: Format[TapWaterAnalysis] = Jsonx.formatCaseClass[TapWaterAnalysis]
  /**
   * Expects {"licence", "data", "fields"}, where "fields" may be missing or null. "data" is read
   * with the Format above.
   */
  implicit val reads: Reads[(String, TapWaterAnalysis, Option[Seq[String]])] = (
      (JsPath \ "licence").read[String] and
      (JsPath \ "data").read[TapWaterAnalysis] and
      (JsPath \ "fields").readNullable[Seq[String]]
    ).tupled

  /**
   * French locale, so a comma is the decimal separator: "0,5" parses to 0.5. parse reads only a
   * leading number, so "12abc" gives 12, not a failure.
   */
  val format: NumberFormat = java.text.NumberFormat.getInstance(Locale.FRANCE);

}
