/*
 * Stores water-quality samples in the prelevements table through Anorm, with every method opening
 * its own connection from the injected Play Database. insert chooses the next sample number for a
 * qualitometer as the current maximum plus one, and update writes one named column of one sample
 * row. majInfoPrincipal fills a sample's principal lab, fraction, support and producer, and
 * several fields of qualitometres_points_operations, from the most frequent values in a per-code
 * analyses table. That table's name comes from tableCode, and createTableIfNotPresent creates it
 * before majInfoPrincipal queries it. The statements run one after another on the connection, and
 * no withTransaction is used.
 */
package Quality.ades.dao

import Quality.ades.model.Sample
import anorm.SqlParser._
import anorm._
import javax.inject.Inject

import org.joda.time.DateTime
import play.api.db.Database
import util.database.AbstractDao
import scala.util.Try

/**
 * Implements SampleDao over the injected Play Database, and keeps no state of its own between
 * calls.
 */
class AnormSampleDao @Inject()(database: Database) extends SampleDao {

  /**
   * Returns Some(new sample number) when the insert succeeds and None when it throws. The max
   * query sits outside the Try, so its failure still propagates as an exception. Example: if the
   * qualitometer's highest numprelevement is 41, the new row gets 42.
   */
  def insert(sample: Sample): Option[Double] = {
    database.withConnection {
      implicit c =>
        val pk =
          SQL"""select coalesce(max(numprelevement),0) from prelevements where codequalitometre=${sample.qualitometer}"""
            .as(scalar[Double].single)
        val id = pk + 1.0 // if the previous pk is null => the first is 1
        // Joda dates are passed as java.util.Date through toDate. Any exception from building or
        // running the insert, such as a constraint violation, becomes None instead of propagating.
        val sqlIns = Try {
          AbstractDao.insert(
            "prelevements",
            List(
              "numprelevement",
              "codequalitometre",
              "datedebut",
              "heuredebut",
              "commentaire",
              "codeproducteurprincipal",
              "referenceproducteurprincipal",
              "codesupportprincipal",
              "codeoperation",
              "niveaupiezoavantprelevement",
              "representativite",
              "operateur",
              "profdebut",
              "proffin",
              "codemethodefractionprincipal",
              "zoneverticale"
            )
          ).on(
              "numprelevement" -> id,
              "codequalitometre" -> sample.qualitometer,
              "datedebut" -> sample.startDate.toDate,
              "heuredebut" -> sample.startHour.toDate,
              "commentaire" -> sample.comment,
              "codeproducteurprincipal" -> sample.producer,
              "referenceproducteurprincipal" -> sample.producerRef,
              "codesupportprincipal" -> sample.support,
              "codeoperation" -> sample.operation,
              "niveaupiezoavantprelevement" -> sample.piezometerLevel,
              "representativite" -> sample.representativeness,
              "operateur" -> sample.operator,
              "profdebut" -> sample.startDepth,
              "proffin" -> sample.endDepth,
              "codemethodefractionprincipal" -> sample.codemethodefractionprincipal,
              "zoneverticale" -> sample.zoneverticale
            ).execute()
        }.toOption
        // execute() returns false for an INSERT, so its Boolean is ignored. Only the absence of an
        // exception decides success, and the computed id is handed back to the caller.
        sqlIns match {
          case Some(x) => Some(id)
          case None => None
        }
    }
  }

  /**
   * The field name is used both as the column and as the parameter name, and the row is found by
   * sample number plus qualitometer code. It has no Try, so database errors reach the caller.
   */
  def update(field: String, value: Any, sample: Double, qualitometre: Double): Unit = {

    database.withConnection {
      implicit c =>
        AbstractDao.update(
          "prelevements",
          List(field),
          "numprelevement",
          "codequalitometre"
        ).on(
          NamedParameter(
            field,
            value match {
              // Int, String, Long and Double values are bound as they are.
              case x: Int => ParameterValue.toParameterValue(x)
              case x: String => ParameterValue.toParameterValue(x)
              case x: Long => ParameterValue.toParameterValue(x)
              case x: Double => ParameterValue.toParameterValue(x)
              // Joda DateTime is turned into java.util.Date before binding.
              case x: DateTime => ParameterValue.toParameterValue(x.toDate)
              // Every other runtime type, including null, Float or an Option, is bound as None, so
              // the column is set to SQL NULL.
              case _ => ParameterValue.from(None)
            }
          ),
          'numprelevement -> sample, 'codequalitometre -> qualitometre
        ).execute()

    }
  }

