package Quality.purgeQuality

import javax.inject.{Inject, Singleton}

import anorm.SqlParser._
import anorm._
import api.Model
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.daeau.quality.QualityDao
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import play.api.db.Database
import play.api.libs.json.{JsError, JsValue}

/**
 * Deletes quality operations (with their samples and analyses) selected by a PurgeQualityFilter: the operations of
 * the stations, the date range, the campaigns and the job executions (jobExecutionIds, comma separated, or every
 * execution of jobId) given. Mode "all" deletes every selected operation; mode "duplicates" deletes, among them, the
 * operations of the same station and date as an earlier one and equal to it on each field whose flag is true
 * (laboratory, point, campaign, producer, sampler, specimen, numerAnalys, localisation). opWithoutAna also deletes the
 * selected operations without analyses and pointWithoutOp the points of the stations left without operation. With
 * noDelete (the default) nothing is deleted: the job only reports what it would delete.
 */
@Singleton
class PurgeQualityController @Inject()(implicit database: Database, qualityDao: QualityDao, LogUtil: LogUtil,
                                       JobLogUtil: JobLogUtil) extends Model {

  override def getRoutingKey(): String = IntegrationEngineRouting.INTEGRATION_PURGE_QUALITY_TOPIC

  override def handleError(e: Exception, jobExecutionId: Long): Unit = JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")

  override def execute(routingKey: String, message: JsValue): Unit = routingKey match {
    case IntegrationEngineRouting.INTEGRATION_PURGE_QUALITY => executePurge(message)
    case _: String => LogUtil.info("Bad routing key => " + routingKey)
  }

  def executePurge(message: JsValue): Unit = message.validate[JobParameters].fold(
    error => LogUtil.error("Error validate Json to execute purge :\n" + JsError.toJson(error).toString()),
    jobParameters => {
      val jobExecutionId = jobParameters.jobExecutionId
      val filter = JobUtil.getFilters[PurgeQualityFilter](jobParameters, jobExecutionId, JobLogUtil, PurgeQualityFilter("none"))
      val noDelete = filter.noDelete.getOrElse(true)
      database.withTransaction { implicit c =>
        val selected = selectOperations(filter)
        val withoutAna = if (filter.opWithoutAna.contains(true)) selected.filter { case (station, operation, _) =>
          SQL"SELECT count(*) FROM prelevements WHERE codequalitometre = $station AND codeoperation = $operation".as(scalar[Int].single) == 0 ||
            analysesCount(station, operation) == 0
        } else Nil
        val toDelete = (filter.mode match {
          case "all" => selected
          case "duplicates" => selected.groupBy(op => (op._1, op._3)).values.flatMap(_.sortBy(_._2).drop(1)).toSeq
          case _ => Nil
        }) ++ withoutAna
        val operations = toDelete.map(op => (op._1, op._2)).distinct.sorted
        JobLogUtil.log(jobExecutionId, JobState.INFO, s"${operations.size} operations to delete among ${selected.size} selected", "")
        if (!noDelete) {
          operations.foreach { case (station, operation) => qualityDao.deleteOperationWC(station, operation) }
          if (filter.pointWithoutOp.contains(true)) {
            val points = selected.map(_._1).distinct.map(station =>
              SQL"""DELETE FROM qualitometres_points WHERE codequalitometre = $station AND codepoint NOT IN
                    (SELECT codepoint FROM qualitometres_points_operations WHERE codequalitometre = $station
                     AND codepoint IS NOT NULL)""".executeUpdate()).sum
            JobLogUtil.log(jobExecutionId, JobState.INFO, s"$points points without operation deleted", "")
          }
          JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"${operations.size} operations deleted", "")
        }
      }
    })

  /** (station, operation, key comparing the operation with the others of its station for the duplicates mode). */
  private def selectOperations(f: PurgeQualityFilter)(implicit c: java.sql.Connection): Seq[(Double, Double, String)] = {
    val jobExecutions: Option[Seq[Long]] = f.jobExecutionIds.map(_.split(",").toSeq.map(_.trim).filter(_.nonEmpty).map(_.toLong))
      .orElse(f.jobId.map(job => SQL"SELECT id FROM jobs_execution WHERE job_id = $job".as(scalar[Long].*)))
    def flag(value: Option[Boolean], column: String) = if (value.contains(true)) s", coalesce($column::text, '')" else ""
    val key = "concat_ws('|', o.datedebut::text" + flag(f.laboratory, "p.codelaboprincipal") + flag(f.point, "o.codepoint") +
      flag(f.campaign, "o.codecampagne") + flag(f.producer, "o.codeproducteur") + flag(f.sampler, "o.codepreleveur") +
      flag(f.specimen, "p.referenceproducteurprincipal") + flag(f.numerAnalys, "p.numlaboprincipal") +
      flag(f.localisation, "o.localisation") + ")"
    SQL(s"""SELECT DISTINCT o.codequalitometre, o.codeoperation, $key FROM qualitometres_points_operations o
            LEFT JOIN prelevements p ON p.codequalitometre = o.codequalitometre AND p.codeoperation = o.codeoperation
            WHERE ({noStations} OR o.codequalitometre IN ({stations}))
            AND ({noStart} OR o.datedebut >= {start}) AND ({noEnd} OR o.datedebut <= {end})
            AND ({noCampaigns} OR o.codecampagne IN ({campaigns}))
            AND ({noJobs} OR o.jobexecutionid IN ({jobs}))
            ORDER BY o.codequalitometre, o.codeoperation""")
      .on("noStations" -> f.stations.isEmpty, "stations" -> f.stations.filter(_.nonEmpty).getOrElse(Seq(-1)),
        "noStart" -> f.startDate.isEmpty, "start" -> f.startDate.getOrElse(new org.joda.time.DateTime(0)).toDate,
        "noEnd" -> f.endDate.isEmpty, "end" -> f.endDate.getOrElse(new org.joda.time.DateTime(0)).toDate,
        "noCampaigns" -> f.campaignIds.isEmpty, "campaigns" -> f.campaignIds.filter(_.nonEmpty).getOrElse(Seq(-1)),
        "noJobs" -> jobExecutions.isEmpty, "jobs" -> jobExecutions.filter(_.nonEmpty).getOrElse(Seq(-1L)))
      .as((double(1) ~ double(2) ~ str(3)).map { case s ~ o ~ k => (s, o, k) }.*)
  }

  /** The analyses of the operation's samples, in its station's analyses table. */
  private def analysesCount(station: Double, operation: Double)(implicit c: java.sql.Connection): Int =
    SQL"SELECT codebss FROM qualitometres WHERE codequalitometre = $station".as(scalar[Option[String]].singleOpt).flatten
      .map(code => "analyses_" + code.replaceAll("[^\\p{L}\\p{N}_]", "_").toLowerCase)
      .filter(table => SQL"SELECT to_regclass($table) IS NOT NULL".as(scalar[Boolean].single))
      .map(table => SQL"""SELECT count(*) FROM #$table WHERE codequalitometre = $station AND numprelevement IN
                          (SELECT numprelevement FROM prelevements WHERE codequalitometre = $station AND codeoperation = $operation)"""
        .as(scalar[Int].single)).getOrElse(0)
}
