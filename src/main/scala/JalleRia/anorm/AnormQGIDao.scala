/*
 * Anorm queries over the injected Play database that read and write the quality-meter tables:
 * point operations, samples (PRELEVEMENTS) and points. Each method opens its own connection
 * through withConnection and shares no state with the others beyond the database and logger.
 * Operation and point lookups narrow their results with whichever optional filters are defined.
 * Several of them turn a missing or failed result into -1 or None, logging the failure through
 * LogUtil, while others let the exception reach the caller. The two insert methods give the new
 * point the next free codepoint of its quality meter and return it.
 */
package JalleRia.anorm

import javax.inject.Inject

import JalleRia.itf.QGIDao
import anorm.SqlParser._
import anorm._
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.DateUtil
import org.joda.time.DateTime
import play.api.db.Database

import scala.util.{Failure, Success, Try}
import scala.language.postfixOps

/**
 * The implicit Database supplies connections to every withConnection block, and LogUtil records
 * the failures that getCodeOperation and the point lookups catch.
 */
class AnormQGIDao @Inject()(implicit database: Database, LogUtil: LogUtil) extends QGIDao {

	/**
	 * Get the operation code and the point code of an operation on a quality meter
	 *
	 * @param codeQualitometre Code of the quality meter
	 * @param datePrelevement Date of a sample
	 * @param identifiant Identifier of the point of the quality meter
	 * @param methode Biological protocol of the operation
	 * @param support Biological support of the operation
	 * @return Operation code and point code
	 */
	override def getCount1(codeQualitometre: Int, datePrelevement: Option[DateTime], identifiant: Option[String], methode: Option[Double], support: Option[String]) : (Option[Int], Option[Int]) = {

		database.withConnection { implicit c =>

			// Columns are read by position, so the first selected column maps to the operation
			// code and the second to the point code; a NULL in either becomes None rather than
			// failing.
			val parser = get[Option[Int]](1) ~ get[Option[Int]](2)

			// Without a method no query runs here and the fallback queries below are used. With a
			// method, `.head` throws when no row matches, and only the first row is kept when
			// several match.
			val nbenr = if(methode.isDefined) {
				// With a support, rows whose supportBiologique equals it or is null both qualify;
				// without one, only rows with a null support qualify.
				if(support.isDefined) {
					SQL"""SELECT CodeOperation, QUALITOMETRES_POINTS_OPERATIONS.codePoint
                                  FROM QUALITOMETRES_POINTS_OPERATIONS, QUALITOMETRES_POINTS
                                WHERE QUALITOMETRES_POINTS_OPERATIONS.codeQualitometre=$codeQualitometre
                                and QUALITOMETRES_POINTS_OPERATIONS.dateDebut=${datePrelevement.map(_.toDate)}
                                AND (supportBiologique=$support or supportBiologique is null)
                                AND QUALITOMETRES_POINTS_OPERATIONS.codeQualitometre=QUALITOMETRES_POINTS.codeQualitometre
                                AND QUALITOMETRES_POINTS_OPERATIONS.codePoint=QUALITOMETRES_POINTS.codePoint and identifiant=${identifiant}
                                AND protocoleBiologique=${methode}
                     """.as(parser *).map { case a ~ b => (a, b) }.head

				} else {
					SQL"""SELECT CodeOperation, QUALITOMETRES_POINTS_OPERATIONS.codePoint
                                  FROM QUALITOMETRES_POINTS_OPERATIONS, QUALITOMETRES_POINTS
                                  WHERE QUALITOMETRES_POINTS_OPERATIONS.codeQualitometre=${codeQualitometre}
                                   and QUALITOMETRES_POINTS_OPERATIONS.dateDebut=${datePrelevement.map(_.toDate)} AND supportBiologique is null
                                   AND QUALITOMETRES_POINTS_OPERATIONS.codeQualitometre=QUALITOMETRES_POINTS.codeQualitometre
                                   AND QUALITOMETRES_POINTS_OPERATIONS.codePoint=QUALITOMETRES_POINTS.codePoint
                                   and identifiant=${identifiant}  AND protocoleBiologique=${methode}
                        """.as(parser *).map { case a ~ b => (a, b) }.head
				}
			} else {
				(Some(0), Some(0))
			}

			// The fallback runs only when the point code is exactly Some(0). That is either the
			// default pair used when no method is given, or a real row whose codePoint is 0. A
			// None point code skips the fallback and is returned as it is.
			if (nbenr._2 == Some(0)) {
				// Without a support the fallback drops the protocol filter but keeps the
				// null-support rule. For example, methode None and support None give (Some(0),
				// Some(0)), and this query runs; if it finds (Some(5), Some(2)), that pair is
				// returned.
				if (!support.isDefined) {
					val nbenreg2 = SQL"""SELECT CodeOperation, QUALITOMETRES_POINTS_OPERATIONS.codePoint
                                FROM QUALITOMETRES_POINTS_OPERATIONS, QUALITOMETRES_POINTS
                                WHERE QUALITOMETRES_POINTS_OPERATIONS.codeQualitometre=${codeQualitometre}
                                and QUALITOMETRES_POINTS_OPERATIONS.dateDebut=${datePrelevement.map(_.toDate)}
                                AND supportBiologique is null AND QUALITOMETRES_POINTS_OPERATIONS.codeQualitometre=QUALITOMETRES_POINTS.codeQualitometre
                                AND QUALITOMETRES_POINTS_OPERATIONS.codePoint=QUALITOMETRES_POINTS.codePoint and identifiant=${identifiant}
                               """.as(parser *).map { case a ~ b => (a, b) }.head
					// If the null-support lookup still gives point 0, the support condition is
					// dropped as well, so any operation of that meter, date and identifier can
					// match.
					if (nbenreg2._2 == Some(0)) {
						SQL"""SELECT CodeOperation, QUALITOMETRES_POINTS_OPERATIONS.codePoint
                           FROM QUALITOMETRES_POINTS_OPERATIONS, QUALITOMETRES_POINTS
                           WHERE QUALITOMETRES_POINTS_OPERATIONS.codeQualitometre=${codeQualitometre}
                           and QUALITOMETRES_POINTS_OPERATIONS.dateDebut=${datePrelevement.map(_.toDate)}
                            AND QUALITOMETRES_POINTS_OPERATIONS.codeQualitometre=QUALITOMETRES_POINTS.codeQualitometre
                           AND QUALITOMETRES_POINTS_OPERATIONS.codePoint=QUALITOMETRES_POINTS.codePoint and identifiant=${identifiant}
                            """.as(parser *).map { case a ~ b => (a, b) }.head
					} else {
						nbenreg2
					}
				} else {
					// With a support, the fallback repeats the support-or-null rule but ignores
					// the protocol.
					SQL"""SELECT CodeOperation, QUALITOMETRES_POINTS_OPERATIONS.codePoint
                     FROM QUALITOMETRES_POINTS_OPERATIONS, QUALITOMETRES_POINTS
                      WHERE QUALITOMETRES_POINTS_OPERATIONS.codeQualitometre=${codeQualitometre}
                      and QUALITOMETRES_POINTS_OPERATIONS.dateDebut=${datePrelevement.map(_.toDate)}
                      AND (supportBiologique=${support} or supportBiologique is null)
                      AND QUALITOMETRES_POINTS_OPERATIONS.codeQualitometre=QUALITOMETRES_POINTS.codeQualitometre
                      AND QUALITOMETRES_POINTS_OPERATIONS.codePoint=QUALITOMETRES_POINTS.codePoint and identifiant=${identifiant}
                     """.as(parser *).map { case a ~ b => (a, b) }.head
				}
			} else {
				// Here the protocol-specific lookup produced a non-zero or absent point code, so
				// it is kept.
				nbenr
			}

		}
	}

