/*
 * Turns one sampling XML node into a Sample. The start date and start hour are merged into one
 * timestamp, which fills both date fields, and the remaining fields come from child elements.
 */
package ades.parser

import fr.aquasys.utils.DateUtil
import Quality.ades.model.Sample
import scala.util.Try
import scala.xml.Node

/**
  * Sample parser
  */
object SampleParser {
  def parse(xml : Node, qualitometer : Double, operation : Double, contributorId : Option[Double]): Sample = {
    val dateFound = util.DateUtil.dateFormater.parseDateTime((xml \ "DateDebPrelevement").text)
    val hourFound = util.DateUtil.hourFormater.parseDateTime((xml \ "HeureDebPrelevement").text)

    // The .get throws when date and hour cannot be combined, so a sample without a usable start
    // fails the whole parse.
    val date = DateUtil.getFullDate(Some(dateFound), Some(hourFound)).get

    // A new sample gets id 0. A representativeness that is not an integer becomes None, and depths
    // are read as decimals and then truncated, so "12.7" gives 12.
    Sample(0, qualitometer, date, date, Try((xml \ "ComPrelevement").text).toOption, contributorId,
      Some((xml \ "RefPrelevementProducteur").text), Some((xml \ "Support" \ "CdSupport").text),
      operation, Try((xml \ "NiveauPiezoAvantPrelevement").text).toOption, Try((xml \ "RepresentativitePrelevement").text.toInt).toOption,
      Try((xml \ "OperateurPrelevement").text).toOption,
      Try((xml \ "SiteMesureQualitometre" \ "DebProfSiteMesureQualitometre").text.toDouble.toInt).toOption,
      Try((xml \ "SiteMesureQualitometre" \ "FinProfSiteMesureQualitometre").text.toDouble.toInt).toOption)
  }
}
