/*
 * Reads hydrobiological taxon counts from the qualitometres tables and returns them as SeeeData
 * rows for an SEEE calculation. Each method borrows a connection from the injected Database and
 * runs one UNION query. The query's first branch is a literal header row holding the column names
 * as values, and the data branches that follow each read one count column. Every row is parsed
 * with SeeeData.parser. The methods share only the connection pool and the logger, so they can be
 * called in any order, and on any error each one logs the exception and returns an empty sequence.
 */
package seee.dao


import javax.inject.Inject

import anorm._
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.db.Database
import seee.domain.SeeeData


/**
 * Both constructor parameters are implicit; the parameter named LogUtil is the injected instance
 * that every catch block logs through.
 */
class AnormHydrobioSeeeDao @Inject()(implicit database: Database, LogUtil: LogUtil) extends HydrobioSeeeDao {

  /**
   * Selects by taxon code and biological support across all stations, with no station filter, and
   * returns seven columns. Each matching list row yields up to three rows, one per non-null count
   * in phases A, B and C. For example, denombrementa=5, denombrementb null and denombrementc=2
   * give a phase A row with result "5" and a phase C row with result "2"; the remark code is
   * always '1'.
   */
  override def getTaxons(support: Int, code: String) : Seq[SeeeData] = {

    // withConnection releases the connection after the block ends, including when the catch below
    // returns Nil.
    database.withConnection { implicit connection =>
      try {
        // The header branch selects string literals from qualitometres_listes with distinct. It
        // adds exactly one header row if that table has any row, whatever the filters, and none if
        // the table is empty. Anorm's SQL interpolation binds $support and $code as JDBC
        // parameters rather than pasting them into the text. UNION drops duplicate rows, so
        // identical operation, station, date, phase, taxon and count rows collapse into one.
        // to_char turns datedebut into YYYY-MM-DD text. Order by 1 desc sorts on the first column
        // as text, so the header row's position depends on how its text compares with the
        // operation codes.
        SQL"""
                     select distinct 'CODE_OPERATION' as CODE_OPERATION, 'CODE_STATION' as CODE_STATION, 'DATE' as DATE, 'CODE_PHASE' as CODE_PHASE,
                      'CODE_TAXON' as CODE_TAXON, 'RESULTAT' as RESULTAT, 'CODE_REMARQUE' as CODE_REMARQUE
                      from qualitometres_listes
                      union
                        select ql.codeoperation::text as CODE_OPERATION, q.codebss as CODE_STATION, to_char(qpo.datedebut ,'YYYY-MM-DD') as DATE , 'A' as CODE_PHASE ,
                        ql.codetaxon as CODE_TAXON,  denombrementa::text as RESULTAT, '1' as CODE_REMARQUE
                        from qualitometres_listes ql , qualitometres q , qualitometres_points_operations qpo
                        where  ql.codequalitometre= q.codequalitometre
                        and qpo.codeoperation =ql.codeoperation
                        and qpo.supportbiologique =$support
                        and ql.codetaxon= $code
                        and denombrementa is not null
                   union
                        select ql.codeoperation::text , q.codebss , to_char(qpo.datedebut ,'YYYY-MM-DD')  , 'B', ql.codetaxon , denombrementb::text , '1'
                        from qualitometres_listes ql , qualitometres q , qualitometres_points_operations qpo
                        where  ql.codequalitometre= q.codequalitometre
                        and qpo.codeoperation =ql.codeoperation
                        and qpo.supportbiologique =$support
                        and ql.codetaxon= $code
                        and denombrementb is not null
                   union
                        select ql.codeoperation::text , q.codebss , to_char(qpo.datedebut ,'YYYY-MM-DD')  , 'C', ql.codetaxon , denombrementc::text , '1'
                        from qualitometres_listes ql , qualitometres q , qualitometres_points_operations qpo
                        where  ql.codequalitometre= q.codequalitometre
                        and qpo.codeoperation =ql.codeoperation
                        and qpo.supportbiologique =$support
                        and ql.codetaxon= $code
                        and denombrementc is not null
                    order by 1 desc
                """.as(SeeeData.parser.*)
      } catch {
        // Catching Throwable turns every failure, SQL or parsing, into a logged message plus an
        // empty result. Callers therefore cannot tell an error from a query with no data. Only
        // e.toString is logged, not the stack trace.
        case e: Throwable => LogUtil.error("Error when trying to get hydrobio list for calcul seee:\n" + e)
          // Nil is the value of the catch branch, which becomes the result of withConnection.
          Nil
      }
    }
  }