	/**
	 * The query text is built by concatenating values; only the support is bound as a named
	 * parameter, through params. max() collapses the matching operations into one value, the
	 * highest operation code.
	 */
	override def getCodeOperation(codeQualitometre: Int, datePrelevement: Option[DateTime], support: Option[String], producerCode: Option[Int], codePoint: Option[Double]) : Double = {
		database.withConnection { implicit c =>
			var request = "SELECT max(codeoperation) as codeoperation FROM QUALITOMETRES_POINTS_OPERATIONS"
			request += " WHERE codequalitometre=" + codeQualitometre
			// The date is compared at minute precision by formatting both sides, so a sample at
			// 14:30:45 matches an operation whose datedebut falls anywhere in 14:30.
			if(datePrelevement.isDefined) request += " and to_char(datedebut,'YYYY-MM-DD HH24:MI')='" + datePrelevement.get.toString("YYYY-MM-dd HH:mm") + "'"
			if(support.isDefined) request += " and (supportbiologique = {support} or supportbiologique is null)"
			// Operations with no producer are accepted alongside those of the requested producer.
			if(producerCode.isDefined) request += " and (codeproducteur = "+ producerCode.get + " or codeproducteur is null) "
			if(codePoint.isDefined) request += " and codepoint = "+ codePoint.get
			val params = support.map(s => NamedParameter("support", s)).toSeq
			// Any exception from running or parsing the query is logged and becomes None, which
			// the caller then receives as -1.
			val code = Try(SQL(request).on(params: _*).as(scalar[Double].singleOpt)) match {
				case Success(res) => res
				case Failure(error) => {
					LogUtil.error("Error on getting code operation during PIVEAU Job : " + error.getMessage)
					LogUtil.printError(error)
					None
				}
			}
			// -1 is the value returned when no operation code is obtained.
			if (code.isDefined) code.get else -1
		}
	}

