package Quality.ades.model

import ades.dao.ContributorDao
import ades.model.Contributor
import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime

import scala.collection.mutable.ListBuffer
import scala.xml.Node
import util.DateUtil

import scala.util.Try

/**
  * Preleveméent
  * @param id Identifinat
  * @param operation operation de prélèvement
  * @param qualitometer Qualitomètre
  * @param startDate Date de début de prélèvement
  * @param startHour Heure de début du prélèvement
  * @param comment Commentaire
  * @param producer Producteur
  * @param producerRef Réference producteur
  * @param support Code support
  * @param piezometerLevel Niveau de piézomètre avant prélèvement
  * @param representativeness Représentativité
  * @param operator Opérateur de prélèvement
  * @param startDepth Profondeur début de prélèvement
  * @param endDepth Profondeur fin de prélèvement
  */
case class Sample(
                   id: Double,
                   qualitometer: Double,
                   var startDate: DateTime,
                   var startHour: DateTime,
                   comment:Option[String] = None,
                   producer: Option[Double] = None,
                   producerRef: Option[String] = None,
                   support: Option[String] = None,
                   operation: Double,
                   piezometerLevel: Option[String] = None,
                   representativeness: Option[Int] = None,
                   operator: Option[String] = None,
                   startDepth: Option[Int] =  None,
                   endDepth: Option[Int] = None,
                   codemethodefractionprincipal: Option[String] = None,
                   zoneverticale: Option[String] = None
                 )

object Sample {
	val parser: RowParser[Sample] = {
		double("numprelevement") ~
			double("codequalitometre") ~
			get[DateTime]("datedebut") ~
			get[DateTime]("heuredebut") ~
			get[Option[String]]("commentaire")  ~
			get[Option[Double]]("codeproducteurprincipal") ~
			get[Option[String]]("referenceproducteurprincipal") ~
			get[Option[String]]("codesupportprincipal") ~
			get[Double]("codeoperation") ~
			get[Option[String]]("niveaupiezoavantprelevement") ~
			get[Option[Int]]("representativite") ~
			get[Option[String]]("operateur") ~
			get[Option[Int]]("profdebut") ~
			get[Option[Int]]("proffin") map {
			// Only fourteen columns are read, so codemethodefractionprincipal and zoneverticale
			// always stay None for rows built by this parser.
			case id ~ qualitometer ~ startDate ~ startHour ~ comment ~ producer ~ producerRef ~ support ~ operation ~ piezometerLevel ~representativeness ~ operator ~ startDepth ~ endDepth =>
				Sample(id, qualitometer, startDate, startHour, comment, producer, producerRef, support, operation, piezometerLevel, representativeness, operator, startDepth, endDepth)
		}
	}

	def parserAdes(xml: Node, qualitometer: Double, operation: Double, contributorBuffer : ListBuffer[(Double, String)], jobExecutionId : Long)(implicit contributorDao: ContributorDao): Sample = {
		// head throws if the XML has no Intervenant element.
		val contributor = Contributor.parseAdes((xml \ "Intervenant").head)

		// The buffer caches contributor ids within one job, keyed by SANDRE code, else SIRET,
		// so getOrInsert runs once per key. Contributors with neither code are not cached
		// and go through getOrInsert each time.
		val contributorKey = contributor.sandre.orElse(contributor.siret)
		val contributorId = contributorKey.flatMap(k => contributorBuffer.find(c => c._2 equals k)) match {
			// Ids are buffered as Double and turned back to Int here.
			case Some(d) => d._1.toInt
			case None => {
				val id = contributorDao.getOrInsert(contributor, jobExecutionId)
				contributorKey.foreach(k => contributorBuffer += ((id.toDouble, k)))
				id
			}
		}
		// Missing date or hour elements make parseDateTime throw. An absent text element yields
		// Some(""), not None, because text on an empty node list is "". Integer fields become None
		// when empty or non-numeric.
		Sample(
			id = 0,
			qualitometer = qualitometer,
			startDate = DateUtil.dateFormater.parseDateTime((xml \ "DateDebPrelevement").text),
			startHour = DateUtil.hourFormater.parseDateTime((xml \ "HeureDebPrelevement").text),
			comment = Try((xml \ "ComPrelevement").text).toOption,
			producer = Some(contributorId),
			producerRef = Some((xml \ "RefPrelevementProducteur").text),
			support = Some((xml \ "Support" \ "CdSupport").text),
			operation = operation,
			piezometerLevel = Try((xml \ "NiveauPiezoAvantPrelevement").text).toOption,
			representativeness = Try((xml \ "RepresentativitePrelevement").text.toInt).toOption,
			operator = Try((xml \ "OperateurPrelevement").text).toOption,
			startDepth = Try(((xml \ "SiteMesureQualitometre") \ "DebProfSiteMesureQualitometre").text.toInt).toOption,
			endDepth = Try(((xml \ "SiteMesureQualitometre") \ "FinProfSiteMesureQualitometre").text.toInt).toOption
		)

	}

	/**
	 * The operation start fills both startDate and startHour. Support codes are normalised through
	 * Int, e.g. "03" becomes "3", and a non-numeric code throws.
	 */
	def toSample(operation: Operation, qualitometerId: Double) =
		Sample(0, qualitometerId, operation.start, operation.start, operation.comment, operation.producer, None, operation.support.map(s => s.toInt.toString), operation.id)

	/**
	 * Same as above, but support falls back to "3" when the operation has none.
	 */
	def toSample(operation: Operation, qualitometerId: Double, producerRef: Option[String]) =
		Sample(0, qualitometerId, operation.start, operation.start, operation.comment, operation.producer, producerRef, Some(operation.support.map(s => s.toInt.toString).getOrElse("3")), operation.id)
}
