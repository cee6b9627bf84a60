/*
 * Turns an ADES XML extract of water-quality samples into operation, sample and analysis import
 * records for one qualitometer and sends them to QuavoTroDao in a single call. For each sample
 * node, insertMeasures first builds the analyses, then derives lab, accreditation, difficulty and
 * fraction values for the sample from them. It then builds the operation from the OperationPrlvt
 * sub-element, falling back to sample values where that element gives nothing. Every record is
 * built in memory before anything is sent, so one bad sample stops the whole import.
 */
package Quality.ades.controller

import javax.inject.{Inject, Singleton}
import Quality.ades.dao._
import Quality.surfaceQualitometer.controller.SurfaceQualitometerController
import ades.dao.rpc.StationDao
import fr.aquasys.daeau.quality.chronicAnalysis.AnalysisImport
import fr.aquasys.daeau.quality.itf.QualitometerPointDao
import fr.aquasys.daeau.quality.operation.{CompleteOperationImport, OperationImport}
import fr.aquasys.daeau.quality.sample.SampleImport
import quavoTro.itf.QuavoTroDao
import quavoTro.model.ImportOptions
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import util.{DateUtil, SortDateTime}

import scala.util.Try
import scala.xml.NodeSeq

/**
 * ADES Import Quality Data
 */
