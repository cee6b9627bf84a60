/*
 * Writes quality operations of one qualitometer through importQuality. It first makes sure the
 * station's analyses table exists. Then, as the options say, it may delete stored operations
 * before inserting each kept one, with its sample and analyses, through insertOperation. Points
 * and contributors are resolved on the way by getOrCreatePoint and contributor. Operation, sample,
 * point and analysis numbers are taken as max + 1 inside each INSERT. Every statement runs on the
 * implicit connection, so commit and rollback belong to the caller.
 */
package quavoTro.anorms

import java.sql.Connection
import javax.inject.{Inject, Singleton}

import anorm.SqlParser.scalar
import anorm._
import constant.ImportMode
import fr.aquasys.daeau.quality.model.QualitometerPoint
import fr.aquasys.daeau.quality.operation.CompleteOperationImport
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.utils.JobLogUtil
import org.joda.time.DateTime
import quavoTro.model.ImportOptions

import scala.util.Try

/**
 * Loader for quality operations: each one goes into qualitometres_points_operations, its sample into prelevements and
 * its analyses into the station's analyses_<code> table, on the caller's connection.
 */
@Singleton
class AnormQualityImportDao @Inject()(JobLogUtil: JobLogUtil, contributorsDao: ContributorsDao) {

  /**
   * Returns the number of analyses inserted. Operations of an excluded producer are left out; the import mode chooses
   * which operations are kept and which stored ones are deleted first; an operation already stored at the same date,
   * point and producer is skipped. A producer, sampler or laboratory given by code is the contributor of that code, else of that name.
   */
  def importQuality(stationId: String, stationCode: String, data: Seq[CompleteOperationImport], user: String,
                    options: Option[ImportOptions], jobExecutionId: Long)(implicit c: Connection): Int = {
    // Checked first, so an aborted execution writes nothing.
    JobLogUtil.checkExecutionAbort(jobExecutionId)
    // The station id is parsed as a Double to match the real codequalitometre columns; non-numeric
    // text throws here.
    val qualitometer = stationId.toDouble
    // the table name can't be a parameter: only letters, digits and '_' are kept from the code
    val table = "analyses_" + stationCode.replaceAll("[^\\p{L}\\p{N}_]", "_").toLowerCase
    // For station code "AB-12.x", the table is analyses_ab_12_x. It is created before any delete
    // or insert uses it; an existing table is left as it is.
    createAnalysisTable(table)
    // purgeTable removes every stored operation before the mode is applied, even for NOTHING.
    if (options.exists(_.purgeTable.contains(true))) deleteOperations(qualitometer, table, None)
    // An operation is dropped only when its producer resolves to an excluded id; one without a
    // producer is kept.
    val excludedProducers = options.flatMap(_.excludeProducers).getOrElse(Nil)
    // each operation with its producer as it is stored, looked up once
    val operations = data.map(o => o -> contributor(o.operation.producer, o.operation.producerCode))
      .filter(!_._2.exists(excludedProducers.contains))
    // With nothing to import, no mode runs, so nothing is deleted and REPLACE_DATA never takes
    // minBy of an empty list.
    val toImport = if (operations.isEmpty) operations else options.flatMap(_.importMode) match {
      case Some(ImportMode.NOTHING) => Nil
      // Only operations strictly later than the latest stored date are kept; one at that same
      // instant is dropped. With nothing stored, all are kept.
      case Some(ImportMode.ADD_LAST_DATA) =>
        SQL"SELECT max(datedebut) FROM qualitometres_points_operations WHERE codequalitometre = $qualitometer"
          .as(scalar[DateTime].singleOpt)
          .map(lastDate => operations.filter(_._1.operation.date.getMillis > lastDate.getMillis)).getOrElse(operations)
      // Every stored operation of the station is deleted before the new ones are inserted.
      case Some(ImportMode.REPLACE_HISTO) =>
        deleteOperations(qualitometer, table, None)
        operations
      case Some(ImportMode.REPLACE_RECENT_HISTO) =>
        // the stored operations of the last recentHistoReplacePeriod months (6 by default) are replaced
        val start = new DateTime().minusMonths(options.flatMap(_.recentHistoReplacePeriod).getOrElse(6))
        // The end a hundred years ahead makes the range cover any future stored date.
        deleteOperations(qualitometer, table, Some((start, new DateTime().plusYears(100))))
        operations
      // The stored operations between the earliest and latest imported dates, both included, are
      // deleted.
      case Some(ImportMode.REPLACE_DATA) =>
        deleteOperations(qualitometer, table, Some((operations.map(_._1.operation.date).minBy(_.getMillis),
          operations.map(_._1.operation.date).maxBy(_.getMillis))))
        operations
      // Without a mode, everything is added, and insertOperation skips duplicates.
      case _ => operations
    }
    // The result counts inserted analyses; skipped operations add 0.
    toImport.map { case (o, producer) => insertOperation(qualitometer, table, o, producer, user, options.flatMap(_.campaignId), jobExecutionId) }.sum
  }