	/**
	 * The query shape depends on which of the date and the operation code are defined. The three
	 * filtered shapes use singleOpt, which fails when more than one sample matches.
	 */
	override def getNumPrev(codeQualitometre: Int, datePrelevement: Option[org.joda.time.DateTime], codeOpe: Option[Double], depth: Option[Int]): Double = {
		database.withConnection { implicit c =>

			val datePrel = datePrelevement.map(_.toDate)
			val code =
				if(datePrelevement.isDefined) {
					if(codeOpe.isDefined) {
						SQL"""SELECT NumPrelevement FROM PRELEVEMENTS WHERE codeQualitometre=${codeQualitometre}
                         AND dateDebut=${datePrel}
                          AND codeOperation=${codeOpe}
                      """.as(scalar[Double].singleOpt)
					} else {
						SQL"""SELECT NumPrelevement FROM PRELEVEMENTS WHERE codeQualitometre=${codeQualitometre}
                         AND DateDebut=${datePrel}
                      """.as(scalar[Double].singleOpt)
					}
				} else {
					if(codeOpe.isDefined) {
						SQL"""SELECT NumPrelevement FROM PRELEVEMENTS WHERE codeQualitometre=${codeQualitometre}
                        AND codeOperation=${codeOpe}
                    """.as(scalar[Double].singleOpt)
					} else {
						// With neither a date nor an operation, the highest sample number of the
						// quality meter is returned.
						SQL"""SELECT max(NumPrelevement) FROM PRELEVEMENTS WHERE codeQualitometre=${codeQualitometre}
                    """.as(scalar[Double].singleOpt)
					}
				}

			// Missing, zero and negative results all become -1, so a sample numbered 0 is reported
			// as -1.
			if (code.isDefined && code.get > 0)
				code.get
			else
				-1
		}
	}

	override def getCountSample(codeQualitometre: Int, codePrev: Int): Int = {
		database.withConnection { implicit c =>
			// count(*) always returns one row, so single yields 0 rather than failing when no
			// sample has that number.
			SQL"""SELECT count(*) FROM PRELEVEMENTS WHERE codeQualitometre=${codeQualitometre} and numPrelevement=$codePrev
                    """.as(scalar[Int].single)
		}
	}

	/**
	 * Stamps the matching operations with the job execution, the login, an optional campaign and
	 * the current time, and returns the number of rows updated. Only the login and the support are
	 * bound as parameters.
	 */
	override def setOperation(codeQualitometre: Int, datePrelevement: Option[DateTime], producerCode: Option[Int],
									support: Option[String], campaignId: Option[Int], jobExecutionId: Long,
									loginMaj: Option[String]) : Int = {
		database.withConnection { implicit c =>
			var req =  "update qualitometres_points_operations"
			req += " set jobexecutionid = " + jobExecutionId + ","
			req += " loginmaj = {loginMaj},"
			if(campaignId.isDefined) req += " codecampagne = " + campaignId.get + ","
			req += " datemaj = now()"
			req += " where codeQualitometre = " + codeQualitometre
			// datePrelevement must be defined: calling .get on None throws before any SQL runs.
			req += " AND dateDebut = " + DateUtil.getPostgreDate(datePrelevement.get)
			// Unlike the lookups above, the support is matched exactly here; without a support
			// only operations with a null support are updated.
			if(support.isDefined) req += " AND supportBiologique = {support}" else req += " AND supportBiologique" +
				" is null"
			if(producerCode.isDefined) req += " AND codeproducteur = " + producerCode.get
			// An absent login is written as an empty string. The support parameter is added only
			// when the query text contains {support}.
			val params = Seq[NamedParameter]("loginMaj" -> loginMaj.getOrElse("")) ++ support.map(s => NamedParameter("support", s))
			val res = SQL(req).on(params: _*).executeUpdate()
			res
		}
	}

