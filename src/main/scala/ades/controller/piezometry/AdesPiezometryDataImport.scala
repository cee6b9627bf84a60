/*
 * Turns an XML chronicle of piezometric measures into GenericData rows and imports them for one
 * piezometer. insertMeasures first creates a contributor for each distinct CdIntervenant code,
 * then builds one row per measure node pointing at that contributor's id. It drops rows from
 * excluded producers, passes the rest to the piezometry import, logs each outcome and returns the
 * integrated count.
 */
package ades.controller.piezometry

import fr.aquasys.daeau.job.model.{JobState, GenericData}
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.contributor.model.ContributorLight
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{AlgoUtil, JobLogUtil}
import quavoTro.itf.QuavoTroDao
import quavoTro.model.ImportOptions
import javax.inject.{Inject, Singleton}
import util.DateUtil
import scala.util.Try
import scala.xml.NodeSeq

@Singleton
class AdesPiezometryDataImport @Inject()(implicit LogUtil: LogUtil, quavoTroDao: QuavoTroDao,
                                         JobLogUtil: JobLogUtil, ContributorsDao: ContributorsDao) extends Producer {

  def insertMeasures(chroniclesXml: NodeSeq, bss: String, piezometerId: Double, jobExecutionId: Long, coteMeasure: Int,
                     user: String, importMode: String, dataManager: Option[Int], excludedProducers: Option[Seq[Int]]): Int ={

    // A code longer than 10 characters fills the second ContributorLight field and a shorter one
    // the fourth, so a 14-character code sets only the second.
    val contributors =
      AlgoUtil.uniqBy[scala.xml.Node, Option[String]](chroniclesXml, node => Try((node \\ "CdIntervenant").text).toOption).
      flatMap(node => Try((node \\ "CdIntervenant").text).toOption.map(code =>
        code -> ContributorLight(None, if (code.length > 10) Some(code) else None, Try((node \\ "NomIntervenant").text).toOption,
          if (code.length <= 10) Some(code) else None, Some(jobExecutionId))
      )).
      toMap

    // Each contributor is created separately and the first returned record kept, so rows can look
    // up its id by code.
    val contributorMap = contributors.map(contributorValue => {
      val (key, contributor) = contributorValue
      key -> ContributorsDao.createContributors(List(contributor), Some(user)).head
    })

    // A date or hour that fails to parse throws here, outside the try below, and ends the whole
    // call.
    val measures = chroniclesXml.map(xml => {
      val measureDate = DateUtil.dateFormater.parseDateTime((xml \ "DateMesure").text)
      val hour = DateUtil.hourFormater.parseDateTime((xml \ "HeureMesure").text)
      val fullDate = measureDate
        .withTime(hour.hourOfDay().get(), hour.minuteOfHour().get(), hour.secondOfMinute().get(), hour.millisOfSecond().get())
      // None when the code has no created contributor or that record has no id.
      val respValidation = Try((xml \\ "CdIntervenant").text).toOption
        .flatMap(code => contributorMap.get(code).flatMap(contributor => contributor.id))

        // Depth is fixed at -1 and one contributor fills both validation and acquisition; numeric
        // fields that fail to parse become None.
        GenericData(fullDate, // date
          fullDate, // datePrelevement
          Try((xml \ "ValeurMesure").text.toDouble).toOption, // resultat
          -1, // profondeur
          Try((xml \ "StatutAcqMesure").text.toInt).toOption, // state
          Try((xml \ "ConformiteAcqMesure").text.toInt).toOption, // conformite
          Try((xml \ "ModeObtentionMesure").text.toInt).toOption, // mode obtention
          respValidation, // respValidation
          respValidation, // respAcquisition
          dataManager, // dataManager
          Try((xml \ "NatureMesure").text).toOption, // nature
          Try((xml \ "CdContinuiteMesure").text.toInt).toOption // continuity
        )
    })

    // Rows without a producer are kept; with Seq(3) excluded, producer Some(3) is dropped and
    // Some(4) kept.
    val filteredMeasures = if(excludedProducers.isDefined) {
      measures.filter(m => m.producer.isEmpty || !excludedProducers.get.contains(m.producer.get))
    } else measures

    // Returns 0 without calling the import when nothing remains.
    if(filteredMeasures.isEmpty) {
      JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No measures found on ADES call", bss)
      0
    } else {
      JobLogUtil.log(jobExecutionId, JobState.INFO,
        s"${filteredMeasures.length} measures fetched, begin integration in database...", bss)
      try {
        val options = Some(ImportOptions(importMode = Some(importMode), measureCote = Some(coteMeasure)))
        val result = quavoTroDao.importPiezometry(piezometerId.toString, bss, user, jobExecutionId, filteredMeasures, options)
        if (result > 0) JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"$result measures integrated with success.", bss)
        else JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No measures integrated.", bss)
        result
      } catch {
        // Interruption is rethrown; any other exception is logged and counted as 0 integrated.
        case interupted: InterruptedException =>
          throw interupted
        case exception: Exception =>
          JobLogUtil.log(jobExecutionId, JobState.ERROR, exception.getMessage, bss)
          LogUtil.printError(exception)
          0
      }
    }
  }

}