  /**
   * Returns the number of analyses inserted, or 0 when the operation is already stored.
   */
  private def insertOperation(qualitometer: Double, table: String, complete: CompleteOperationImport, producer: Option[Int],
                              user: String, campaignId: Option[Int], jobExecutionId: Long)(implicit c: Connection): Int = {
    val operation = complete.operation
    // The point is resolved or created before the duplicate check, so it is stored even when the
    // operation is skipped.
    val point = complete.point.map(p => getOrCreatePoint(qualitometer, p)).orElse(operation.point)
    // coalesce with -1 makes a missing point or producer equal to another missing one, so two
    // operations at the same date without a producer are duplicates.
    val exists = SQL"""SELECT count(*) FROM qualitometres_points_operations WHERE codequalitometre = $qualitometer
                       AND datedebut = ${operation.date.toDate} AND coalesce(codepoint, -1) = ${point.getOrElse(-1d): Double}
                       AND coalesce(codeproducteur, -1) = ${producer.getOrElse(-1): Int}"""
      .as(scalar[Int].single) > 0
    if (exists) 0 else {
      // codeoperation is the station's max + 1, computed in the same statement. RETURNING gives it
      // to the sample. A missing hour takes the date, the campaign falls back to the options'
      // campaignId, and the execution id falls back to the current one.
      val operationId = SQL"""INSERT INTO qualitometres_points_operations (codequalitometre, codeoperation, datedebut, heuredebut,
                                datefin, heurefin, commentaires, codepoint, codeproducteur, codepreleveur, supportbiologique,
                                localisation, codecampagne, datemaj, jobexecutionid, protocolebiologique, accreditation, loginmaj)
                              VALUES ($qualitometer, (SELECT coalesce(max(codeoperation), 0) + 1 FROM qualitometres_points_operations
                                WHERE codequalitometre = $qualitometer), ${operation.date.toDate},
                                ${operation.hour.getOrElse(operation.date).toDate}, ${operation.endDate.map(_.toDate)},
                                ${operation.endHour.map(_.toDate)}, ${operation.comment}, $point, $producer,
                                ${contributor(operation.sampler, operation.samplerCode)}, ${operation.support},
                                ${operation.localization},
                                ${operation.campaign.orElse(campaignId.map(_.toDouble))}, ${new DateTime().toDate},
                                ${operation.jobExecutionId.getOrElse(jobExecutionId): Long}, ${operation.method},
                                ${operation.accreditation}, $user)
                              RETURNING codeoperation""".as(scalar[Double].single)
      val sample = complete.sample
      // The sample is numbered max + 1 for the station and linked to the operation through
      // codeoperation.
      val sampleId = SQL"""INSERT INTO prelevements (numprelevement, codequalitometre, datedebut, heuredebut, commentaire,
                             codeproducteurprincipal, referenceproducteurprincipal, codesupportprincipal, codeoperation,
                             representativite, operateur, referencelaboprincipal, codefractionprincipal)
                           VALUES ((SELECT coalesce(max(numprelevement), 0) + 1 FROM prelevements WHERE codequalitometre = $qualitometer),
                             $qualitometer, ${sample.date.toDate}, ${sample.hour.getOrElse(sample.date).toDate}, ${sample.comment},
                             ${contributor(sample.producer, sample.producerCode)}, ${sample.producerRef}, ${sample.support}, $operationId, ${sample.representativity},
                             ${sample.operator}, ${sample.laboRef}, ${sample.fraction})
                           RETURNING numprelevement""".as(scalar[Double].single)
      // one look-up a laboratory code, not one an analysis
      val labos = complete.anaList.flatMap(_.laboCode).distinct.map(code => code -> contributor(None, Some(code))).toMap
      // One INSERT per analysis, summing the rows written; an empty list gives 0.
      complete.anaList.map { a =>
        // dateanalyse and heureanalyse both take the analysis date, else the sample date, else the
        // operation date.
        val date = a.analysisDate.orElse(a.sampleDate).getOrElse(operation.date).toDate
        // #$table is spliced in as text, which the character replacement in importQuality allows.
        // numanalyse is max + 1 over the whole table. A stored laboId wins over the code look-up.
        // A refResult that is not a number is written as null.
        SQL"""INSERT INTO #$table (numanalyse, numprelevement, codequalitometre, dateanalyse, heureanalyse, referenceproducteur,
                codelabo, referencelabo, accreditation, resultat, codeparametre, codeunite, coderemarque, codelieu, codedifficulte,
                codequalification, codemethode, codefraction, codesupport, statutmesure, commentaireanalyse, commentaireresultat,
                incertitudeanalytique, codesolvant, methodeextraction, rendementextraction, volumefiltre, resultatref,
                limitequantification, limitedetection, seuilsaturation, jobexecutionid)
              VALUES ((SELECT coalesce(max(numanalyse), 0) + 1 FROM #$table), $sampleId, $qualitometer, $date, $date,
                ${a.refAnalysisProducer}, ${a.laboId.orElse(a.laboCode.flatMap(labos))}, ${a.refLabo}, ${a.accreditation}, ${a.result},
                ${a.parameter}, ${a.unit},
                ${a.remark}, ${a.insitu}, ${a.difficulty}, ${a.qualification}, ${a.methodCode.orElse(a.methodId.map(_.toString))},
                ${a.fraction}, ${sample.support}, ${a.status}, ${a.analysisComment}, ${a.resultComment}, ${a.uncertainty},
                ${a.solvent}, ${a.extractionMethod}, ${a.extractionYield}, ${a.filteredVolume},
                ${a.refResult.flatMap(r => Try(r.toDouble).toOption)}, ${a.quantificationLimit}, ${a.detectionLimit},
                ${a.saturationThreshold}, ${a.jobExecutionId.getOrElse(jobExecutionId): Long})""".executeUpdate()
      }.sum
    }
  }

