// Stand-in for the maker's library fr.aquasys (not available): one analysis of a quality sample to import
// (analyses_<station code>); the fields after loginMaj are given by name only. The positions the callers leave None and whose meaning they don't show are named pN.
package fr.aquasys.daeau.quality.chronicAnalysis

import org.joda.time.DateTime

case class AnalysisImport(qualitometer: Double, id: Long, quantifiedValue: Double, rawValue: Double, sampleDate: Option[DateTime] = None,
                          analysisDate: Option[DateTime] = None, parameter: Option[String] = None,
                          parameterName: Option[String] = None, unit: Option[String] = None, unitName: Option[String] = None,
                          unitSymbol: Option[String] = None, result: Option[Double] = None, remark: Option[String] = None,
                          insitu: Option[String] = None, quantificationLimit: Option[Double] = None,
                          detectionLimit: Option[Double] = None, saturationThreshold: Option[Double] = None,
                          qualification: Option[String] = None, status: Option[String] = None, fraction: Option[String] = None,
                          fractionName: Option[String] = None, methodId: Option[Int] = None, methodCode: Option[String] = None,
                          methodName: Option[String] = None, laboId: Option[Int] = None, laboCode: Option[String] = None,
                          laboName: Option[String] = None, refLabo: Option[String] = None,
                          refAnalysisProducer: Option[String] = None, refSamplingLabo: Option[String] = None,
                          refSamplingProducer: Option[String] = None, p32: Option[String] = None,
                          commentSampling: Option[String] = None, receptionDate: Option[DateTime] = None,
                          accreditation: Option[String] = None, difficulty: Option[String] = None,
                          analysisComment: Option[String] = None, resultComment: Option[String] = None,
                          uncertainty: Option[Double] = None, solvent: Option[String] = None,
                          extractionMethod: Option[String] = None, extractionYield: Option[Double] = None,
                          filteredVolume: Option[Double] = None, p44: Option[String] = None, p45: Option[String] = None,
                          p46: Option[String] = None, refResult: Option[String] = None, jobExecutionId: Option[Long] = None,
                          p49: Option[String] = None, p50: Option[String] = None, loginMaj: Option[String] = None,
                          refExtAnalysisProducer: Option[DateTime] = None, accreditationCodePrelevement: Option[String] = None,
                          accreditationDatePrelevement: Option[DateTime] = None, producerAnalysis: Option[String] = None,
                          urgentAnalysis: Option[String] = None, qualificationComment: Option[String] = None,
                          codeSupport: Option[String] = None, idStation: Option[String] = None)
