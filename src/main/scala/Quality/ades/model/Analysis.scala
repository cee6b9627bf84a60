package Quality.ades.model

import Quality.surfaceQualitometer.domain.input.SurfaceQualitometerAnalysisInput
import fr.aquasys.utils.DateUtil
import org.joda.time.DateTime

import scala.util.Try
import scala.xml.Node

/**
 *
 *
 * @param id an unique identifiant of the analysis
 * @param prelevementId the sample id
 * @param qualitometerId the qualitometer id linked to the analysis
 * @param analysisDate the analysis date
 * @param analysisHour the analysis hour
 * @param producer reference of the producer responsible for the analysis
 * @param labo the identifier code of the laboratory who make the analysis
 * @param numlabo the identifier of the laboratory analysis
 * @param referencelabo the reference of the laboratory analysis
 * @param accreditation the accreditation code of the analysis
 * @param result the analysis result numeric value
 * @param parameter the measured parameter code
 * @param unit the unit associated to the analysis result
 * @param remark code to precise measure
 * @param location the in-situ analysis code
 * @param trouble a remark attached to the analysis
 * @param qualification The validation state code of the data
 * @param method code corresponding to the reference method for parameter analysis
 * @param fraction code corresponding to the fraction analyzed from the sample
 * @param methodFraction the reference method used for preparation of analysed fraction
 * @param support the support code of analysis
 * @param status the status of the result of analysis
 * @param analysisComment a free text comment attached to the analysis
 * @param resultComment a free text comment attached to the result of the analysis
 */
case class Analysis (
  id: Double,
  prelevementId: Double,
  qualitometerId: Double,
  analysisDate: Option[DateTime] = None,
  analysisHour: Option[DateTime] = None,
  producer: Option[Double] = None,
  labo: Option[Double] = None,
  numlabo: Option[String] = None,
  referencelabo: Option[String] = None,
  accreditation: Option[String] = None,
  result: Option[Double] = None,
  parameter: Option[String] = None,
  unit: Option[String] = None,
  remark: Option[String] = None,
  location: Option[String] = None,
  trouble: Option[String] = None,
  qualification: Option[String] = None,
  method: Option[String] = None,
  fraction: Option[String] = None,
  methodFraction: Option[String] = None,
  support: Option[String] = None,
  status: Option[String] = None,
  analysisComment: Option[String] = None,
  resultComment: Option[String] = None,
  specimen: Option[Double] = None,
  uncertainty: Option[Double] = None,
  solvent: Option[String] = None,
  refResult: Option[Double] = None,
  quantitationLimit: Option[Double] = None,
  detectionLimit: Option[Double] = None,
  saturationThreshold: Option[Double] = None,
  filteredVolume: Option[Double] = None,
  jobexecutionid: Option[Long] = None,
  referenceproducteur: Option[String] = None,
  methodeextraction: Option[String] = None,
  rendementextraction: Option[Double] = None,
  volumefiltre: Option[Double] = None,
  coderesponsable: Option[Int] = None,
  numoperation: Option[String] = None,
  numdossier: Option[String] = None,
  profdebut: Option[Double] = None,
  proffin: Option[Double] = None)

object Analysis {

  import util.DateUtil._

  /**
   * Builds an Analysis from one ADES analysis XML node. The qualitometer and support come from the
   * given sample, not from the node; sample, producer, laboratory and specimen ids are supplied by
   * the caller.
   */
  def parseAdes(analysis: Node, sample: Sample, sampleId: Double, producerId: Option[Double],
                laboId: Option[Double], specimenId: Option[Double]): Analysis = {
    // Date and hour are read from separate elements. A missing or malformed value becomes None
    // instead of failing the whole record, and both are then handed to getFullDate.
    val dateFound = Try(dateFormater.parseDateTime((analysis \ "DateDebPrelevement").text)).toOption
    val hourFound = Try(hourFormater.parseDateTime((analysis \ "HeureDebPrelevement").text)).toOption
    val date = DateUtil.getFullDate(dateFound, hourFound)

    // The same combined date fills both analysisDate and analysisHour.
    new Analysis(
      id = 0,
      prelevementId = sampleId,
      qualitometerId = sample.qualitometer,
      analysisDate = date,
      analysisHour = date,
      producer = producerId,
      labo = laboId,
      accreditation = (analysis \ "AccreAna").headOption match {
        // headOption keeps "element absent" (None) apart from "element present but empty"
        // (Some("")). The plain Some(... .text) fields below always give Some, with an empty
        // string when the element is missing.
        case Some(accredition) => Some(accredition.text)
        case _ => None
      },
      result = Try((analysis \ "ResultatAnalyse").text.toDouble).toOption,
      parameter = Some((analysis \ "Parametre" \ "CdParametre").text),
      unit = Some((analysis \ "UniteMesure" \ "CdUniteReference").text),
      remark = Some((analysis \ "CdRemarque").text),
      location = Some((analysis \ "InSituAnalyse").text),
      trouble = (analysis \ "DifficulteAnalyse").headOption match {
        case Some(trouble) => Some(trouble.text)
        case _ => None
      },
      qualification = Some((analysis \ "ConformiteAcqAnalyse").text),
      method = Some((analysis \ "MethAna" \ "CdMethode").text),
      fraction = Some((analysis \ "FractionAnalysee" \ "CdFractionAnalysee").text),
      methodFraction = (analysis \ "MethFrac" \ "CdMethode").headOption match {
        case Some(methodFraction) => Some(methodFraction.text)
        case _ => None
      },
      support = sample.support,
      status = Some((analysis \ "StatutResAna").text),
      analysisComment = (analysis \ "ComAnalyse").headOption match {
        case Some(analysisComment) => Some(analysisComment.text)
        case _ => None
      },
      resultComment = (analysis \ "ComResultatAnalyse").headOption match {
        case Some(resultComment) => Some(resultComment.text)
        case _ => None
      },
      specimen = specimenId,
      uncertainty = Try((analysis \ "IncertAna").text.toDouble).toOption,
      solvent = (analysis \ "Solvant" \ "CdParametre").headOption match {
        case Some(solvent) => Some(solvent.text)
        case _ => None
      },
      refResult = Try((analysis \ "ResultatRefAnalyse").text.toDouble).toOption,
      quantitationLimit = Try((analysis \ "Lq").text.toDouble).toOption,
      detectionLimit = Try((analysis \ "Ld").text.toDouble).toOption,
      saturationThreshold = Try((analysis \ "Ss").text.toDouble).toOption,
      filteredVolume = Try((analysis \ "Vf").text.toDouble).toOption
    )
  }