  /**
   * The code is sanitised once here, and again inside createTableIfNotPresent. Applying tableCode
   * twice gives the same result, because its output holds only letters, digits and underscores.
   * Example: "07-1234/X" gives table analyses_07_1234_X.
   */
  def majInfoPrincipal(codeBss2: String, numprelev: Double): Unit = {
    val codebss = tableCode(codeBss2)
    // The table must exist before the #$ splices below, or each statement would fail on a missing
    // relation. A newly created table is empty, so every subquery returns no row and nothing is
    // updated.
    createTableIfNotPresent(codebss)

    database.withConnection {
      implicit c =>
        // #$ inserts raw text into the SQL, while $ binds a parameter. The subquery groups this
        // sample's analyses by lab and keeps the group with the most rows. Example: three analyses
        // from lab A and one from lab B set lab A as principal. Ties are settled by whatever order
        // the database returns.
        SQL"""UPDATE prelevements
                SET codelaboprincipal =codelabo, numlaboprincipal= numlabo, referencelaboprincipal= referencelabo
                FROM     (
                    SELECT count(*) as nb, codelabo, numlabo,codequalitometre as id, referencelabo
                    FROM analyses_#$codebss a
                    WHERE numprelevement = $numprelev
                    GROUP BY codelabo ,numlabo,codequalitometre, referencelabo
                    ORDER BY 1 desc
                    FETCH FIRST 1 ROWS ONLY
                 ) info
                WHERE      numprelevement = $numprelev and codequalitometre =info.id
        """.executeUpdate()

        // This uses the same most-frequent pattern as the lab update, applied to codefraction
        // alone.
        SQL"""
                UPDATE prelevements
                SET codefractionprincipal =codefraction
                FROM     (
                    SELECT count(*) as nb, codefraction,codequalitometre as id
                    FROM analyses_#$codebss a
                    WHERE numprelevement = $numprelev
                    GROUP BY codefraction,codequalitometre
                    ORDER BY 1 desc
                    FETCH FIRST 1 ROWS ONLY
                 ) info
                WHERE      numprelevement = $numprelev and codequalitometre =info.id
        """.executeUpdate()

        // This overwrites the codesupportprincipal that insert stored from the Sample with the
        // support used most among the analyses.
        SQL"""
                UPDATE prelevements
                SET codesupportprincipal =codesupport
                FROM     (
                    SELECT count(*) as nb, codesupport,codequalitometre as id
                    FROM analyses_#$codebss a
                    WHERE numprelevement = $numprelev
                    GROUP BY codesupport,codequalitometre
                    ORDER BY 1 desc
                    FETCH FIRST 1 ROWS ONLY
                 ) info
                WHERE      numprelevement = $numprelev and codequalitometre =info.id
        """.executeUpdate()


        // This likewise replaces the producer stored at insert time with the most frequent
        // analysis producer.
        SQL"""
                UPDATE prelevements
                SET codeproducteurprincipal =codeproducteur
                FROM     (
                    SELECT count(*) as nb, codeproducteur,codequalitometre as id
                    FROM analyses_#$codebss a
                    WHERE numprelevement = $numprelev
                    GROUP BY codeproducteur,codequalitometre
                    ORDER BY 1 desc
                    FETCH FIRST 1 ROWS ONLY
                 ) info
                WHERE      numprelevement = $numprelev and codequalitometre =info.id
        """.executeUpdate()


        // This counts the analyses that name a producer. When the count is zero, the only group
        // would be the null one, and the operation's producer would be set to null.
        val nb5: Int =
          SQL"""  SELECT count(*) as nb
                    FROM analyses_#$codebss a
                    WHERE numprelevement = $numprelev
                    and  codeproducteur is not null
                     """
            .as(scalar[Int].single)
        if (nb5 > 0) {
          // Joining prelevements provides the sample's codeoperation. The matching
          // qualitometres_points_operations row is then found by qualitometer and operation.
          SQL"""
            UPDATE qualitometres_points_operations
            SET codeproducteur = info.codeproducteur
            FROM     (
                SELECT count(*) as nb, a.codeproducteur, a.codequalitometre as id, p.codeoperation as ope
                FROM analyses_#$codebss a join prelevements p
                on (a.numprelevement = p.numprelevement and a.codequalitometre = p.codequalitometre)
                WHERE a.numprelevement = $numprelev
                GROUP BY a.codeproducteur, a.codequalitometre, p.codeoperation
                ORDER BY 1 desc
                FETCH FIRST 1 ROWS ONLY
             ) info
            WHERE qualitometres_points_operations.codequalitometre = info.id
            AND qualitometres_points_operations.codeoperation = info.ope
        """.executeUpdate()
        }

        // The support code is stored as text in the analyses table, so it is cast to double
        // precision. A non-numeric value makes this statement throw. There is no count check here,
        // so a null most frequent value is written as null.
        SQL"""
            UPDATE qualitometres_points_operations
            SET supportbiologique = cast(info.codesupport as double precision)
            FROM     (
                SELECT count(*) as nb, a.codesupport, a.codequalitometre as id, p.codeoperation as ope
                FROM analyses_#$codebss a join prelevements p
                on (a.numprelevement = p.numprelevement and a.codequalitometre = p.codequalitometre)
                WHERE a.numprelevement = $numprelev
                GROUP BY a.codesupport, a.codequalitometre, p.codeoperation
                ORDER BY 1 desc
                FETCH FIRST 1 ROWS ONLY
             ) info
            WHERE qualitometres_points_operations.codequalitometre = info.id
            AND qualitometres_points_operations.codeoperation = info.ope
        """.executeUpdate()

        // This follows the same join and cast pattern, applied to the one-character qualification
        // code.
        SQL"""
            UPDATE qualitometres_points_operations
            SET qualification = cast(info.codequalification as double precision)
            FROM     (
                SELECT count(*) as nb, a.codequalification, a.codequalitometre as id, p.codeoperation as ope
                FROM analyses_#$codebss a join prelevements p
                on (a.numprelevement = p.numprelevement and a.codequalitometre = p.codequalitometre)
                WHERE a.numprelevement = $numprelev
                GROUP BY a.codequalification, a.codequalitometre, p.codeoperation
                ORDER BY 1 desc
                FETCH FIRST 1 ROWS ONLY
             ) info
             WHERE qualitometres_points_operations.codequalitometre = info.id
             AND qualitometres_points_operations.codeoperation = info.ope
        """.executeUpdate()

        // This follows the same pattern for the measurement status, and it is the last statement
        // run for the sample.
        SQL"""
            UPDATE qualitometres_points_operations
            SET statut = cast(info.statutmesure as double precision)
            FROM     (
                SELECT count(*) as nb, a.statutmesure, a.codequalitometre as id, p.codeoperation as ope
                FROM analyses_#$codebss a join prelevements p
                on (a.numprelevement = p.numprelevement and a.codequalitometre = p.codequalitometre)
                WHERE a.numprelevement = $numprelev
                GROUP BY a.statutmesure, a.codequalitometre, p.codeoperation
                ORDER BY 1 desc
                FETCH FIRST 1 ROWS ONLY
             ) info
             WHERE qualitometres_points_operations.codequalitometre = info.id
             AND qualitometres_points_operations.codeoperation = info.ope
        """.executeUpdate()
    }
  }

