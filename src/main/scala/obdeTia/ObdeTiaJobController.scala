/*
 * Checks measures written by earlier job executions and acts on the outcome. It reads job
 * parameters from a queue message, selects measures for the chosen station type, and groups them
 * by station and then by data type. Each group goes through the threshold, percent or enveloppe
 * control in ObdeTiaMethodUtil, which splits it into OK and KO measures. The split drives row
 * updates or deletes, an optional technical event and, for piezometry, a journal update. A CMS
 * report may follow. All of this runs in one transaction, with the execution id and filters passed
 * implicitly to the helpers.
 */
package obdeTia

import anorm.SqlParser._
import java.sql.Connection
import api.Model
import javax.inject.{Inject, Singleton}
import anorm._
import fr.aquasys.daeau.cms.domain.input.CmsInput
import fr.aquasys.daeau.export.qesout.BradalorJournalDao
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.daeau.station.itf.DataTypeDao
import fr.aquasys.daeau.station.model.StationCode
import fr.aquasys.rabbitmq.api.constant.{CmsRouting, IntegrationEngineRouting}
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobUtil
import fr.aquasys.utils.DateUtil
import fr.aquasys.utils.JobLogUtil
import fr.aquasys.utils.StationTypeUtil
import fr.aquasys.utils.StationTypeUtil.PIEZOMETRY
import fr.aquasys.utils.StationTypeUtil.StationType
import fr.aquasys.utils.StationTypeUtil.IXTEDOR
import fr.aquasys.utils.StationTypeUtil.PLUVIOMETRY
import fr.aquasys.utils.StringUtil
import fr.aquasys.utils.readJsonUtil.RPCResult
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json._

import scala.concurrent.Await
import scala.concurrent.duration.Duration

/**
 * One shared instance. Its injected dependencies are implicit, so helpers such as
 * JobUtil.getFilters and sendRPC can pick them up.
 */
