/*
 * Stores analysis rows in one table per code, named analyses_ plus the code, with '-', '/', ' '
 * and '.' turned into underscores and the name lower-cased. insert and remove normalise the code,
 * call createTableIfNotPresent, then work inside a single transaction. find and updateAnalysis
 * only normalise the code and use a plain connection. insert gives out numanalyse values counting
 * up from the table's current maximum, after getNamedParameter resolves each row's parameter code
 * against analyses_parametres.
 */
package Quality.ades.dao

import anorm._
import anorm.SqlParser._
import fr.aquasys.utils.DateUtil._
import javax.inject.Inject
import java.util.Locale

import Quality.ades.model.Analysis
import org.joda.time.DateTime
import play.api.db.Database
import util.database.AbstractDao

import scala.collection.mutable
import scala.util.Try

/**
 * Each method borrows its own connection or transaction from the injected Play Database, so no
 * connection state is kept between calls.
 */
class AnormAnalysisDao @Inject()(database: Database) extends AnalysisDao {

  /**
    * Insert some analysis in ades database
    * @param code2 code used to name the analyses table
    * @param analysisSeq The analysis list you want to insert
    * @return The list with the inserted ids
    */
  override def insert(code2: String, analysisSeq: Seq[Analysis]): Seq[Double] = {
    // An empty input returns Nil without touching the database; the head access further down
    // depends on this guard.
    if (analysisSeq.nonEmpty){
      // Example: "BSS-01/A.2 x" becomes "BSS_01_A_2_x", and analysesTable then lower-cases it into
      // the table analyses_bss_01_a_2_x.
      val code = code2.replace('-','_').replace('/','_').replace(' ','_').replace('.','_')
      createTableIfNotPresent(code)
      database.withTransaction { implicit c =>
        // Drops analyses that repeat the key numlabo, producer, support, location, unit, fraction
        // and parameter, keeping the first one met. Because kept rows are prepended, the result is
        // in reverse input order: distinct [a, b, c] becomes [c, b, a].
        val listAnalyseFiltre= analysisSeq.foldLeft(Seq[Analysis]())((acc, elem) =>{
         val test: Option[Analysis] = acc.find(e => e.numlabo == elem.numlabo &&
            e.producer == elem.producer && e.support == elem.support &&
            e.location == elem.location && e.unit == elem.unit &&
            e.fraction == elem.fraction && e.parameter == elem.parameter)

          test match {
            case Some(_) => acc
            case None=> List(elem)++acc
          }

        })

        val listAnalysisId= mutable.ListBuffer.empty[Double]
        // coalesce turns the max of an empty table into 0, so the first id there is 1. An
        // unaliased coalesce column is labelled "coalesce" by PostgreSQL, which is the name the
        // parser reads.
        var idAnalysis = SQL("select coalesce(max(numanalyse),0) from " + analysesTable(code)).
          as(SqlParser.double("coalesce").single) + 1
        listAnalysisId+=idAnalysis

          // The head row takes the first id, and every tail row takes the next one. Example: with
          // a current maximum of 41 and three filtered rows, the ids are 42, 43 and 44.
          BatchSql(AbstractDao.getStringInsert(analysesTable(code), List("numanalyse", "numprelevement",
            "codequalitometre", "dateanalyse", "heureanalyse", "codeproducteur", "codelabo", "numlabo",
            "referencelabo", "accreditation", "resultat", "codeparametre", "codeunite", "coderemarque", "codelieu",
            "codedifficulte", "codequalification", "codemethode", "codefraction", "codemethodefraction",
            "codesupport", "statutmesure", "commentaireanalyse", "commentaireresultat", "numechantillon",
            "incertitudeanalytique", "codesolvant", "resultatref", "limitequantification", "limitedetection",
            "seuilsaturation", "jobexecutionid")),
          getNamedParameter(listAnalyseFiltre.head, idAnalysis),
          listAnalyseFiltre.tail.map { analysis =>
            // This map has a side effect: ids grow in list order, and listAnalysisId records each
            // one as it is used.
            idAnalysis = idAnalysis + 1
            listAnalysisId+=idAnalysis
            getNamedParameter(analysis, idAnalysis)
          }: _*).execute()
          // The ids follow the filtered list, which is in reverse input order, not the order of
          // analysisSeq.
          listAnalysisId.toSeq
      }
    }else{
      Nil
    }
  }