  /**
   * Filters on the station code instead of the taxon, and also requires the operation row to
   * belong to that same station through qpo.codequalitometre. The result has ten columns, and the
   * last three (typo, ur, pourcentage_facies) are null in every data row.
   */
  override def getTaxonsByQualito(support: Int, code: Int) : Seq[SeeeData] = {
    database.withConnection { implicit connection =>
      try {
        // The trailing nulls in each data branch keep the column count equal to the header
        // branch's ten, because every UNION branch must have the same number of columns.
        SQL"""
                     select distinct 'CODE_OPERATION' as code_operation, 'CODE_STATION' as code_station, 'DATE' as date, 'CODE_PHASE' as code_phase,
                      'CODE_TAXON' as code_taxon, 'RESULTAT' as resultat, 'CODE_REMARQUE' as code_remarque, null as typo, null as ur, null as pourcentage_facies
                      from qualitometres_listes
                      union
                        select ql.codeoperation::text as code_operation, q.codebss as code_station, to_char(qpo.datedebut ,'YYYY-MM-DD') as date , 'A' as code_phase ,
                        ql.codetaxon as code_taxon,  denombrementa::text as resultat, '1' as code_remarque, null, null, null
                        from qualitometres_listes ql , qualitometres q , qualitometres_points_operations qpo
                        where  ql.codequalitometre= q.codequalitometre
                        and qpo.codeoperation =ql.codeoperation
                        and qpo.codequalitometre= q.codequalitometre
                        and qpo.supportbiologique =$support
                        and ql.codequalitometre= $code
                        and denombrementa is not null
                   union
                        select ql.codeoperation::text , q.codebss , to_char(qpo.datedebut ,'YYYY-MM-DD')  , 'B', ql.codetaxon , denombrementb::text , '1', null, null, null
                        from qualitometres_listes ql , qualitometres q , qualitometres_points_operations qpo
                        where  ql.codequalitometre= q.codequalitometre
                        and qpo.codeoperation =ql.codeoperation
                        and qpo.codequalitometre= q.codequalitometre
                        and qpo.supportbiologique =$support
                        and ql.codequalitometre= $code
                        and denombrementb is not null
                   union
                        select ql.codeoperation::text , q.codebss , to_char(qpo.datedebut ,'YYYY-MM-DD')  , 'C', ql.codetaxon , denombrementc::text , '1', null, null, null
                        from qualitometres_listes ql , qualitometres q , qualitometres_points_operations qpo
                        where  ql.codequalitometre= q.codequalitometre
                        and qpo.codeoperation =ql.codeoperation
                        and qpo.codequalitometre= q.codequalitometre
                        and qpo.supportbiologique =$support
                        and ql.codequalitometre= $code
                        and denombrementc is not null
                    order by 1 desc
                """.as(SeeeData.parser.*)
      } catch {
        case e: Throwable => LogUtil.error("Error when trying to get hydrobio list for calcul seee:\n" + e)
          Nil
      }
    }
  }