  /**
   * Maps a surface qualitometer input line to an Analysis. Any value present on the input wins
   * over its default, and fields not set here stay None. For example, a qualification code of 3
   * with a default of Some("1") gives Some("3").
   */
  def toAnalysis(surfaceQualitometerAnalysisInput: SurfaceQualitometerAnalysisInput,
                 prelevementId: Double, qualitometerId: Double, producerId: Option[Double], laboId: Option[Double],
                 defaultLabo: Option[Double] = None, defaultStatus: Option[String] = None,
                 defaultQualification: Option[String] = None, defaultSupport: Option[String] = None,
                 defaultFraction: Option[String] = None, defaultProducer: Option[Double] = None): Analysis = {
    // Numeric fields left unparsed in parseAdes are simply taken from the input here, since the
    // input already carries typed values.
    Analysis(
      id = 0,
      prelevementId = prelevementId,
      qualitometerId = qualitometerId,
      analysisDate = surfaceQualitometerAnalysisInput.measureDate,
      analysisHour = surfaceQualitometerAnalysisInput.measureDate,
      producer = producerId orElse  defaultProducer,
      labo = laboId orElse defaultLabo,
      result = surfaceQualitometerAnalysisInput.measure,
      parameter = Some(surfaceQualitometerAnalysisInput.parameterCode),
      unit = surfaceQualitometerAnalysisInput.unitCode,
      remark = surfaceQualitometerAnalysisInput.remarkCode.map(_.toString),
      qualification = getValueAsString(surfaceQualitometerAnalysisInput.qualificationCode, defaultQualification),
      method = surfaceQualitometerAnalysisInput.methodCode.map(_.toString),
      fraction = getValueAsString(surfaceQualitometerAnalysisInput.fractionCode, defaultFraction),
      support = getValueAsString(surfaceQualitometerAnalysisInput.supportCode, defaultSupport),
      status = getValueAsString(surfaceQualitometerAnalysisInput.statusCode, defaultStatus),
      analysisComment = surfaceQualitometerAnalysisInput.analysisComment,
      resultComment = surfaceQualitometerAnalysisInput.resultComment,
      quantitationLimit = surfaceQualitometerAnalysisInput.quantificationLimit,
      detectionLimit = surfaceQualitometerAnalysisInput.detectionLimit,
      saturationThreshold = surfaceQualitometerAnalysisInput.saturationLimit,
      location = getValueAsString(surfaceQualitometerAnalysisInput.insituCode),
      accreditation = surfaceQualitometerAnalysisInput.accreditationCode.map(_.toString),
      numlabo = surfaceQualitometerAnalysisInput.numLabo,
      jobexecutionid = surfaceQualitometerAnalysisInput.jobexecutionid,
      referencelabo = surfaceQualitometerAnalysisInput.laboratoryRef
    )
  }

  /**
   * Overload without a fallback, used for location, which has no default. Some(0) gives Some("0"),
   * not None.
   */
  def getValueAsString(value : Option[Int]) : Option[String] = value match {
    case Some(o) => Some(o.toString)
    case _ => None
  }

  /**
   * The default is returned only when value is None. A present value is always stringified, even
   * if a default exists.
   */
  def getValueAsString(value : Option[Int], defaultValue: Option[String]) : Option[String] = value match {
    case Some(o) => Some(o.toString)
    case _ => defaultValue
  }

}
