/*
 * Turns one sample XML node into an Operation for a qualitometer, first choosing which of its
 * points the sample belongs to. A lone point is always used; otherwise matching goes by start
 * date, then by depth. When neither matches, a point is created through the station DAO. A Left
 * error results only when no point is found or created.
 */
package Quality.quesu.parser

import ades.dao.rpc.StationDao
import Quality.ades.model.{Operation, QualitometerPointInput}
import org.joda.time.DateTime
import fr.aquasys.daeau.quality.model.QualitometerPoint
import util.DateUtil.{dateFormater, quesuDatehourFormater}

import scala.collection.immutable
import scala.util.Try
import scala.xml.{Node, NodeSeq}

object OperationParser {
	def parse(xml: Node, qualitometer: Double, points: immutable.Seq[QualitometerPoint], contributorId: Option[Double]) (implicit stationDao: StationDao): Either[String, Operation] = {
		val sampleDate: DateTime = dateFormater.parseDateTime((xml \ "DatePrel").text)
		// The first 10 and last 8 characters of HeurePrel are joined with a space before parsing;
		// a failure gives None instead of an error.
		val sampleHour = Try(quesuDatehourFormater.parseDateTime((xml \ "HeurePrel").text.take(10) + " " + (xml \ "HeurePrel").text.takeRight(8))).toOption

		val operation: NodeSeq = xml

		val Depth: Option[Double] = Try((xml \ "ProfondeurPrelevement").text.toDouble).toOption

		val qualitoPoint =
			(if (points.size==1) {
				// If a qualitometer have only one point
				Some(points.head)
			} else {
				// Seek by date, then by depth
				points.find(_.start.contains(sampleDate)) match {
					case Some(p) => Some(p)
					case _ =>
						// A point matches only when both its start and end depth equal the sample
						// depth, so a missing depth matches nothing.
						points.find(point => point.startDepth.exists(elem => Depth.contains(elem)) && point.endDepth.exists(elem => Depth.contains(elem)))
				}
			}) match {
				case Some(point) => Some(point)
				case _ =>
					stationDao.createQualitometerPoints(QualitometerPointInput(qualitometer, startDepth = Depth, endDepth = Depth, start = Some(sampleDate)))
			}

		qualitoPoint match {
			case Some(p) =>
				Right(Operation(0d, qualitometer, sampleDate, sampleHour,
					Some(sampleDate), sampleHour, None,
					Try((xml \ "CommentairesPrel").text).toOption.filter(_.nonEmpty),
					p.codepoint, contributorId, None, Try(((xml \ "Support") \ "CdSupport").text.toDouble).toOption, Some((xml \ "CdPrelevement").text)))
			case None => Left("Error to get qualitometer point => number of points " + points.size)
		}
	}
}