  /**
   * Works like getTaxonsByQualito but inner-joins codes_sandre on the station's type_fr,
   * restricted to champ 'QUALITOMETRES.TYPE_FR.RIVIERE', and puts its libelle in the typo column.
   * A station whose type_fr has no such entry produces only the header row.
   */
  override def getTaxonsI2M2ByQualito(support: Int, code: Int) : Seq[SeeeData] = {
    database.withConnection { implicit connection =>
      try {
        // The header row's typo value is 'TYPO_NATIONALE' here, whereas getTaxonsByQualito leaves
        // it null. Each data branch repeats the same codes_sandre conditions, so all three phases
        // carry the same label.
        SQL"""
                     select distinct 'CODE_OPERATION' as code_operation, 'CODE_STATION' as code_station, 'DATE' as date,
                      'CODE_PHASE' as code_phase,
                      'CODE_TAXON' as code_taxon, 'RESULTAT' as resultat, 'CODE_REMARQUE' as code_remarque, 'TYPO_NATIONALE' as typo, null as ur, null as pourcentage_facies
                      from qualitometres_listes
                      union
                        select ql.codeoperation::text as code_operation, q.codebss as code_station, to_char(qpo.datedebut ,'YYYY-MM-DD') as date ,
                        'A' as code_phase ,
                        ql.codetaxon as code_taxon,  denombrementa::text as resultat, '1' as code_remarque, csr.libelle , null , null
                        from qualitometres_listes ql , qualitometres q , qualitometres_points_operations qpo,codes_sandre  csr
                        where  ql.codequalitometre= q.codequalitometre
                        and qpo.codequalitometre= q.codequalitometre
                        and qpo.codeoperation =ql.codeoperation
                        and qpo.supportbiologique =$support
                        and ql.codequalitometre= $code
                        and denombrementa is not null
                        and csr.champ='QUALITOMETRES.TYPE_FR.RIVIERE'
                        and csr.code =q.type_fr
                   union
                        select ql.codeoperation::text , q.codebss , to_char(qpo.datedebut ,'YYYY-MM-DD')  ,
                       'B', ql.codetaxon , denombrementb::text , '1', csr.libelle , null , null
                        from qualitometres_listes ql , qualitometres q , qualitometres_points_operations qpo,codes_sandre  csr
                        where  ql.codequalitometre= q.codequalitometre
                        and qpo.codequalitometre= q.codequalitometre
                        and qpo.codeoperation =ql.codeoperation
                        and qpo.supportbiologique =$support
                        and ql.codequalitometre= $code
                        and denombrementb is not null
                        and csr.champ='QUALITOMETRES.TYPE_FR.RIVIERE'
                        and csr.code =q.type_fr
                   union
                        select ql.codeoperation::text , q.codebss , to_char(qpo.datedebut ,'YYYY-MM-DD')  ,
                       'C', ql.codetaxon , denombrementc::text , '1', csr.libelle , null , null
                        from qualitometres_listes ql , qualitometres q , qualitometres_points_operations qpo,codes_sandre  csr
                        where  ql.codequalitometre= q.codequalitometre
                        and qpo.codequalitometre= q.codequalitometre
                        and qpo.codeoperation =ql.codeoperation
                        and qpo.supportbiologique =$support
                        and ql.codequalitometre= $code
                        and denombrementc is not null
                        and csr.champ='QUALITOMETRES.TYPE_FR.RIVIERE'
                        and csr.code =q.type_fr
                    order by 1 desc
                """.as(SeeeData.parser.*)
      } catch {
        // Errors here are logged with the same message as in the other methods, so the log does
        // not show which query failed.
        case e: Throwable => LogUtil.error("Error when trying to get hydrobio list for calcul seee:\n" + e)
          Nil
      }
    }
  }

  /**
   * Reads only denombrementa, so every row is phase A. It replaces the taxon code with
   * taxons.codeomnidia. List rows whose taxon has no taxons entry, or has a null codeomnidia, are
   * dropped by the join conditions.
   */
  override def getTaxonsIBDByQualito(support: Int, code: Int) : Seq[SeeeData] = {
    database.withConnection { implicit connection =>
      try {
        // The single data branch still returns ten columns to match the header branch.
        SQL"""
                     select distinct 'CODE_OPERATION' as code_operation, 'CODE_STATION' as code_station, 'DATE' as date,
                       'CODE_PHASE' as code_phase,
                      'CODE_TAXON' as code_taxon, 'RESULTAT' as resultat, 'CODE_REMARQUE' as code_remarque, null as typo, null as ur, null as pourcentage_facies
                      from qualitometres_listes
                      union
                         select ql.codeoperation::text as code_operation, q.codebss as code_station, to_char(qpo.datedebut ,'YYYY-MM-DD') as date ,
                       'A' as code_phase ,
                        t.codeomnidia  as code_taxon,  denombrementa::text as resultat, '1' as code_remarque, null, null , null
                        from qualitometres_listes ql , qualitometres q , qualitometres_points_operations qpo ,taxons t
                        where  ql.codequalitometre= q.codequalitometre
                        and qpo.codeoperation =ql.codeoperation
                        and qpo.codequalitometre= q.codequalitometre
                        and qpo.supportbiologique =$support
                        and ql.codequalitometre= $code
                        and denombrementa is not null
                        and t.codetaxon = ql.codetaxon
                        and t.codeomnidia is not null
                    order by 1 desc
                """.as(SeeeData.parser.*)
      } catch {
        case e: Throwable => LogUtil.error("Error when trying to get hydrobio list for calcul seee:\n" + e)
          Nil
      }
    }
  }