  /**
   * The given id wins. Otherwise the code is looked up as a contributor code, then as a name: a
   * code "X" unknown as a code but naming a contributor gives that contributor's id.
   */
  private def contributor(id: Option[Int], code: Option[String]): Option[Int] =
    id.orElse(code.flatMap(c => contributorsDao.get(c).map(_.id).orElse(contributorsDao.getByNom(c))))

  /** The stored point of the same code or identifier, else a new one numbered after the station's last. */
  private def getOrCreatePoint(qualitometer: Double, p: QualitometerPoint)(implicit c: Connection): Double =
    // A point carrying its codepoint is used as is, without reading the table.
    p.codepoint.getOrElse {
      // A point matching by code or identifier is reused, the lowest codepoint first.
      SQL"""SELECT codepoint FROM qualitometres_points WHERE codequalitometre = $qualitometer AND (code = ${p.code}
            OR identifiant = ${p.identifier}) ORDER BY codepoint LIMIT 1""".as(scalar[Double].singleOpt).getOrElse {
        // Points are numbered from 0: the first one gets max of -1 + 1.
        SQL"""INSERT INTO qualitometres_points (codequalitometre, codepoint, identifiant, nom, datedebut, datefin, profdebut,
                proffin, code, codesupportdefaut)
              VALUES ($qualitometer, (SELECT coalesce(max(codepoint), -1) + 1 FROM qualitometres_points
                WHERE codequalitometre = $qualitometer), ${p.identifier}, ${p.name}, ${p.start.map(_.toDate)}, ${p.end.map(_.toDate)},
                ${p.startDepth}, ${p.endDepth}, ${p.code}, ${p.support})
              RETURNING codepoint""".as(scalar[Double].single)
      }
    }

  /** Deletes the station's operations of that date range (all of them without a range), with their samples and analyses. */
  private def deleteOperations(qualitometer: Double, table: String, range: Option[(DateTime, DateTime)])(implicit c: Connection): Unit = {
    // Both range ends are included.
    val operationIds = range match {
      case Some((start, end)) =>
        SQL"""SELECT codeoperation FROM qualitometres_points_operations WHERE codequalitometre = $qualitometer
              AND datedebut >= ${start.toDate} AND datedebut <= ${end.toDate}""".as(scalar[Double].*)
      case None =>
        SQL"SELECT codeoperation FROM qualitometres_points_operations WHERE codequalitometre = $qualitometer".as(scalar[Double].*)
    }
    // Analyses go first, found through the operation's samples; deleting the samples first would
    // leave those analyses unreachable.
    operationIds.foreach { id =>
      SQL"""DELETE FROM #$table WHERE codequalitometre = $qualitometer AND numprelevement IN
            (SELECT numprelevement FROM prelevements WHERE codequalitometre = $qualitometer AND codeoperation = $id)""".executeUpdate()
      SQL"DELETE FROM prelevements WHERE codequalitometre = $qualitometer AND codeoperation = $id".executeUpdate()
      SQL"DELETE FROM qualitometres_points_operations WHERE codequalitometre = $qualitometer AND codeoperation = $id".executeUpdate()
    }
  }

  /**
   * All identifier columns are real, so station, sample and analysis numbers are handled as
   * Doubles above.
   */
  private def createAnalysisTable(table: String)(implicit c: Connection): Unit =
    SQL"""CREATE TABLE IF NOT EXISTS #$table (numanalyse real, numprelevement real, codequalitometre real,
            dateanalyse timestamp without time zone, heureanalyse timestamp without time zone, codeproducteur real,
            referenceproducteur character varying(100), codelabo real, numlabo character varying(20),
            referencelabo character varying(100), accreditation character varying(1), resultat real,
            codeparametre character varying(5), codeunite character varying(5), coderemarque character varying(2),
            codelieu character varying(1), codedifficulte character varying(1), codequalification character varying(1),
            codemethode character varying(5), codefraction character varying(5), codemethodefraction character varying(5),
            codesupport character varying(5), statutmesure character varying(1), commentaireanalyse text,
            commentaireresultat text, numechantillon integer, incertitudeanalytique real, codesolvant character varying(5),
            methodeextraction character varying(5), rendementextraction real, volumefiltre real, coderesponsable integer,
            resultatref real, limitequantification real, limitedetection real, seuilsaturation real,
            numoperation character varying(5), numdossier character varying(5), profdebut real, proffin real,
            jobexecutionid int)""".execute()
}