@Singleton
class ObdeTiaJobController @Inject()(implicit
    LogUtil: LogUtil,
    JobLogUtil: JobLogUtil,
    database: Database,
    ObdeTiaMethodUtil: ObdeTiaMethodUtil,
    DataTypeDao: DataTypeDao,
    bradalorJournalDao: BradalorJournalDao
) extends Model {

  override def getRoutingKey(): String = IntegrationEngineRouting.INTEGRATION_SELF_CONTROL

  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  /**
   * Only the self-control routing key starts a job. Any other key is just logged and the message
   * is dropped.
   */
  override def execute(routingKey : String, message: JsValue): Unit = {
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_SELF_CONTROL =>
        executeJob(message)
      case _: String =>
        LogUtil.info("Bad routing key in ObdeTiaJobController => " + routingKey)
    }
  }

  /**
   * Returns the measure table, the station column and the event table for a station type. A type
   * outside these three has no case and fails with a MatchError.
   */
  def getSpecific(dt: String) = { // table, stationCol, eventTable
    StationType(dt) match {
      case PIEZOMETRY => ("chroniques_brutes", "codepiezometre", "evenements")
      // Ixtedor station codes are cast to integer so the station column parses as an Int like
      // the other types.
      case IXTEDOR => ("chroniques_hydro", "codestation::integer", "evenements_hydro")
      case PLUVIOMETRY => ("chroniques_pluvio", "codepluviometre", "evenements_pluvio")
    }
  }

  /**
   * Returns the station referential table, its numeric id column and its code column, in that
   * order.
   */
  def getCodesSpecific(dt: String) = { // table, id, code
    StationType(dt) match {
      case StationTypeUtil.PIEZOMETRY => ("piezometres", "codepiezometre", "codebss")
      case StationTypeUtil.IXTEDOR => ("stations_hydro", "codestation::integer", "codehydro")
      case StationTypeUtil.PLUVIOMETRY => ("pluviometres", "codepluviometre", "identifiant")
    }
  }

  /**
   * Loads every station of the type, keyed by numeric id. The ixtedor cast makes that id an Int.
   * If two rows share an id, toMap keeps the last one.
   */
  def getCodes(dt: String)(implicit c: Connection): Map[Int, StationCode] = {
    val (table, id, code) = getCodesSpecific(dt)
    SQL"select #${id}, #${code}, nom from #${table}".as(StationCode.parser.*).map(s => (s.id, s)).toMap
  }

  /**
   * Invalid parameters are only logged, so no job log entry is written for them. Valid parameters
   * run the whole control inside one transaction.
   */
  def executeJob(message: JsValue): Unit = {
    message.validate[JobParameters].fold(
      errors => {
        print(errors)
        LogUtil.error("Error validate Json to execute ObdeTia Job integration :\n" +
          JsError.toJson(errors).toString())
        Nil
      },
      jobParameters => {
        implicit val jobExecutionId: Long = jobParameters.jobExecutionId
        // A message without a user throws here, before the start log is written.
        val user = jobParameters.user.get
        // These defaults apply when the parameters leave a filter unset: the previous chained
        // execution, piezometry and the enveloppe method.
        implicit val filters: ObdeTiaFilter = JobUtil.getFilters(jobParameters, jobExecutionId, JobLogUtil, ObdeTiaFilter(whichExecutionMode = "previousChainedExecution", dataType = PIEZOMETRY, obdeTiaMode = "enveloppe"), false)

        JobLogUtil.log(jobExecutionId, JobState.INFO, "Starting search for measures to control...", "")

        val piezoDataTypes = StationType(filters.dataType) match {
          case PIEZOMETRY => DataTypeDao.getPiezoDataTypes
          case IXTEDOR => DataTypeDao.getHydroDataTypes
          case PLUVIOMETRY => DataTypeDao.getPluvioDataTypes
        }
        val completeTypes = piezoDataTypes
        // Maps type id to name, with an empty name when none is given. A measure whose type id is
        // absent here fails at the lookup further down. That lookup sits outside the per-type try,
        // so the failure ends the whole job.
        val types = completeTypes.map(d => (d.id.toInt, d.name.getOrElse(""))).toMap

        // Every query and update below shares connection c. An exception that escapes this block
        // rolls back every change made so far.
        database.withTransaction { implicit c =>
          val (table, stationCol, _) = getSpecific(filters.dataType)

          // Builds the WHERE clause that picks which job executions to control. For example,
          // "jobId" with jobToControl 12 takes the measures of every execution of job 12. An
          // unknown mode fails with a MatchError.
          val req = filters.whichExecutionMode match {
            case "jobId" =>
              val jobId = filters.jobToControl.getOrElse(throw new Exception("You must define the job to control on parameters"))
              s" where jobexecutionid in (select id from jobs_execution where job_id = ${jobId})"
            case "previousChainedExecution" =>
              // last execution of the job that is chained before the current one
              val previous = s"select max(id) from jobs_execution where job_id = (select id from jobs where jobnextid = (select job_id from jobs_execution where id = $jobExecutionId))"
              // If no job is chained before this one, the subquery yields null and no measure
              // matches.
              s" where jobexecutionid = ($previous)"
            case "jobExecutionId" =>
              s" where jobexecutionid = ${filters.jobExecutionIdToControl.getOrElse(throw new Exception("You must define the job execution id on parameters")).toString}"
          }

          // Every branch selects the same seven columns in the same order, so one parser reads all
          // of them.
          val allReq = StationType(filters.dataType) match {
            case PIEZOMETRY =>
              // special typeId = -1 is particular : we use valeurngf instead of valeurmesure for those who are piezo chronics
              val (piezoTypes, others) = completeTypes.partition(t => t.monitoringChronicle.contains(true) || t.id.toInt == -1)
              s"""
                       (select codepiezometre, typeid, datemesure, coalesce(valeurngfcorrigee, valeurngf), statutmesure, qualificationmesure, jobexecutionid from $table $req and typeid in (${StringUtil.inList(piezoTypes.map(_.id.toInt))}))
                       UNION
                       (select codepiezometre, typeid, datemesure, coalesce(valeurmesurecorrigee, valeurmesure), statutmesure, qualificationmesure, jobexecutionid from $table $req and typeid in (${StringUtil.inList(others.map(_.id.toInt))}))
                    """
            case _ =>
              s"select $stationCol, typeid, datemesure, coalesce(valeurmesurecorrigee, valeurmesure), statutmesure, qualificationmesure, jobexecutionid from $table $req"
          }

          val measures = SQL"""
                    #$allReq
                """.as(ObdeTiaMeasure.parser.*)

          // Each distinct source execution, passed to the percent and enveloppe controls.
          val allJobExecutions = measures.map(_.jobExecutionId).distinct

          val grouped = measures.groupBy(_.stationId)

          // An empty selection still runs the steps below. They find nothing to do, and the empty
          // date list blocks the report.
          if(measures.isEmpty) {
            JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No measures to control", "");
          } else {
            JobLogUtil.log(jobExecutionId, JobState.INFO, s"${measures.length} measures to control, for ${grouped.keys.toList.length} stations", "");
          }

          // Loaded once and reused for every station.
          val allCodes = getCodes(filters.dataType)
          // The abort check runs once per station, so a requested abort stops the job between
          // stations.
          val results = grouped.values.toSeq.flatMap { stationMeasures =>
            JobLogUtil.checkExecutionAbort(jobExecutionId)
            // A measure whose station is missing from the referential throws outside the per-type
            // try, which ends the job.
            val station = allCodes.getOrElse(stationMeasures.head.stationId, throw new Exception("No measures found for station with id " + stationMeasures.head.stationId.toString))
            stationMeasures.groupBy(_.dataType).values.toSeq.flatMap { measures =>
              val dtName = types(measures.head.dataType)
              try {
                // A minimum of 0 or none disables the history check. With 30 days required and 20
                // days of history, the type is logged and skipped.
                if (filters.minHistoDaysRequired.exists(_ != 0)) {
                  // The history span covers every stored measure of this station and type, not
                  // only the ones being controlled.
                  val histoDays = getHistoDays(filters.dataType, measures.head.dataType, stationMeasures.head.stationId)
                  if (histoDays.isEmpty || histoDays.get < filters.minHistoDaysRequired.getOrElse(1)) {
                    val msg = s"Not enough histo to control measures [$dtName] (${filters.minHistoDaysRequired.getOrElse(1)} days required)"
                    JobLogUtil.log(jobExecutionId, JobState.INFO, msg, station.code)
                    throw new Exception(msg)
                  }
                }

                // An unknown mode fails with a MatchError. The generic handler below catches it,
                // logs it and skips the type.
                val (oks, kos) = filters.obdeTiaMode match {
                  case "threshold" => ObdeTiaMethodUtil.controlWithThreshold(measures, station)
                  case "percent" => ObdeTiaMethodUtil.controlWithPercent(measures, station, dtName, allJobExecutions)
                  case "enveloppe" => ObdeTiaMethodUtil.controlWithEnveloppe(measures, station, dtName, allJobExecutions)
                }

                JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"${measures.length} measures [$dtName] controlled (${oks.length} OK, ${kos.length} KO)", station.code);

                // OK rows are written first, then KO rows, both on the same connection.
                manageOks(oks, station)
                manageKos(kos, station)

                val dates = measures.map(_.date.getMillis)

                manageTechnicalEvent(oks.length, kos.length, station, user, new DateTime(dates.min), new DateTime(dates.max))

                StationType(filters.dataType) match {
                  case PIEZOMETRY =>
                    // Only type -1 updates the journal, starting from the earliest controlled
                    // date.
                    if (measures.head.dataType == -1) {
                      bradalorJournalDao.updateJournalWC(new DateTime(dates.min), station.id, user, "obdetia job", Some(jobExecutionId), false)
                    }
                  case _ =>
                }

                // The result holds the OK count, the KO count, the station, the type name and the
                // earliest KO date. That date is None when there is no KO.
                Some((oks.length, kos.length, station, dtName, kos.sortBy(_.date.getMillis).headOption.map(_.date)))
              } catch {
                // These messages are matched by their text from ObdeTiaMethodUtil (the enveloppe one
                // by its start, the type name follows). If that wording changes there, the case is
                // logged as an error instead of being skipped quietly.
                case e: Exception if e.getMessage.startsWith("Not enough measures to calculate enveloppe") || e.getMessage == "No measures found to calculate percent" => None
                case e: Exception if e.getMessage.startsWith("Not enough histo to control measures") => None
                // Any other failure is logged for the station and the type is skipped. Other types
                // and stations go on, and earlier updates stay in the transaction.
                case e: Throwable =>
                  JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during auto validation", station.code)
                  JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, station.code)
                  LogUtil.printError(e)
                  None
              }
            }
          }

          // Sums the KO counts of the types that succeeded. Skipped types count for nothing.
          val totalKo = results.foldLeft(0)(_ + _._2)
          val allDates = measures.map(_.date.getMillis)

          // A report is sent only when measures were found, CMS creation is on and at least one KO
          // exists.
          if(!allDates.isEmpty && filters.createCMS.contains(true) && totalKo > 0) {
            // A value of 0 or none disables the minimum delay between two reports. With no earlier
            // report, the alert is sent.
            if (filters.alertDelayDays.exists(_ != 0)) {
              val cmsDelay = getlastCMSDelay()
              // With a 7-day delay, a last report 3 days old blocks the alert, while one 7 or more
              // days old lets it through.
              if (cmsDelay.forall(_ >= filters.alertDelayDays.getOrElse(1))) {
                manageCMSandEmails(results, user, new DateTime(allDates.min), new DateTime(allDates.max))
              } else {
                val msg = s"Alert not sent, last one is too close (< ${filters.alertDelayDays.getOrElse(1)} days)"
                JobLogUtil.log(jobExecutionId, JobState.INFO, msg, "")
              }
            } else {
              manageCMSandEmails(results, user, new DateTime(allDates.min), new DateTime(allDates.max))
            }
          }
        }
      }
    )
  }

  /**
   * Applies the OK status and qualification to each OK measure, one update per measure, and logs
   * the number of rows changed.
   */
  def manageOks(oks: Seq[ObdeTiaMeasure], station: StationCode)
               (implicit c: Connection, jobExecutionId: Long, filters: ObdeTiaFilter): Unit = {
    // Skipped when OK changes are disabled, when neither status nor qualification is set, or when
    // there are no OKs.
    if (!filters.noChangesOk.contains(true) && (filters.statusOk.isDefined || filters.qualificationOk.isDefined) && oks.nonEmpty) {
      JobLogUtil.log(jobExecutionId, JobState.INFO, s"updating ${oks.length} measures", station.code);
      // Builds the SET clause from whichever values are set. Status 2 with qualification 1 gives
      // "statutmesure = 2,qualificationmesure = 1".
      val req = List(filters.statusOk.map(s => "statutmesure = " + s.toString), filters.qualificationOk.map(s => "qualificationmesure = " + s.toString)).flatten.mkString(",")
      val (table, id, _) = getSpecific(filters.dataType)

      val res = oks.map { m =>
        SQL"update #$table set #$req where #$id = ${station.id} and datemesure = ${m.date.toDate} and typeid = ${m.dataType}".executeUpdate()
      }.sum
      JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"${res} OKs measures updated with success", station.code);
    }
  }

  /**
   * For KO measures, auto-delete takes precedence. Only when it is off are the KO status and
   * qualification written.
   */
  def manageKos(kos: Seq[ObdeTiaMeasure], station: StationCode)
               (implicit c: Connection, jobExecutionId: Long, filters: ObdeTiaFilter): Unit = {
    if (!filters.noChangesKo.contains(true) && (filters.autoDeleteKo.contains(true) || filters.statusKo.isDefined || filters.qualificationKo.isDefined) && kos.nonEmpty) {
      JobLogUtil.log(jobExecutionId, JobState.INFO, s"${if (filters.autoDeleteKo.contains(true)) "Deleting" else "Updating"} ${kos.length} measures", station.code);
      val (table, id, _) = getSpecific(filters.dataType)
      if (filters.autoDeleteKo.contains(true)) {
        val res = kos.map { m =>
          SQL"delete from #$table where #$id = ${station.id} and datemesure = ${m.date.toDate} and typeid = ${m.dataType}".executeUpdate()
        }.sum
        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"${res} KOs measures deleted with success", station.code);
      } else {
        // Same SET-clause rule as for OKs, using the KO values.
        val req = List(filters.statusKo.map(s => "statutmesure = " + s.toString), filters.qualificationKo.map(s => "qualificationmesure = " + s.toString)).flatten.mkString(",")
        val res = kos.map { m =>
          SQL"update #$table set #$req where #$id = ${station.id} and datemesure = ${m.date.toDate} and typeid = ${m.dataType}".executeUpdate()
        }.sum
        JobLogUtil.log(jobExecutionId, JobState.WARNING, s"${res} KOs measures updated with success", station.code);
      }
    }
  }

  /**
   * Adds one technical event per station and type that has at least one KO. The event text gives
   * the date range and the OK and KO counts with their labels.
   */
  def manageTechnicalEvent(oksLength: Int, kosLength: Int, station: StationCode, user: String, start: DateTime, end: DateTime)
                          (implicit c: Connection, jobExecutionId: Long, filters: ObdeTiaFilter): Unit = {
    if (filters.createThechnicalEvent.contains(true) && kosLength > 0) {
      val (_, code, table) = getSpecific(filters.dataType)
      // Without a configured qualification, the generic words for correct and incorrect are used.
      val qualifOk = filters.qualificationOk.map(getQualif).getOrElse("correctes")
      val qualifKo = filters.qualificationKo.map(getQualif).getOrElse("incorrectes")
      val comment = Seq(
        Some(s"Validation automatique des données (exécution n°$jobExecutionId) du ${DateUtil.getDateWithHour(start)} au ${DateUtil.getDateWithHour(end)}"),
        if(oksLength > 0) Some(s"${oksLength} mesures contrôlées $qualifOk") else None,
        if(kosLength > 0) Some(s"${kosLength} mesures contrôlées $qualifKo") else None
      ).flatten.mkString("\n")
      // Event numbers count up per station: the highest existing number plus 1, or 1 when the
      // station has none.
      val number = SQL"select coalesce(max(numero),0) from #$table where #$code=${station.id}".as(scalar[Double].single) + 1
      val now = new DateTime().toDate
      // The ixtedor column carries a "::integer" cast. This keeps only the bare column name for
      // the insert, e.g. "codestation::integer" gives "codestation".
      val codeHead: String = code.split(':').head
      SQL"""insert into #$table (
              #$codeHead,
              numero,
              dateevenement,
              commentaires,
              type,
              heureevenement,
              datemaj,
              loginmaj
            ) values (
              ${station.id},
              $number,
              $now,
              $comment,
              'T',
              $now,
              $now,
              $user
            )""".executeUpdate()
      JobLogUtil.log(jobExecutionId, JobState.INFO, s"Technical event created on station ${station.code}", station.code);
    }
  }

  /**
   * Maps a qualification code to its label. Any code other than 1 to 3 reads as not qualified.
   */
  def getQualif(qualif: Int): String = {
    qualif match {
      case 1 => "Correctes"
      case 2 => "Incorrectes"
      case 3 => "Incertaines"
      case _ => "Non qualifiées"
    }
  }

  /**
   * Gives the day part of the span between the first and the last stored measure. Measures
   * spanning 45 days and 6 hours give 45.
   */
  def getHistoDays(dt: String, typeId: Int, stationId: Int)(implicit c: Connection): Option[Int] = {
    val (table, id, _) = getSpecific(dt)
    val req = s"select extract(day from (max(datemesure) - min(datemesure)))::int from $table where typeid=$typeId and $id=$stationId"
    SQL"#$req".as(scalar[Int].singleOpt)
  }

  /**
   * Counts the days since the latest report whose title begins the way manageCMSandEmails builds
   * its title. That shared prefix is what ties the two together.
   */
  def getlastCMSDelay()(implicit c: Connection): Option[Int] = {
    val now = DateUtil.getPostgreDate(DateUtil.setMaxDay(new DateTime()))
    val req = s"select extract(day from ($now - max(datedebut)))::int from cms where titre like 'Rapport de contrôle automatique des mesures%'"
    // No earlier report gives a null delay, read as None.
    SQL"#$req".as(scalar[Int].?.single)
  }

  /**
   * Builds one report from the per-type results. The body lists only stations and types with KOs,
   * grouped by station code.
   */
  def manageCMSandEmails(results: Seq[(Int, Int, StationCode, String, Option[DateTime])], user: String, start: DateTime, end: DateTime)
                        (implicit c: Connection, jobExecutionId: Long, filters: ObdeTiaFilter): Unit = {
    val title = "Rapport de contrôle automatique des mesures (Traitement d'exécution n° " + jobExecutionId + ")"
    val totalOk = results.foldLeft(0)(_ + _._1)
    val totalKo = results.foldLeft(0)(_ + _._2)
    // Counts distinct station codes across all results, including types that had no KO.
    val totalStations = results.map(_._3.code).distinct.length
    val qualifOk = filters.qualificationOk.map(getQualif).getOrElse("validées correctes")
    val qualifKo = filters.qualificationKo.map(getQualif).getOrElse("validées incorrectes")
    val resume =
      s"${totalOk + totalKo} mesures ont été auto validées, " +
        s"du ${DateUtil.getDateWithHour(start)} au ${DateUtil.getDateWithHour(end)}, " +
        s"sur un total de $totalStations stations " +
        s"($totalOk mesures $qualifOk, $totalKo mesures $qualifKo)"

    val content = results.filter(_._2 > 0).groupBy(_._3.code).values.map { stationResults =>
      s"[${stationResults.head._3.code}] ${stationResults.head._3.name.getOrElse("")} : <br/>" + stationResults.map { r =>
        // r._5.get cannot fail here, because the filter keeps only results with KOs, and those
        // always carry an earliest KO date.
        s"${r._1 + r._2} mesures de type ${r._4} -> ${r._1} $qualifOk, ${r._2} $qualifKo (à partir du ${DateUtil.getDateWithHour(r._5.get)})"
      }.mkString("<br/>")
    }.mkString("<br/><br/>")

    val now = new DateTime

    // A missing category or status throws before anything is sent.
    val cms = CmsInput(
      title,
      None,
      filters.cmsCategory.getOrElse(throw new Exception("CMS category is undefined.")),
      Some(title + "<br/><br/>" + resume + "<br/><br/>" + content),
      Some(user),
      None,
      None,
      None,
      None,
      Some(filters.cmsStatus.getOrElse(throw new Exception("CMS statut is undefined."))),
      Some(now),
      None,
      None,
      Some(now),
      None,
      Some(user),
      None,
      None,
      None,
      None,
      Some(user),
      Seq(),
      filters.sendEmail,
      filters.emails.map(_.split(';').toIndexedSeq)
    )
    // Blocks until the CMS service replies.
    val res = sendCMS(cms)

    // A missing or non-positive insert count is logged as an error. Otherwise a link to the new
    // content is logged, and it throws if APPLICATION_URL is not set.
    if(res.insert.getOrElse(0) <= 0) {
      JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while creating CMS", "");
    } else {
      val cmsUrl = sys.env.getOrElse("APPLICATION_URL", throw new Exception("APPLICATION_URL is not in env")) + "/#/contents/" + filters.cmsCategory.get + "/" + res.id.get
      JobLogUtil.log(jobExecutionId, JobState.LINK, "CMS created : " + cmsUrl, "");
    }
  }

  /**
   * Sends the creation request over RPC and waits with no timeout, so a reply that never comes
   * blocks the job.
   */
  def sendCMS(cmsInput: CmsInput): RPCResult = {
    Await.result(
      sendRPC[RPCResult](CmsRouting.CMS_CREATE, Json.toJson(cmsInput).toString()),
      Duration.Inf)
  }
}
