/*
 * Stores hydrobiological import data in SQL tables through Anorm, keyed by each station's BSS
 * code. A caller first gets a station id from getOrCreateQualitometer, then an operation id from
 * getOrCreateOperation, which also finds or creates the matching sample point on the same
 * connection. It then attaches taxon counts with createLists and parameter results with
 * createIndices, creating missing taxa or parameters unless told not to. New numeric keys are
 * computed as the current maximum plus one in a separate query before each insert. Operation
 * lookups ignore operations that have a matching prelevements row, and progress is logged through
 * JobLogUtil under the implicit job execution id and file name.
 */
package caldavex.dao

import java.sql.Connection

import anorm._
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.quality.QualityDao
import fr.aquasys.utils.{JobLogUtil, StringUtil}
import javax.inject.Inject
import caldavex.itf.CaldavexDao
import caldavex.model.{CaldavexIndice, CaldavexList, CaldavexOperation}
import org.joda.time.DateTime
import scala.language.postfixOps
import play.api.db.Database

/**
 * The injected database, job logger and quality DAO are implicit constructor parameters, and every
 * public method opens its own connection or transaction from the database.
 */
class AnormCaldavexDao @Inject() (implicit database: Database, JobLogUtil: JobLogUtil,
  qualityDao: QualityDao) extends CaldavexDao {

  /**
   * Returns the latest start date among the station's operations that have no prelevements row.
   * The left join plus the numprelevement isnull filter keeps only operations without a matching
   * sample.
   */
  override def getLastOperationDate(codeBSS: String): Option[DateTime] = {
    database.withConnection { implicit c =>
      SQL"""
            select max(qpo.datedebut)
            from qualitometres_points_operations qpo
                     left join prelevements p on qpo.codequalitometre = p.codequalitometre and qpo.codeoperation = p.codeoperation
                     left join qualitometres q on qpo.codequalitometre = q.codequalitometre
            where p.numprelevement isnull and q.codebss = $codeBSS
        """.as(SqlParser.scalar[DateTime].singleOpt)
    }
  }

  /**
   * Finds an operation by exact start date and biological support, again skipping operations that
   * have a prelevements row. If several rows match, limit 1 returns just one of them, in no
   * particular order.
   */
  override def getOperationId(codeBSS: String, date: DateTime, support: Double): Option[Double] = {
    database.withConnection { implicit c =>
      SQL"""
            select qpo.codeoperation
            from qualitometres_points_operations qpo
                     left join prelevements p on qpo.codequalitometre = p.codequalitometre and qpo.codeoperation = p.codeoperation
                     left join qualitometres q on q.codequalitometre = qpo.codequalitometre
            where p.numprelevement isnull and qpo.datedebut = ${date.toDate} and q.codebss = $codeBSS and qpo.supportbiologique = $support
            limit 1
        """.as(SqlParser.scalar[Double].singleOpt)
    }
  }

  /**
   * Deletes every operation of every station whose BSS code is in the list. The work runs in one
   * transaction; removing each operation is delegated to the quality DAO.
   */
  override def deleteAllOperation(codesBSS: Seq[String])(implicit jobExecutionId : Long, fileName : String): Unit = {
    database.withTransaction { implicit c =>
      // An empty list is skipped entirely, because the in clause would otherwise be empty.
      if (codesBSS.nonEmpty) {
        // The codes are spliced into the SQL as raw text through the #$ interpolation, not passed
        // as bound parameters, so inListStr must produce a valid SQL list.
        val s = StringUtil.inListStr(codesBSS)
        val ids =
          SQL"""
                select codequalitometre from qualitometres where codebss in (#$s)
            """.as(SqlParser.scalar[Double] *)
        // Logs the number of stations found for the given codes, which can be zero.
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Delete hydrobio operation from " + ids.size + " stations", "", fileName)
        if (ids.nonEmpty) {
          ids.foreach { qualitoId =>
            val opeIds =
              SQL"""
                        select codeoperation from qualitometres_points_operations where codequalitometre = $qualitoId
                    """.as(SqlParser.scalar[Double] *)
            opeIds.foreach(opeId => {
              qualityDao.deleteOperationWC(qualitoId, opeId)
            })
          }
        }
      }
    }
  }

  /**
   * Deletes one operation of the station found by BSS code. If no station has that code, the match
   * falls through and nothing happens; singleOpt fails if the code matches more than one station.
   */
  override def deleteOperation(opeId: Double, codeBSS: String): Unit = {
    database.withTransaction { implicit c =>
      val qualitoId =
        SQL"select codequalitometre from qualitometres where codebss = $codeBSS"
          .as(SqlParser.scalar[Double].singleOpt)

      qualitoId match {
        case Some(id) =>
          qualityDao.deleteOperationWC(id, opeId)
        case _ =>
      }
    }
  }

  /**
   * Returns the station id for a BSS code, inserting a new station when none exists. The new id is
   * the table maximum plus one, so a table whose highest id is 41 gives 42, and an empty table
   * gives 1.
   */
  override def getOrCreateQualitometer(codeBSS: String, user: Option[String])(implicit jobExecutionId : Long, fileName : String): Double = {
    database.withConnection { implicit c =>
      val qualitometerId =
        SQL"select codequalitometre from qualitometres where codebss = $codeBSS"
          .as(SqlParser.scalar[Double].singleOpt)

      qualitometerId match {
        case Some(id) => id
        case None     =>
          val newId =
            SQL"SELECT coalesce(max(codequalitometre), 0) FROM qualitometres"
              .as(SqlParser.scalar[Double].single) + 1

          SQL"""
                INSERT INTO qualitometres (
                    codequalitometre,
                    codebss,
                    jobexecutionid,
                    loginmaj,
                    datemaj
                ) values (
                    $newId,
                    $codeBSS,
                    $jobExecutionId,
                    $user,
                    ${DateTime.now.toDate}
                )
            """.executeUpdate()
          JobLogUtil.log(jobExecutionId, JobState.INFO, "Station Created", codeBSS, fileName)

          newId
      }
    }
  }

  /**
   * Takes the caller's connection so it runs inside getOrCreateOperation's connection. A point
   * matches when its default support equals the operation's support and the operation date lies
   * strictly between its start and end dates, where a null bound counts as open.
   */
  private def getOrCreatePoint(ope: CaldavexOperation, qualitoId: Double)(implicit c: Connection, jobExecutionId : Long, fileName : String): Double = {
    val pointId =
      SQL"""
            select codepoint
            from qualitometres_points
            where codequalitometre = $qualitoId
              and codesupportdefaut = ${ope.support}
              and (datedebut isnull or datedebut < ${ope.date.toDate})
              and (datefin isnull or datefin > ${ope.date.toDate})
        """.as(SqlParser.scalar[Double].singleOpt)

    pointId match {
      case Some(id) => id
      case None     =>
        // Point numbers are counted per station, so the maximum is taken only over this station's
        // points.
        val newId =
          SQL"""
                SELECT COALESCE(MAX(codepoint), 0)
                FROM qualitometres_points
                WHERE codequalitometre=$qualitoId
            """.as(SqlParser.scalar[Double].single) + 1

        SQL"""
                INSERT INTO qualitometres_points (
                    codequalitometre,
                    codepoint,
                    codesupportdefaut
                ) VALUES (
                    $qualitoId,
                    $newId,
                    ${ope.support}
                )
            """.executeUpdate()
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Sample point Created", ope.codeBSS, fileName)

        newId
    }
  }

  /**
   * Returns the id of an operation without a prelevements row that matches this station, start
   * date and support, or inserts one. Operation numbers are per station, computed like point
   * numbers.
   */
  override def getOrCreateOperation(ope: CaldavexOperation, qualitoId: Double, user: Option[String])(implicit jobExecutionId : Long, fileName : String): Double = {
    database.withConnection { implicit c =>
      val operationId =
        SQL"""
            select qpo.codeoperation
            from qualitometres_points_operations qpo
                     left join prelevements p on qpo.codequalitometre = p.codequalitometre and qpo.codeoperation = p.codeoperation
            where p.numprelevement isnull
              and qpo.codequalitometre = $qualitoId
              and qpo.datedebut = ${ope.date.toDate}
              and qpo.supportbiologique = ${ope.support}
            limit 1
        """.as(SqlParser.scalar[Double].singleOpt)

      operationId match {
        case Some(id) => id
        case None =>
          val newId =
            SQL"select coalesce(max(codeoperation), 0) from qualitometres_points_operations where codequalitometre=$qualitoId"
              .as(SqlParser.scalar[Double].single) + 1

          // The sample point is only resolved, and possibly created, when a new operation is
          // needed.
          val pointId =
            getOrCreatePoint(ope, qualitoId)

          SQL"""
                insert into qualitometres_points_operations (
                    codequalitometre,
                    codeoperation,
                    datedebut,
                    commentaires,
                    codepoint,
                    supportbiologique,
                    codedeterminateur,
                    codeproducteur,
                    codepreleveur,
                    jobexecutionid,
                    codecampagne,
                    datemaj,
                    loginmaj
                ) values (
                    $qualitoId,
                    $newId,
                    ${ope.date.toDate},
                    ${ope.comment},
                    $pointId,
                    ${ope.support},
                    ${ope.determiner},
                    ${ope.producer},
                    ${ope.sampler},
                    $jobExecutionId,
                    ${ope.campaign},
                    ${DateTime.now.toDate},
                    $user
              )
           """.executeUpdate()
          JobLogUtil.log(jobExecutionId, JobState.INFO, "Operation " + ope.date.toString("dd/MM/yyyy") + " Created ", ope.codeBSS, fileName)

          newId
      }
    }
  }

  /**
   * Resolves a Caldavex code to a taxon code. When the taxon is missing it creates one, unless
   * dontIntegrateTaxon is set, in which case it returns None so the caller skips that result.
   */
  private def getOrCreateTaxon(codeCaldavex: String, dontIntegrateTaxon: Boolean)(implicit c: Connection, jobExecutionId : Long, fileName : String): Option[String] = {
    val codeTaxon =
      // A code may match the main, synonym or tera Caldavex column; min picks a single taxon when
      // several rows match.
      SQL"select min(codetaxon) from taxons where codeomnidia = $codeCaldavex or synonymeomnidia = $codeCaldavex or teraomnidia = $codeCaldavex"
        .as(SqlParser.scalar[String].singleOpt)

    codeTaxon match {
      case Some(_) => codeTaxon

      case _ if !dontIntegrateTaxon =>
        // Created taxa get codes starting with 9 followed by five digits, counting up from 900000.
        // With no such code yet the first is 900001, and after 900017 the next is 900018.
        val newCode =
          (SQL"""
                    select coalesce(max(codetaxon::integer), 900000)
                    from taxons
                    where taxons.codetaxon ~ E'^9\\d{5}'
                """.as(SqlParser.scalar[Int].single) + 1).toString

        // The Caldavex code serves as the Latin name, common name and main code of the placeholder
        // taxon.
        SQL"""
                    insert into taxons (
                        codetaxon,
                        nomlatin,
                        nomcommun,
                        actif,
                        codeomnidia
                    ) values (
                        $newCode,
                        $codeCaldavex,
                        $codeCaldavex,
                        '1',
                        $codeCaldavex
                    )
                """.executeUpdate()
        JobLogUtil.log(jobExecutionId, JobState.INFO, s"Taxon $codeCaldavex [$newCode] Created ", "", fileName)

        Some(newCode)

      case _ =>
        None
    }
  }

  /**
   * Inserts one list row per result whose taxon resolves and is not already listed for this
   * station and operation. Returns the number of rows inserted, since each skipped item
   * contributes 0 to the sum.
   */
  override def createLists(list: Seq[CaldavexList], qualitoId: Double, opeId: Double, codeBSS: String, dontIntegrateTaxons: Boolean)(implicit jobExecutionId : Long, fileName : String): Int = {
    database.withConnection { implicit c =>
      val res =
        list.map { result =>
          val codeTaxon = getOrCreateTaxon(result.codeCaldavex, dontIntegrateTaxons)
          if (codeTaxon.isDefined) {
            val exist =
              SQL"""select codetaxon from qualitometres_listes where codequalitometre=$qualitoId and codeoperation=$opeId and codetaxon=$codeTaxon"""
                .as(SqlParser.scalar[String].singleOpt)
            if (exist.isEmpty) {
              // The codeliste value is the maximum over the whole table plus one, not per station
              // or operation, and it is computed inside the insert itself.
              SQL"""
                        insert into qualitometres_listes (
                            codequalitometre,
                            codeoperation,
                            codeliste,
                            codetaxon,
                            denombrementa
                        ) values (
                            $qualitoId,
                            $opeId,
                            (select coalesce(max(codeliste), 0) + 1 from qualitometres_listes),
                            $codeTaxon,
                            ${result.result}
                        )
                    """.executeUpdate()
            } else 0
          } else 0
        }.sum
      // Logs the inserted count against the station's BSS code.
      JobLogUtil.log(jobExecutionId, JobState.INFO, s"$res results inserted ", codeBSS, fileName)

      res
    }
  }

  /**
   * Returns the parameter code if it exists, otherwise creates it unless dontCreateRef is set. A
   * created parameter uses the index code for its name and both its labels.
   */
  private def getOrCreateParameter(codeParam: String, codeIndice: String, dontCreateRef: Boolean)(implicit c: Connection, jobExecutionId : Long, fileName : String): Option[String] = {
    val param =
      SQL"select code from analyses_parametres where code = $codeParam"
        .as(SqlParser.scalar[String].singleOpt)

    param match {
      case Some(_) => param

      case _ if !dontCreateRef =>
        SQL"""
                    insert into analyses_parametres (
                        code,
                        nom,
                        libellecourt,
                        libellelong
                    ) values (
                        $codeParam,
                        $codeIndice,
                        $codeIndice,
                        $codeIndice
                    )
                """.executeUpdate()
        JobLogUtil.log(jobExecutionId, JobState.INFO, s"Indice $codeIndice [$codeParam] Created ", "", fileName)

        Some(codeParam)

      case _ =>
        None
    }
  }

  /**
   * Inserts one result row per index whose parameter resolves. The dontIntegrateTaxon flag is
   * passed on as the parameter creation switch. Unlike createLists, existing rows are not checked
   * first, so running it twice inserts the results twice.
   */
  override def createIndices(indices: Seq[CaldavexIndice], qualitoId: Double, opeId: Double, codeBSS: String, dontIntegrateTaxon: Boolean)(implicit jobExecutionId : Long, fileName : String): Int = {
    database.withConnection { implicit c =>
      val res =
        indices.map { result =>
          val codeParam = getOrCreateParameter(result.codeParam, result.codeIndice, dontIntegrateTaxon)
          if (codeParam.isDefined) {
            // Result ids are global across the table, taken as its maximum plus one for each row.
            val newId =
              SQL"select coalesce(max(id), 0) + 1 from qualitometres_operations_resultats"
                .as(SqlParser.scalar[Long].single)

            // The parameter code is converted to a number for codeparametre, so a non-numeric code
            // throws a NumberFormatException at this point.
            SQL"""
                    insert into qualitometres_operations_resultats (
                        id,
                        codequalitometre,
                        codeoperation,
                        codeparametre,
                        resultat,
                        jobexecutionid
                    ) values (
                        $newId,
                        $qualitoId,
                        $opeId,
                        ${codeParam.get.toDouble},
                        ${result.result},
                        $jobExecutionId
                    )
                """.executeUpdate()
          } else 0
        }.sum
      // Logs the count of result rows inserted, one per executed insert.
      JobLogUtil.log(jobExecutionId, JobState.INFO, s"$res indices inserted ", codeBSS, fileName)

      res
    }
  }
}