@Singleton
class AdesQualityDataImport @Inject() (implicit LogUtil: LogUtil, operationDao: OperationDao,
                                       sampleDao: SampleDao, specimenDao: SpecimenDao, analysisDao: AnalysisDao,
                                       finalitySamplingDao: FinalitySamplingDao, qualitometerPointDao: QualitometerPointDao,
                                       stationDao: StationDao, SurfaceQualitometerController: SurfaceQualitometerController,
                                       QuavoTroDao: QuavoTroDao,
                                       JobLogUtil: JobLogUtil
                                      ) extends SortDateTime with Producer {
  /**
   * Options such as dataIntegration, fileName, campaignId, excludedProducers and
   * recentHistoReplacePeriod are passed through to ImportOptions unchanged, apart from campaignId
   * being truncated to an Int.
   */
  def insertMeasures(
                      samplesXml: NodeSeq, bss: String, qualitometerId: Double, jobExecutionId: Long, purgeData: Boolean,
                      excludedProducers: Option[Seq[Int]], dataIntegration: Option[String] = None,
                      campaignId: Option[Double], fileName: Option[String] = None, recentHistoReplacePeriod: Option[Int] = None): Unit = {
    // NodeSeq.map is strict, so all samples are converted here before the DAO call on the last
    // step.
    val completeOperations = samplesXml.map(sampleXml => {
      val anaList = (sampleXml \ "Analyse").map(a => {
        // A missing or malformed date or hour gives None rather than an error, so an analysis may
        // end up with no date.
        val d = Try(DateUtil.dateFormater.parseDateTime((a \ "DateAnalyse").text)).toOption
        val h = Try(DateUtil.hourFormater.parseDateTime((a \ "HeureAnalyse").text)).toOption
        val anaDate = fr.aquasys.utils.DateUtil.getFullDate(d, h)
        // Ids are left at zero for the DAO to assign. Text fields wrapped in Try come out as
        // Some("") when the element is absent, because a missing element has empty text. Numeric
        // fields such as Lq, Ld and ResultatAnalyse become None when absent or not numeric, for
        // example "<0.5".
        new AnalysisImport(0d, 0l, 0d, 0d, None, anaDate,
          Try((a \ "Parametre" \ "CdParametre").text).toOption,
          Try((a \ "Parametre" \ "NomParametre").text).toOption,
          Try((a \ "UniteMesure" \ "CdUniteReference").text).toOption,
          Try((a \ "UniteMesure" \ "LbUniteReference").text).toOption,
          None, Try((a \ "ResultatAnalyse").text.toDouble).toOption, Some((a \ "CdRemarque").text),
          Some((a \ "InSituAnalyse").text), Try((a \ "Lq").text.toDouble).toOption,
          Try((a \ "Ld").text.toDouble).toOption, Try((a \ "Ss").text.toDouble).toOption,
          Some((a \ "ConformiteAcqAnalyse").text), Some((a \ "StatutResAna").text),
          Some((a \ "FractionAnalysee" \ "CdFractionAnalysee").text),
          Try((a \ "FractionAnalysee" \ "LbFractionAnalysee").text).toOption,
          Try((a \ "MethAna" \ "CdMethode").text.trim.toInt).toOption, None,
          Try((a \ "MethAna" \ "NomMethode").text).toOption,
          None, Try((a \ "IntLab" \ "CdIntervenant").text).toOption,
          Try((a \ "IntLab" \ "NomIntervenant").text).toOption, Try((a \ "NumOrdreAnalyse").text).toOption,
          None, None, None, None, None, None, Try((a \ "AccreAna").text).toOption,
          Try((a \ "DifficulteAnalyse").text).toOption, Try((a \ "ComAnalyse").text).toOption,
          Try((a \ "ComResultatAnalyse").text).toOption, Try((a \ "IncertAna").text.toDouble).toOption,
          Try((a \ "Solvant" \ "CdParametre").text).toOption,
          Try((a \ "MethExtraction" \ "Methode" \ "CdMethode").text).toOption,
          Try((a \ "MethExtraction" \ "RdtExtraction").text.toDouble).toOption,
          Try((a \ "Vf").text.toDouble).toOption,
          None, None, None, Try((a \ "ResultatRefAnalyse").text).toOption)
      })
      val dSample = Try(DateUtil.dateFormater.parseDateTime((sampleXml \ "DateDebPrelevement").text)).toOption
      val hSample = Try(DateUtil.hourFormater.parseDateTime((sampleXml \ "HeureDebPrelevement").text)).toOption
      // A sample whose start date cannot be parsed throws here and aborts the whole import before
      // anything is saved.
      val sampleDate = fr.aquasys.utils.DateUtil.getFullDate(dSample, hSample)
        .getOrElse(throw new Exception("Sample found without date"))

      // Each of these takes the value from the first analysis, in document order, that has it
      // defined. It gives None when the sample has no Analyse children.
      val codeLabo = anaList.find(_.laboCode.isDefined).flatMap(_.laboCode)
      val nameLabo = anaList.find(_.laboName.isDefined).flatMap(_.laboName)
      val laboref = anaList.find(_.refLabo.isDefined).flatMap(_.refLabo)
      val accreditation = anaList.find(_.accreditation.isDefined).flatMap(_.accreditation)
      val difficulty = anaList.find(_.difficulty.isDefined).flatMap(_.difficulty)
      val fraction = anaList.find(_.fraction.isDefined).flatMap(_.fraction)
      val fractionName = anaList.find(_.fractionName.isDefined).flatMap(_.fractionName)

      // The sample reuses the lab, accreditation and fraction values gathered above, because ADES
      // carries them on each analysis rather than on the sample.
      val sample = new SampleImport(0d, 0d, sampleDate, Try((sampleXml \ "ComPrelevement").text).toOption,
        None, None,
        Try((sampleXml \ "Intervenant" \ "CdIntervenant").text).toOption,
        Try((sampleXml \ "Intervenant" \ "NomIntervenant").text).toOption,
        Try((sampleXml \ "RefPrelevementProducteur").text).toOption, None, None,
        codeLabo, nameLabo, laboref, accreditation,
        Try((sampleXml \ "LieuPrecisPrelevement").text).toOption,
        difficulty, fraction, fractionName, None,
        Try((sampleXml \ "Support" \ "CdSupport").text).toOption,
        Try((sampleXml \ "OperateurPrelevement").text).toOption,
        Try((sampleXml \ "RepresentativitePrelevement").text.toInt).toOption)
      // This never fails, since a missing element yields an empty NodeSeq. In that case the date
      // parses below fail and yield None.
      val operationXml = Try(sampleXml \ "OperationPrlvt").toOption
      val dOp = operationXml.flatMap(o => Try(DateUtil.dateFormater.parseDateTime((o \ "DateDebOperationPrlvt").text)).toOption)
      val hOp = operationXml.flatMap(o => Try(DateUtil.hourFormater.parseDateTime((o \ "HeureDebOperationPrlvt").text)).toOption)
      // With no DateDebOperationPrlvt, for example, dOp is None, and the operation then takes
      // sampleDate as its date on the next line.
      val opDate = fr.aquasys.utils.DateUtil.getFullDate(dOp, hOp)
      // The operation comment uses ComOperationPrlvt only when it is non-empty; an empty one falls
      // back to the sample's comment. CdSupport is parsed as a Double here, while the sample keeps
      // it as text. Method id and name come from the first analysis that defines them.
      val op = new OperationImport(0d, 0d, opDate.getOrElse(sampleDate),
        None, None, None, None, None,
        operationXml.flatMap(o => Try((o \ "ComOperationPrlvt").text).toOption.filter(_.nonEmpty)).orElse(sample.comment),
        None, None, None, None,
        None, None, None, None,
        None, Try((sampleXml \ "Intervenant" \ "CdIntervenant").text).toOption,
        Try((sampleXml \ "Intervenant" \ "NomIntervenant").text).toOption,
        None, None, None, Try((sampleXml \ "Support" \ "CdSupport").text.toDouble).toOption,
        anaList.find(_.methodId.isDefined).flatMap(_.methodId), None,
        anaList.find(_.methodName.isDefined).flatMap(_.methodName), None, None, None, None,
        None, None, Try((sampleXml \ "LieuPrecisPrelevement").text).toOption,
        None, None, None,
        None, None, None, None,
        None, anaList.find(_.accreditation.isDefined).flatMap(_.accreditation), None,
        campaignId
      )
      // Bundles operation, sample and analyses so the DAO can store them together.
      new CompleteOperationImport(op, sample, anaList)
    })
    // qualitometerId is truncated to an Int before becoming the station key, so 12.0 becomes "12".
    // The import runs under the fixed user "ADMIN".
    QuavoTroDao.importQuality(qualitometerId.toInt.toString, bss, jobExecutionId, completeOperations, "ADMIN",
      Some(new ImportOptions(importMode = dataIntegration, fileName = fileName,
        campaignId = campaignId.map(_.toInt), excludeProducers = excludedProducers,
        recentHistoReplacePeriod = recentHistoReplacePeriod)))
  }
}