  override def remove(code2: String, analysisSeq: Seq[Analysis]) = {

    if (analysisSeq.nonEmpty) {
      val code = code2.replace('-', '_')
        .replace('/', '_')
        .replace(' ', '_')
        .replace('.', '_')
      createTableIfNotPresent(code)
      database.withTransaction { implicit c =>

        // Runs one delete per analysis and yields the results of execute as a sequence.
        analysisSeq.map { analysis =>
          // The date, hour and parameter clauses each end with " and ", so the mandatory
          // numprelevement condition always closes that chain.
          var req = "delete from " + analysesTable(code) + " where "
          if(analysis.analysisDate.isDefined){
            req = req + " dateanalyse ='" + analysis.analysisDate.get.toDate +"' and "
          }
          if(analysis.analysisHour.isDefined){
            req = req + " heureanalyse ='" + analysis.analysisHour.get.toDate +"' and "
          }
          if(analysis.parameter.isDefined){
            req = req + " codeparametre= '" + escapeSql(analysis.parameter.get) +"' and "
          }

          req = req + " numprelevement=" + analysis.prelevementId
          if(analysis.producer.isDefined){
            // Producer and labo are numeric columns, so their values are appended without quotes.
            req = req + " and  codeproducteur= " + analysis.producer.get
          }
          if(analysis.labo.isDefined){
            req = req + " and codelabo=" + analysis.labo.get
          }

          SQL(req).execute()
        }
      }
    }
  }

  /**
   * Builds the named values for one insert row, with keys matching the column list in insert.
   * idAnalysis is used as numanalyse.
   */
  private def getNamedParameter(analysis: Analysis, idAnalysis: Double): Seq[NamedParameter] ={
    val analysisDate = analysis.analysisDate.map(date => date.toDate)
    val analysisHour = analysis.analysisHour.map(date => date.toDate)

    // Example: parameter 1340 gives nom ='[1340]' or nom ='<1340>'. With no parameter, the
    // brackets are empty.
    val parameterName = escapeSql(analysis.parameter.getOrElse(""))
    val req = (" nom =" + "'[" + parameterName + "]'") + "  " +
      "or nom ='<" + parameterName + ">'"+ "  "
    // This lookup runs in its own transaction, separate from the one opened by insert.
    val param  = database.withTransaction { implicit c =>
      // The code is bound as a parameter, while req is spliced in raw. limit 1 lets singleOpt
      // accept several matches. When nothing matches, param is None and codeparametre is written
      // as null.
      SQL"select code from analyses_parametres where code=${analysis.parameter} or   #$req limit 1".as(scalar[String].singleOpt)
    }
    Seq(
      "numanalyse" -> idAnalysis,
      "numprelevement" -> analysis.prelevementId,
      "codequalitometre" -> analysis.qualitometerId,
      "dateanalyse" -> analysisDate,
      "heureanalyse" -> analysisHour,
      "codeproducteur" -> analysis.producer,
      "codelabo" -> analysis.labo,
      "numlabo" -> analysis.numlabo,
      "referencelabo" -> analysis.referencelabo,
      "accreditation" -> analysis.accreditation,
      "resultat" -> analysis.result,
      "codeparametre" -> param,
      "codeunite" -> analysis.unit,
      "coderemarque" -> analysis.remark,
      "codelieu" -> analysis.location,
      "codedifficulte" -> analysis.trouble,
      "codequalification" -> analysis.qualification,
      "codemethode" -> analysis.method,
      "codefraction" -> analysis.fraction,
      "codemethodefraction" -> analysis.methodFraction,
      "codesupport" -> analysis.support,
      "statutmesure" -> analysis.status,
      "commentaireanalyse" -> analysis.analysisComment,
      "commentaireresultat" -> analysis.resultComment,
      "numechantillon" -> analysis.specimen,
      "incertitudeanalytique" -> analysis.uncertainty,
      "codesolvant" -> analysis.solvent,
      "resultatref" -> analysis.refResult,
      "limitequantification" -> analysis.quantitationLimit,
      "limitedetection" -> analysis.detectionLimit,
      "seuilsaturation" -> analysis.saturationThreshold,
      "jobexecutionid" -> analysis.jobexecutionid
    )
  }

  // Doubles single quotes so that a value can be placed inside a SQL string literal
  private def escapeSql(value: Any): String = String.valueOf(value).replace("'", "''")

  // Quoted name of the analyses table of a code, folded to lower case as an unquoted name would be
  private def analysesTable(code: String): String =
    "\"" + ("analyses_" + code).toLowerCase(Locale.ROOT).replace("\"", "\"\"") + "\""