	/**
	 * Returns the highest codepoint among the meter's points with this code. A depth narrows the
	 * match only when it is given, and then by exact equality.
	 */
	override def getCodePointByCode(codeQualitometre: Int, code: String, pointStartDepth : Option[Double], pointEndDepth : Option[Double]): Option[Double] = {
		database.withConnection { implicit c =>
			var request = "SELECT max(codepoint) as codepoint FROM QUALITOMETRES_POINTS"
			request += " WHERE codequalitometre=" + codeQualitometre
			request += " AND code = {code}"
			if(pointStartDepth.isDefined) request += " AND profdebut = " + pointStartDepth.get
			if(pointEndDepth.isDefined) request += " AND proffin = " + pointEndDepth.get

			// A failed query is logged together with the code it searched for, and the method
			// returns None instead of throwing.
			val res = Try(SQL(request).on("code" -> code).as(scalar[Double].singleOpt)) match {
				case Success(res) => res
				case Failure(error) => {
					LogUtil.error("Error on getting point code during PIVEAU Job with code " + code + " : " + error.getMessage)
					LogUtil.printError(error)
					None
				}
			}
			if (res.isDefined) res else None
		}
	}


	/**
	 * Works like getCodePointByCode but matches on the identifiant column.
	 */
	override def getCodePointByIdentifiant(codeQualitometre: Int, identifiant : Option[String], pointStartDepth : Option[Double], pointEndDepth : Option[Double]): Option[Double] = {
		database.withConnection { implicit c =>
			var request = "SELECT max(codepoint) as codepoint FROM QUALITOMETRES_POINTS"
			request += " WHERE codequalitometre=" + codeQualitometre
			request += " AND identifiant = {identifiant}"
			if(pointStartDepth.isDefined) request += " AND profdebut = " + pointStartDepth.get
			if(pointEndDepth.isDefined) request += " AND proffin = " + pointEndDepth.get

			// An absent identifiant is searched as "031", the same literal that
			// createPointOperationFromCode stores as identifiant. The log message reports that
			// substituted value.
			val res = Try(SQL(request).on("identifiant" -> identifiant.getOrElse("031")).as(scalar[Double].singleOpt)) match {
				case Success(res) => res
				case Failure(error) => {
					LogUtil.error("Error on getting point code during PIVEAU Job with identifiant " + identifiant.getOrElse("031") + " : " + error.getMessage)
					LogUtil.printError(error)
					None
				}
			}
			if (res.isDefined) res else None
		}
	}

	/**
	 * The new codepoint is one more than the meter's current maximum, or 0 for its first point;
	 * for example, existing points 0, 1 and 4 give 5. Both nom and code receive the given code,
	 * datedebut is the current time and datefin stays null. RETURNING hands back the allocated
	 * codepoint.
	 */
	override def createPointOperationFromCode(codeQualitometre: Int, code: String, pointStartDepth: Option[Double], pointEndDepth: Option[Double]): Option[Double] = {
		database.withConnection { implicit c =>
			SQL"""
                        INSERT INTO qualitometres_points (
                            codequalitometre,
                            codepoint,
                            identifiant,
                            nom,
                            datedebut,
                            datefin,
                            profdebut,
                            proffin,
                            code
                        ) VALUES (
                            $codeQualitometre,
                            (SELECT COALESCE(MAX(codepoint),-1) + 1
                            FROM qualitometres_points
                            WHERE codequalitometre=$codeQualitometre),
                            '031',
                            $code,
                            now(),
                            null,
                            $pointStartDepth,
                            $pointEndDepth,
                            $code
                        )
                        RETURNING codepoint
                    """.as(scalar[Option[Double]].single)
		}
	}

	/**
	 * Uses the same numbering as the code-based insert. The support name becomes nom, the caller's
	 * identifiant is stored as it is, and the code column is left unset.
	 */
	override def createPointOperationFromIdentifiant(codeQualitometre: Int, supportName: String, identifiant: String, pointStartDepth: Option[Double], pointEndDepth: Option[Double]): Option[Double] = {
		database.withConnection { implicit c =>
			SQL"""
                        INSERT INTO qualitometres_points (
                            codequalitometre,
                            codepoint,
                            identifiant,
                            nom,
                            datedebut,
                            datefin,
                            profdebut,
                            proffin
                        ) VALUES (
                            $codeQualitometre,
                            (SELECT COALESCE(MAX(codepoint),-1) + 1
                            FROM qualitometres_points
                            WHERE codequalitometre=$codeQualitometre),
                            $identifiant,
                            $supportName,
                            now(),
                            null,
                            $pointStartDepth,
                            $pointEndDepth
                        )
                        RETURNING codepoint
                    """.as(scalar[Option[Double]].single)
		}
	}
}