  /**
   * A probe query checks whether the table can be read. Any failure of the probe, not only a
   * missing table, leads to a CREATE attempt, and an error from the CREATE propagates to the
   * caller.
   */
  def createTableIfNotPresent(codeBss2: String): Unit = {

    database.withConnection {
      implicit c =>
        val code = tableCode(codeBss2)
        // Try here only swallows the probe's exception, so a missing table results in None rather
        // than an error.
        val sqltest = Try {
          SQL("select * from analyses_" + code).execute()
        }.toOption
        sqltest match {
          case Some(_) =>
          case None => {
            // The numeric identifiers are declared real and the short codes varchar, matching the
            // casts that majInfoPrincipal applies when copying into
            // qualitometres_points_operations.
            SQL(
              "CREATE TABLE analyses_" + code +
                """(  numanalyse real,  numprelevement real,codequalitometre real, """ +
                """ dateanalyse timestamp without time zone,  heureanalyse timestamp without time zone,  """ +
                """codeproducteur real,  referenceproducteur character varying(100),  codelabo real,  """ +
                """numlabo character varying(20),  referencelabo character varying(100),  accreditation character varying(1),  """ +
                """resultat real,  codeparametre character varying(5),  codeunite character varying(5),  """ +
                """coderemarque character varying(2),  codelieu character varying(1),  codedifficulte character varying(1),  """ +
                """codequalification character varying(1),  codemethode character varying(5),  codefraction character varying(5),  """ +
                """codemethodefraction character varying(5),  codesupport character varying(5),  statutmesure character varying(1),  """ +
                """commentaireanalyse text,  commentaireresultat text,  numechantillon integer,  incertitudeanalytique real,  """ +
                """codesolvant character varying(5),  methodeextraction character varying(5),  rendementextraction real,  """ +
                """volumefiltre real,  coderesponsable integer,  resultatref real,  limitequantification real,  limitedetection real,""" +
                """seuilsaturation real,  numoperation character varying(5),  numdossier character varying(5),  profdebut real,  """ +
                "proffin real, jobexecutionid int)"
            ).execute()
          }
        }
    }
  }

  /**
   * Each character that is not a Unicode letter, digit or underscore is replaced one for one by an
   * underscore, so the length is kept. Different codes can end up as the same table, for example
   * "a-b" and "a.b" both become "a_b".
   */
  private def tableCode(codeBss: String): String =
    codeBss.replaceAll("[^\\p{L}\\p{N}_]", "_")

}