  /**
   * Returns no phase and no remark code. Instead the ur column tells the two count columns apart:
   * '1' for denombrementa and '2' for denombrementb, while denombrementc is never read. For
   * example, a list row with denombrementa=3 and denombrementb=7 gives two rows: ur '1' with
   * result "3" and ur '2' with result "7".
   */
  override def getTaxonsIBMRByQualito(support: Int, code: Int) : Seq[SeeeData] = {
    database.withConnection { implicit connection =>
      try {

        // The header row names 'UR' and 'POURCENTAGE_FACIES', but pourcentage_facies is null in
        // every data row.
        SQL"""
                     select distinct 'CODE_OPERATION' as code_operation, 'CODE_STATION' as code_station, 'DATE' as date, null as code_phase,
                      'CODE_TAXON' as code_taxon, 'RESULTAT' as resultat, null as code_remarque, null as typo, 'UR' as ur,
                      'POURCENTAGE_FACIES' as pourcentage_facies
                      from qualitometres_listes
                      union
                        select ql.codeoperation::text, q.codebss, to_char(qpo.datedebut ,'YYYY-MM-DD'), null, ql.codetaxon,
                        denombrementa::text, null, null, '1', null
                        from qualitometres_listes ql , qualitometres q , qualitometres_points_operations qpo
                        where  ql.codequalitometre= q.codequalitometre
                        and qpo.codeoperation =ql.codeoperation
                        and qpo.codequalitometre= q.codequalitometre
                        and qpo.supportbiologique =$support
                        and ql.codequalitometre= $code
                        and denombrementa is not null
                   union
                        select ql.codeoperation::text, q.codebss, to_char(qpo.datedebut ,'YYYY-MM-DD'), null, ql.codetaxon,
                        denombrementb::text, null, null, '2', null
                        from qualitometres_listes ql , qualitometres q , qualitometres_points_operations qpo
                        where  ql.codequalitometre= q.codequalitometre
                        and qpo.codeoperation =ql.codeoperation
                        and qpo.codequalitometre= q.codequalitometre
                        and qpo.supportbiologique =$support
                        and ql.codequalitometre= $code
                        and denombrementb is not null
                    order by 1 desc
                """.as(SeeeData.parser.*)
      } catch {
        // A failure in either branch discards the whole result, since the union runs as one
        // statement.
        case e: Throwable => LogUtil.error("Error when trying to get hydrobio list for calcul seee:\n" + e)
          Nil
      }
    }
  }

  /**
   * Reads only denombrementa as phase A with remark '1', filtered by the station code. The header
   * row names 'TYPO_NATIONALE', but typo is null in every data row because no codes_sandre join is
   * made.
   */
  override def getTaxonsODInvertebresByQualito(support: Int, code: Int) : Seq[SeeeData] = {
    database.withConnection { implicit connection =>
      try {
        // The unqualified codetaxon resolves to the list table's column here, so the code is the
        // raw taxon code, not the codeomnidia mapping used for IBD.
        SQL"""
                        select distinct 'CODE_OPERATION' as code_operation, 'CODE_STATION' as code_station, 'DATE' as date,
                     'CODE_PHASE' as code_phase, 'CODE_TAXON' as code_taxon,
                     'RESULTAT' as resultat, 'CODE_REMARQUE' as code_remarque, 'TYPO_NATIONALE' as typo, null as ur ,null as pourcentage_facies
                      from qualitometres_listes
                      union
                       select ql.codeoperation::text as code_operation, q.codebss as code_station, to_char(qpo.datedebut ,'YYYY-MM-DD') as date ,
                        'A' as code_phase ,  codetaxon  as code_taxon,  denombrementa::text as resultat, '1' as code_remarque, null as typo,null,null
                        from qualitometres_listes ql , qualitometres q , qualitometres_points_operations qpo
                        where  ql.codequalitometre= q.codequalitometre
                        and qpo.codeoperation =ql.codeoperation
                        and qpo.codequalitometre= q.codequalitometre
                        and qpo.supportbiologique =13
                        and ql.codequalitometre= $code
                        and denombrementa is not null
                    order by 1 desc
                """.as(SeeeData.parser.*)
      } catch {
        // As in the other methods, the error is logged and the result is empty, with no way for
        // the caller to tell this from a station without counts.
        case e: Throwable => LogUtil.error("Error when trying to get hydrobio list for calcul seee:\n" + e)
          Nil
      }
    }
  }
}
