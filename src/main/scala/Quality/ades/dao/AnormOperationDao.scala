/*
 * Reads and writes operation rows in qualitometres_points_operations through Anorm, and each
 * method opens its own connection from the injected Play Database. insert calls findByDate first,
 * so an operation that matches an existing one on station, start minute and the optional filters
 * is not written again, and the INSERT itself numbers operations per station. delete clears rows
 * for one operation from the operations table and from dependent result, sample and observation
 * tables. majInfoPrincipal and majQualificationHydrobio copy the most frequent status,
 * qualification, support or producer from analysis rows up onto the operation. The remaining
 * methods read the latest date, the latest operation or every operation of a station.
 */
package Quality.ades.dao

import javax.inject.Inject

import Quality.ades.model._
import org.joda.time.DateTime
import anorm._
import anorm.SqlParser._
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.db.Database
import util.database.AbstractDao

import scala.util.{Failure, Success, Try}

/**
 * Keeps no state besides the injected Database and LogUtil, so each call stands alone and opens
 * its own connection.
 */
class AnormOperationDao @Inject()(database: Database, LogUtil: LogUtil) extends OperationDao {

  /**
   * Returns None when findByDate reports a match, and otherwise returns the codeoperation that
   * RETURNING gives back. findByDate also returns None after logging an error, so a failed lookup
   * still leads to an insert attempt.
   */
  override def insert(operation: Operation, jobExecutionId: Option[Long]): Option[Double] = {
    // The match is to the minute: a start of 10:15:42 matches a stored 10:15:05. A stored null
    // producer or support also matches, and point and campaign narrow the search only when they
    // are defined.
    if (findByDate(operation.start, operation.qualitometer, operation.point, operation.producer, operation.support, operation.campaign).isDefined)
      None
    else
        database.withConnection { implicit c =>
          // The optional Joda values are turned into java.util.Date so Anorm can bind them, and a
          // None value is bound as SQL null.
          val hourStart = operation.hourStart.map(h => h.toDate)
          val end = operation.end.map(e => e.toDate)
          val hourEnd = operation.hourEnd.map(h => h.toDate)
          val maj = operation.maj.map(m => m.toDate)
          // The sub-select numbers operations per station: the first operation of a station gets
          // COALESCE(NULL,0)+1 = 1, and the next one gets 2. RETURNING yields exactly one row,
          // which .single requires.
          SQL"""
                        INSERT INTO qualitometres_points_operations (
                            codequalitometre,
                            codeoperation,
                            datedebut,
                            heuredebut,
                            datefin,
                            heurefin,
                            commentaires,
                            codepoint,
                            codeproducteur,
                            codepreleveur,
                            supportbiologique,
                            qualification,
                            statut,
                            localisation,
                            codecampagne,
                            datemaj,
                            jobexecutionid,
                             codedeterminateur,
                             protocolebiologique,
                             contactpreleveur,
                             contactdeterminateur,
                             accreditation,
                             loginMaj
                        ) VALUES (
                            ${operation.qualitometer},
                            (SELECT COALESCE(MAX(codeoperation),0) + 1
                            FROM qualitometres_points_operations
                            WHERE codequalitometre=${operation.qualitometer}),
                            ${operation.start.toDate},
                            $hourStart,
                            $end,
                            $hourEnd,
                            ${operation.comment},
                            ${operation.point},
                            ${operation.producer},
                            ${operation.sampler},
                            ${operation.support},
                            ${operation.qualification},
                            ${operation.status},
                            ${operation.localization},
                            ${operation.campaign},
                            $maj,
                            ${operation.jobexecutionid},
                             ${operation.codedeterminateur},
                             ${operation.protocolebiologique},
                             ${operation.contactpreleveur},
                            ${operation.contactdeterminateur},
                            ${operation.accreditation},
                             ${operation.loginMaj}
                        )
                        RETURNING codeoperation
                    """.as(SqlParser.scalar[Option[Double]].single)

      }
  }