  /**
   * Checks whether the table exists by selecting from it. Any failure of that probe, not only a
   * missing table, leads to the CREATE.
   */
  override protected def createTableIfNotPresent(codeBss2: String) // analyses_{$codeBss}
  : Unit = database.withConnection {
    implicit c =>
      // Normalising again leaves an already normalised code unchanged, so callers may pass either
      // form.
      val code = codeBss2.replace('-', '_')
        .replace('/', '_')
        .replace(' ', '_')
        .replace('.', '_')
      Try(SQL("select * from " + analysesTable(code)).execute()).toOption match {
        case Some(_) =>
        // Columns such as referenceproducteur, methodeextraction or profdebut are never written by
        // insert and stay null.
        case None => SQL("CREATE TABLE " + analysesTable(code) +
          "(" +
          "  numanalyse real," +
          "  numprelevement real," +
          "codequalitometre real, " +
          " dateanalyse timestamp without time zone," +
          "  heureanalyse timestamp without time zone,  " +
          "codeproducteur real," +
          "  referenceproducteur character varying(100)," +
          "  codelabo real," +
          "  numlabo character varying(20)," +
          "  referencelabo character varying(100)," +
          "  accreditation character varying(1)," +
          "  resultat real," +
          "  codeparametre character varying(5)," +
          "  codeunite character varying(5)," +
          "  coderemarque character varying(2)," +
          "  codelieu character varying(1)," +
          "  codedifficulte character varying(1)," +
          "  codequalification character varying(1)," +
          "  codemethode character varying(5)," +
          "  codefraction character varying(5)," +
          "  codemethodefraction character varying(5)," +
          "  codesupport character varying(5)," +
          "  statutmesure character varying(1)," +
          "  commentaireanalyse text," +
          "  commentaireresultat text," +
          "  numechantillon integer," +
          "  incertitudeanalytique real," +
          "  codesolvant character varying(5)," +
          "  methodeextraction character varying(5)," +
          "  rendementextraction real," +
          "  volumefiltre real," +
          "  coderesponsable integer," +
          "  resultatref real," +
          "  limitequantification real," +
          "  limitedetection real," +
          "seuilsaturation real," +
          "  numoperation character varying(5)," +
          "  numdossier character varying(5)," +
          "  profdebut real," +
          "  proffin real, jobexecutionid bigint)").execute()
      }
  }

 /**
  * Returns the numanalyse of the row that matches the sample, parameter and any given optional
  * filters, or None.
  */
 override def find(codeBss2: String, numPrelevement: Int, codeParametre: String, codeUnite: Option[String],
                   fraction: Option[String], lieu: Option[String], analyseDate: Option[DateTime],
                   support: Option[String]): Option[Double] =
    database.withConnection{implicit c =>

      val codeBss =  codeBss2.replace('-','_').replace('/','_').replace(' ','_').replace('.','_')
      var req = "SELECT numanalyse FROM " + analysesTable(codeBss) +
          "  WHERE numprelevement=" + numPrelevement +
          "  AND codeParametre='" + escapeSql(codeParametre)+"'"
      if(codeUnite.isDefined){ req = req + " and codeunite = '"+escapeSql(codeUnite.get)+"'"}
      if(fraction.isDefined){ req = req + " and codefraction = '"+escapeSql(fraction.get)+"'"}
      if(lieu.isDefined){ req = req + " and codelieu = '"+escapeSql(lieu.get)+"'"}
      // The date text from getPostgreDate is appended as it is, without added quotes.
      if(analyseDate.isDefined){ req = req + " and dateanalyse = "+getPostgreDate(analyseDate.get)}
      if(support.isDefined){ req = req + " and codesupport = '"+escapeSql(support.get)+"'"}

      // A failed probe makes the method return None instead of raising an error, when the code has
      // no table.
      Try(SQL("select * from " + analysesTable(codeBss)).execute()).toOption match {
        case Some(_) =>
          // singleOpt gives None for no row and throws if several rows match the filters.
          SQL(req).as(scalar[Double].singleOpt)
        case None => None
      }
    }

  override def updateAnalysis(codeBss2: String, numPrelevement: Int, codeParametre: String, idAnalysis: Double,
                     remark: Option[String], status: Option[String], qualif: Option[String],
                     jobexecutionid: Long): Int = database.withConnection{
    implicit c =>
      val codeBss =  codeBss2.replace('-','_').replace('/','_').replace(' ','_').replace('.','_')
      // Only the table name is spliced raw; all other values are bound. A None remark, status or
      // qualification overwrites the column with null. The result is the number of rows updated,
      // which is 0 when no row matches.
      SQL"""
              update #${analysesTable(codeBss)}
                set coderemarque = $remark,
                    statutmesure = $status,
                    codequalification = $qualif,
                    jobexecutionid = $jobexecutionid
                where numprelevement = $numPrelevement
                and codeparametre = $codeParametre
                and numanalyse = $idAnalysis
            """.executeUpdate()
  }
}
