// Stand-in for the maker's library fr.aquasys (not available): a quality operation to import
// (qualitometres_points_operations), with its sample, analyses and sampling point. The positions the callers leave
// None and whose meaning they don't show are named pN.
package fr.aquasys.daeau.quality.operation

import fr.aquasys.daeau.quality.chronicAnalysis.AnalysisImport
import fr.aquasys.daeau.quality.model.QualitometerPoint
import fr.aquasys.daeau.quality.sample.SampleImport
import org.joda.time.DateTime

case class CompleteOperationImport(operation: OperationImport, sample: SampleImport, anaList: Seq[AnalysisImport],
                                   point: Option[QualitometerPoint] = None, environmentalMeasures: Option[Seq[Any]] = None,
                                   p6: Option[Any] = None, p7: Option[Any] = None, rsx: Option[Seq[String]] = None,
                                   indices: Option[Any] = None)

case class OperationImport(qualitometer: Double, id: Double, date: DateTime, totalLength: Option[Double] = None,
                           flowWidth: Option[Double] = None, hour: Option[DateTime] = None, endDate: Option[DateTime] = None,
                           endHour: Option[DateTime] = None, comment: Option[String] = None, p10: Option[String] = None,
                           p11: Option[String] = None, p12: Option[String] = None, p13: Option[String] = None,
                           point: Option[Double] = None, p15: Option[String] = None, p16: Option[String] = None,
                           p17: Option[String] = None, producer: Option[Int] = None, producerCode: Option[String] = None,
                           producerName: Option[String] = None, sampler: Option[Int] = None, samplerCode: Option[String] = None,
                           samplerName: Option[String] = None, support: Option[Double] = None, method: Option[Int] = None,
                           methodCode: Option[String] = None, methodName: Option[String] = None, p28: Option[String] = None,
                           p29: Option[String] = None, p30: Option[String] = None, p31: Option[String] = None,
                           p32: Option[String] = None, p33: Option[String] = None, localization: Option[String] = None,
                           p35: Option[String] = None, p36: Option[String] = None, p37: Option[String] = None,
                           p38: Option[String] = None, p39: Option[String] = None, p40: Option[String] = None,
                           jobExecutionId: Option[Long] = None, p42: Option[String] = None, accreditation: Option[String] = None,
                           p44: Option[String] = None, campaign: Option[Double] = None, p46: Option[String] = None,
                           p47: Option[String] = None, weather: Option[String] = None, determiner: Option[Int] = None,
                           prl109: Option[String] = None, prl108: Option[String] = None, prl107: Option[String] = None,
                           contactPrev: Option[Double] = None, contactDeterminateur: Option[Double] = None,
                           prl102: Option[String] = None, network: Option[String] = None)