  /**
   * Runs the statement built by AbstractDao.update for the one column, keyed by codeoperation. The
   * value is bound under the field's own name and the id under codeoperation, so the statement's
   * placeholders must carry those names.
   */
  override def update(field: String, value: Any, id: Double): Unit =
    database.withConnection { implicit c =>
      val sql = AbstractDao.update("qualitometres_points_operations", Seq(field), "codeoperation")
      // Only Int, String, Long, Double and DateTime are accepted, and a DateTime is bound as
      // java.util.Date. Any other type raises a MatchError before the statement runs.
      val v: ParameterValue = value match {
        case i: Int => i
        case s: String => s
        case l: Long => l
        case d: Double => d
        case dt: DateTime => dt.toDate
      }
      val parameters = Seq[NamedParameter](NamedParameter(field, v), 'codeoperation -> id)
      sql.on(parameters: _*).execute()
  }

  /**
   * Builds the SQL text by interpolation, so the Double ids appear in their toString form, for
   * example 12.0. Any SQL or parse error is logged and turned into None, so the caller cannot tell
   * a missing row from a failure.
   */
  def findByDate(start: DateTime, qualitometerId: Double, pointId: Option[Double], producer: Option[Double], support: Option[Double], idCampaign : Option[Double]=None): Option[Operation] =
    database.withConnection { implicit c =>
      var request = s"SELECT * FROM qualitometres_points_operations WHERE codequalitometre=$qualitometerId"
      // Both sides are formatted to minutes, and seconds are dropped before the strings are
      // compared.
      request += s" AND to_char(datedebut,'YYYY-MM-DD HH24:MI') = '${start.toString("YYYY-MM-dd HH:mm")}'"
      if(producer.isDefined)
        request += s" AND ( codeproducteur=${producer.get} or codeproducteur is null)"
      if(support.isDefined)
        request += s" AND ( supportbiologique=${support.get} or supportbiologique is null)"
      if(pointId.isDefined)
        request += s" AND codepoint = ${pointId.get}"
      if(idCampaign.isDefined)
        request += s" AND codecampagne = ${idCampaign.get}"

      // With LIMIT 1, singleOpt never sees several rows, so several matches return the first one
      // instead of raising an error.
      request += " LIMIT 1"
      Try(SQL(request).as(Operation.parser.singleOpt)) match {
        case Success(ope)=>
          ope
        case Failure(error) =>
          LogUtil.error("Error on finding operation during PIVEAU Job with id " + qualitometerId + " in " + start + " : " + error.getMessage)
          LogUtil.printError(error)
          None
      }
    }

  /**
   * Returns the rows removed by the two statements on qualitometres_points_operations added
   * together. Counts from the dependent tables are dropped.
   */
  def delete(ope: Operation): Int = {
    database.withConnection { implicit c =>

     val nbOperations = SQL"""delete FROM qualitometres_points_operations WHERE codeoperation= ${ope.id} and codequalitometre= ${ope.qualitometer} """.executeUpdate()

     // Sample tables take ope.id as numprelevement, and the observation tables name the station
     // column codequalitometres.
     SQL"""delete from prelevements where codequalitometre = ${ope.qualitometer}  and numprelevement  = ${ope.id} """.executeUpdate()
      SQL"""delete from prelevements_echantillons where codequalitometre = ${ope.qualitometer}  and numprelevement  = ${ope.id}""".executeUpdate()
      SQL"""delete from qualitometres_operations_resultats where codequalitometre = ${ope.qualitometer}  and codeoperation  = ${ope.id}""".executeUpdate()
      SQL"""delete from qualitometres_operations_observation_lot where codequalitometres = ${ope.qualitometer}  and codeoperation  = ${ope.id}""".executeUpdate()
      SQL"""delete from qualitometres_operations_observation_ambiance where codequalitometres = ${ope.qualitometer}  and codeoperation  = ${ope.id}""".executeUpdate()
      SQL"""delete from qualitometres_operations_observation where codequalitometres = ${ope.qualitometer}  and codeoperation  = ${ope.id}""".executeUpdate()
      SQL"""delete from chroniques_analyses where codequalitometre = ${ope.qualitometer}  and codeoperation  = ${ope.id}""".executeUpdate()
      SQL"""delete from qualitometres_operations_liste where codequalitometre = ${ope.qualitometer}  and codeoperation  = ${ope.id} """.executeUpdate()
      SQL"""delete from qualitometres_points_operations_env where codequalitometre = ${ope.qualitometer}  and codeoperation  = ${ope.id}  """.executeUpdate()

      nbOperations + SQL"""delete from qualitometres_points_operations where codequalitometre = ${ope.qualitometer}  and codeoperation = ${ope.id}""".executeUpdate()
    }
  }

  /**
   * Resolves the station through a codebss sub-select, binding bssCode2 unchanged, and takes the
   * row with the latest datedebut, within the campaign when one is given. A missing row makes
   * .single throw, and that case and any other failure become None through Try.toOption.
   */
  def getLastOperation(bssCode2 : String, idCampaign: Option[Double]): Option[Operation] = {
    database.withConnection { implicit c =>
      val bssCode = bssCode2.replace('-', '_').replace('/', '_').replace(' ', '_').replace('.', '_')
      if(idCampaign.isDefined) {
        Try(SQL(" select * from qualitometres_points_operations where codequalitometre =   (select codequalitometre from qualitometres where codebss={codebss} ) " +
          "and codecampagne= " + idCampaign.get + " order by datedebut desc limit 1").on("codebss" -> bssCode2).as(Operation.parser.single)).toOption

      } else {
        Try(SQL(" select * from qualitometres_points_operations where codequalitometre =   (select codequalitometre from qualitometres where codebss={codebss} ) order by datedebut desc limit 1 ").on("codebss" -> bssCode2).as(Operation.parser.single)).toOption
      }
    }
  }

  /**
   * Sets the operation's qualification to the code that occurs most often among its results. It
   * then fills in null statut values from qualification: 1, 2 and 3 give 2, and 4 gives 0. The Int
   * returned is the count from the last of those updates only.
   */
  def majQualificationHydrobio(qualito:String, operation:Double):Int={
    database.withConnection { implicit c =>
      SQL"""
                UPDATE qualitometres_points_operations
                SET qualification = cast( info.codequalification  AS DOUBLE PRECISION)
                FROM     (
                    SELECT count(*) as nb, codequalification
                    FROM qualitometres_operations_resultats a
                    WHERE codequalitometre = ${qualito.toDouble}
                    and codeoperation  = ${operation}
                    GROUP BY codequalification
                    ORDER BY 1 desc
                    FETCH FIRST 1 ROWS ONLY
                 ) info
                WHERE
                   codequalitometre = ${qualito.toDouble}
                    and codeoperation  = ${operation}
        """.executeUpdate()

      // These four statements have no station or operation filter, so they change every row in the
      // table whose statut is null and whose qualification matches.
      SQL""" update qualitometres_points_operations set statut=2 where statut is null and qualification=1  """.executeUpdate()
      SQL""" update qualitometres_points_operations set statut=2 where statut is null and qualification=2  """.executeUpdate()
      SQL""" update qualitometres_points_operations set statut=2 where statut is null and qualification=3  """.executeUpdate()
      SQL""" update qualitometres_points_operations set statut=0 where statut is null and qualification=4  """.executeUpdate()

    }
  }

  /**
   * Replaces '-', '/', space and '.' with '_', so "AB-12/3" becomes "AB_12_3". The require then
   * rejects anything other than letters, digits and '_' with IllegalArgumentException, because the
   * result is spliced into a table name through #$ rather than bound as a parameter.
   */
  private def analysesTableSuffix(code: String): String = {
    val suffix = code.replace('-', '_').replace('/', '_').replace(' ', '_').replace('.', '_')
    require(suffix.forall(ch => Character.isLetterOrDigit(ch) || ch == '_'), s"Invalid BSS code: $code")
    suffix
  }

  /**
   * For the operation that prelevements links to sample numprelev at the station, sets statut,
   * qualification, supportbiologique and, when any analysis carries one, codeproducteur. Each
   * takes the most frequent value among that sample's rows in analyses_<suffix>. Returns the row
   * counts of the statut and qualification updates.
   */
  def majInfoPrincipal(codeBss2:String, numprelev : Double) : (Int,Int) ={
    database.withConnection { implicit c =>
      // The station is matched on codeBss2 as given, compared case-insensitively with codebss;
      // this underscored value only names the analyses table.
      val codebss = analysesTableSuffix(codeBss2)

      // The station is found with upper() on both sides of the codebss comparison, and the
      // operation comes from the first prelevements row for the sample. When there is no such row,
      // codeoperation is compared with null and 0 rows change.
      val nb1 = SQL"""
                UPDATE qualitometres_points_operations
                SET statut = cast( info.statutmesure  AS DOUBLE PRECISION)
                FROM     (
                    SELECT count(*) as nb, statutmesure
                    FROM analyses_#$codebss a
                    WHERE numprelevement = $numprelev
                    GROUP BY statutmesure
                    ORDER BY 1 desc
                    FETCH FIRST 1 ROWS ONLY
                 ) info
                WHERE
                   codequalitometre = (select codequalitometre from qualitometres q where upper(codebss) = upper(${codeBss2}) )
                    and codeoperation  = (  select codeoperation  FROM prelevements WHERE numprelevement = ${numprelev} and  codequalitometre = (select codequalitometre from qualitometres q where upper(codebss) = upper(${codeBss2}) ) FETCH FIRST 1 ROWS ONLY)
        """.executeUpdate()

      val nb2 = SQL"""
                UPDATE qualitometres_points_operations
                SET qualification = cast( info.codequalification  AS DOUBLE PRECISION)
                FROM     (
                    SELECT count(*) as nb, codequalification
                    FROM analyses_#$codebss a
                    WHERE numprelevement = $numprelev
                    GROUP BY codequalification
                    ORDER BY 1 desc
                    FETCH FIRST 1 ROWS ONLY
                 ) info
                WHERE
                   codequalitometre = (select codequalitometre from qualitometres q where upper(codebss) = upper(${codeBss2}) )
                    and codeoperation  = (  select codeoperation  FROM prelevements WHERE numprelevement = ${numprelev} and  codequalitometre = (select codequalitometre from qualitometres q where upper(codebss) = upper(${codeBss2}) )  FETCH FIRST 1 ROWS ONLY)
        """.executeUpdate()

      // The count from this support update is not part of the returned pair.
      SQL"""
                UPDATE qualitometres_points_operations
                SET supportbiologique = cast( info.codesupport  AS DOUBLE PRECISION)
                FROM     (
                    SELECT count(*) as nb, codesupport
                    FROM analyses_#$codebss a
                    WHERE numprelevement = $numprelev
                    GROUP BY codesupport
                    ORDER BY 1 desc
                    FETCH FIRST 1 ROWS ONLY
                 ) info
                WHERE
                   codequalitometre = (select codequalitometre from qualitometres q where upper(codebss) = upper(${codeBss2}) )
                    and codeoperation  = (  select codeoperation  FROM prelevements WHERE numprelevement = ${numprelev} and  codequalitometre = (select codequalitometre from qualitometres q where upper(codebss) = upper(${codeBss2}) ) FETCH FIRST 1 ROWS ONLY)
        """.executeUpdate()

  /**
   * Counts the sample's analyses that have a producer. When the count is 0, the only group below
   * would be the null group, so skipping the update keeps the existing codeproducteur from being
   * set to null.
   */
  val nb4 =   SQL"""  SELECT count(*) as nb
                    FROM analyses_#$codebss a
                    WHERE numprelevement = $numprelev
                    and  codeproducteur is not null
                     """.as(scalar[Int].single)

    if (nb4 > 0) {
      SQL"""
                UPDATE qualitometres_points_operations
                SET codeproducteur = info.codeproducteur
                FROM     (
                    SELECT count(*) as nb, codeproducteur
                    FROM analyses_#$codebss a
                    WHERE numprelevement = $numprelev
                    GROUP BY codeproducteur
                    ORDER BY 1 desc
                    FETCH FIRST 1 ROWS ONLY
                 ) info
                WHERE
                   codequalitometre = (select codequalitometre from qualitometres q where upper(codebss) = upper(${codeBss2}) )
                    and codeoperation  = (  select codeoperation  FROM prelevements WHERE numprelevement = ${numprelev} and  codequalitometre = (select codequalitometre from qualitometres q where upper(codebss) = upper(${codeBss2}) ) FETCH FIRST 1 ROWS ONLY)
        """.executeUpdate()
    }
      (nb1,nb2)

    }
  }

  /**
   * Returns the latest datedebut for the station, within the campaign when one is given.
   */
  def getLastDate(id : Double, idCampaign:Option[Double]): Option[DateTime] = {
    database.withConnection { implicit c =>
      if(idCampaign.isDefined) {
        SQL"""SELECT max(datedebut) FROM qualitometres_points_operations WHERE codequalitometre = $id
             and codecampagne = ${idCampaign.get} """
          .as(scalar[DateTime].singleOpt)
      } else {
        SQL"""SELECT max(datedebut) FROM qualitometres_points_operations WHERE codequalitometre = $id """
          .as(scalar[DateTime].singleOpt)
      }
    }
  }

  /**
   * Returns every operation of the station in whatever order the database gives, and an empty Seq
   * when there are none.
   */
  def getAllFor(id : Double): Seq[Operation] = {
    database.withConnection { implicit c =>
      SQL"""SELECT * FROM qualitometres_points_operations WHERE codequalitometre = $id"""
        .as(Operation.parser.*)
    }
  }

  /**
    * Purge hydrobio without delete the station
    */
  def purgeAllHydrobio(code2:String):Unit={
    // Removes list rows, results and operations that have no sample for the station, and keeps the
    // station row itself.
    database.withConnection { implicit c =>
      val bssCode = code2.replace('-', '_').replace('/', '_').replace(' ', '_').replace('.', '_')
      // Each statement is wrapped in Try and its outcome is ignored, so one failure does not stop
      // the statements that follow.
      Try(SQL"""delete   from qualitometres_listes where  codequalitometre in (select codequalitometre from qualitometres q where codebss =${code2} )""".execute())
      // Results are deleted before their operations. If the operations were deleted first, the
      // sub-select here would find no codeoperation and those results would remain.
      Try(SQL"""delete   from qualitometres_operations_resultats where codeoperation in
                        ( select codeoperation from qualitometres_points_operations qpo where codequalitometre in (select codequalitometre from qualitometres q where codebss =${code2} )
                     and codeoperation not in (select codeoperation from prelevements where  codequalitometre in (select codequalitometre from qualitometres q where codebss =${code2} )))
                     and codequalitometre in (select codequalitometre from qualitometres q where codebss =${code2} )""".execute())
      // Deletes only the station's operations that no prelevements row refers to, which matches
      // the set whose results were removed just above.
      Try(SQL"""delete from qualitometres_points_operations where  codeoperation in
                        ( select codeoperation from qualitometres_points_operations qpo where codequalitometre in (select codequalitometre from qualitometres q where codebss =${code2} )
                     and codeoperation not in (select codeoperation from prelevements where  codequalitometre in (select codequalitometre from qualitometres q where codebss =${code2} )))
                     and codequalitometre in (select codequalitometre from qualitometres q where codebss =${code2} )""".execute())

    }
  }
}
