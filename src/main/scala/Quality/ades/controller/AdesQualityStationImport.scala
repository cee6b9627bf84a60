/*
 * Fetches ADES descriptions of groundwater stations for a list of codes, turns each returned
 * PointEau element into an AdesQualitometer, and writes it through ADESQualitometerDao.
 * manageQualitometerStations drives the flow: it sorts out the codes to import, makes one web
 * call, matches the returned elements back to the requested codes, then parses and imports one
 * station at a time. The parse methods each turn one repeated XML element into one item, using the
 * station id given for every link. Each station runs in its own Try, so a failure drops only that
 * station and is written to the job logs.
 */
package Quality.ades.controller

import javax.inject.{Inject, Singleton}

import Quality.ades.dao.ADESQualitometerDao
import Quality.ades.domain.AdesQualitometer
import ades.AdesWSUtil
import ades.controller.AdesFilter
import ades.domain.piezometry.AdesNetworkLink
import ades.model.Bss
import constant.{IntegrationType, JobState}
import fr.aquasys.daeau.quality.model.{Qualitometer, QualitometerEvent}
import fr.aquasys.daeau.referentials.city.model.City
import fr.aquasys.daeau.referentials.network.model.Network
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import fr.aquasys.daeau.referentials.watermass.model.Watermass
import fr.aquasys.daeau.station.links.functions.StationFunction
import fr.aquasys.daeau.station.links.watermass.StationWatermass
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{DateUtil, JobLogUtil, StringUtil}
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

import scala.util.{Failure, Success, Try}
import scala.xml.Node

/**
 * Imports ADES descriptions of groundwater quality stations (PointEau of the Sandre QESOUT description).
 */
@Singleton
class AdesQualityStationImport @Inject()(implicit LogUtil: LogUtil,
                                         adesWSUtil: AdesWSUtil,
                                         ADESQualitometerDao: ADESQualitometerDao,
                                         JobLogUtil: JobLogUtil) extends Producer {

  /**
   * Joda formatters are immutable, so this one is shared by all parse methods. A value with
   * anything after the day, or an empty tag, makes parseDateTime throw, and the callers' Try turns
   * that into None.
   */
  private val dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd")

  /**
   * Returns the stations imported, each with its id. A station that already has an id is returned unchanged, without
   * any call, unless station integration was asked for. A code ADES does not describe is logged and left out.
   */
  def manageQualitometerStations(codes: Seq[Bss], jobExecutionId: Long, stationIntegration: Option[String], user: String,
                                 sandreCodes: Seq[SandreCode], filters: AdesFilter): Seq[Bss] = {
    // With station integration asked, every code is imported again whatever its id. Without it,
    // for A(id 5) and B(no id): known = [A], toImport = [B].
    val (known, toImport) = codes.partition(bss => !stationIntegration.contains(IntegrationType.STATION_INTEGRATION) && bss.id.isDefined)
    if (toImport.isEmpty) {
      return known
    }

    // ADES answers with the national code (new BSS code, or old code with its designation)
    val stationsXML = adesWSUtil.getAdesStationsXML(toImport, jobExecutionId)
    // A PointEau whose code matches no requested code yields nothing. find keeps the first
    // requested code that matches, so two elements for the same code both become imports of that
    // code.
    val results = (stationsXML \\ "PointEau").flatMap(xml => {
      val codePointEau = (xml \\ "CdNationalPointEau").text.toUpperCase
      // Codes match when they are equal, ignoring case, or when their parts before the first "/"
      // are equal. For example "ABC/1" matches "abc/2" on "ABC".
      toImport.find(bss => (Seq(bss.wantedCode) ++ bss.newCode ++ bss.oldCode).map(_.toUpperCase)
        .exists(code => code == codePointEau || code.split("/").head == codePointEau.split("/").head)).map(bss => (bss, xml))
    })

    // A code counts as found when it is paired with at least one element, compared by wantedCode.
    toImport.filter(bss => !results.exists(_._1.wantedCode == bss.wantedCode)).foreach(notFound =>
      JobLogUtil.log(jobExecutionId, JobState.WARNING, s"No station found for bss ${notFound.wantedCode}", notFound.wantedCode))

    // The known codes come first, then the imported ones in the order of the PointEau elements.
    known ++ results.flatMap { case (adesBss, xml) =>
      // This call sits outside the Try, so whatever it throws is not caught here and ends the
      // whole method.
      JobLogUtil.checkExecutionAbort(jobExecutionId)
      Try {
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Parsing XML...", adesBss.wantedCode)
        // A code without an id gives 0, which then becomes the station id in every link and event
        // parsed.
        val adesQualito = getAdesQualitometer(xml, adesBss.id.map(_.toInt).getOrElse(0), adesBss.wantedCode, jobExecutionId, filters)
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Integration to database...", adesBss.wantedCode)
        val newId = ADESQualitometerDao.importAdesQualitometer(adesQualito, adesBss, user, filters, jobExecutionId)
        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Station description integrated with success", adesBss.wantedCode)
        // The id returned by the DAO replaces any earlier id.
        adesBss.copy(id = Some(newId))
      } match {
        case Success(result) => Some(result)
        // A parse or database error logs two ERROR lines and the stack trace, and leaves the code
        // out of the result.
        case Failure(error) =>
          JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error while parsing <PointEau> for ${adesBss.wantedCode}", adesBss.wantedCode)
          JobLogUtil.log(jobExecutionId, JobState.ERROR, error.getMessage, adesBss.wantedCode)
          LogUtil.printError(error)
          None
      }
    }
  }

  def getAdesQualitometer(xml: Node, id: Int, bssCode: String, jobExecutionId: Long, filters: AdesFilter): AdesQualitometer = {
    // The selected network gets an extra link, starting now with an empty code, only when
    // addCodesToADESNetwork is true and a network is selected. In every other case nothing is
    // added.
    val adesNetworkLink = if (filters.addCodesToADESNetwork.contains(true) && filters.selectedNetwork.isDefined) {
      Seq(AdesNetworkLink(id, Some(filters.selectedNetwork.get), "", Some(new DateTime()), None))
    } else Nil
    // The flag is true only when descriptionImportMode is exactly "PointEau".
    AdesQualitometer(bssCode, filters.descriptionImportMode.contains("PointEau"), parseQualitometer(xml, bssCode, id, jobExecutionId),
      networks = parseNetworks(xml),
      city = City(code = (xml \\ "CdCommune").text, name = Some((xml \\ "LbCommune").text)),
      watermasses = parseWatermasses(xml),
      events = parseEvents(xml, id),
      networkLinks = parseNetworkLinks(xml, id) ++ adesNetworkLink,
      watermassLinks = parseWatermassLinks(xml, id),
      functions = parseFunctions(xml, id))
  }

  /** Nature, coordinates and projection must be numeric: an empty tag fails the whole station. */
  def parseQualitometer(xml: Node, bssCode: String, id: Int, jobExecutionId: Long): Qualitometer = {
    // The designation is the text between the first and the second "/" of the national code. For
    // example "X/Y" gives Some("Y"), and "X" gives None.
    val nationalCode = (xml \\ "CdNationalPointEau").text
    Qualitometer(id, bssCode,
      name = StringUtil.toStringOpt((xml \\ "LbPointEau").text),
      nature = Some((xml \\ "CdNaturePointEau").text.toDouble),
      x = Some((xml \\ "CoordXPointEau").text.toDouble),
      y = Some((xml \\ "CoordYPointEau").text.toDouble),
      projection = Some((xml \\ "ProjCoordPointEau").text.toDouble),
      altitude = Try((xml \\ "AltitudePointEau").text.toDouble).toOption,
      comment = StringUtil.toStringOpt((xml \\ "ComPointEau").text),
      townCode = StringUtil.toStringOpt((xml \\ "CdCommune").text),
      designation = nationalCode.split("/").lift(1),
      address = StringUtil.toStringOpt((xml \\ "AdPointEau").text),
      qualitometerType = Some(0d),
      jobExecutionId = Some(jobExecutionId.toInt))
  }

  /**
   * The network id is 0, and the SANDRE code fills both the code and sandreCode.
   */
  def parseNetworks(xml: Node): Seq[Network] = (xml \\ "DispositifCollecte").map(network => {
    val sandre = (network \\ "CodeSandreRdd").text
    Network(0, Some((network \\ "NomRdd").text), Some(sandre), sandreCode = Some(sandre))
  })

  /**
   * These are the same DispositifCollecte elements as in parseNetworks, linked by SANDRE code
   * only, without a network id or dates.
   */
  def parseNetworkLinks(xml: Node, id: Int): Seq[AdesNetworkLink] = (xml \\ "DispositifCollecte").map(network =>
    AdesNetworkLink(id, None, (network \\ "CodeSandreRdd").text, None, None))

  def parseWatermasses(xml: Node): Seq[Watermass] = (xml \\ "MasseDEau").map(wtm => {
    val code = (wtm \\ "CdMasseDEau").text
    val name = (wtm \\ "NomMasseDEau").text
    // The reference code is the code with "FR" in front (code "1234" gives "FR1234"). The name is
    // used as both name and short name, and the area is set to 0.
    Watermass(code = code, codeBdOrgEauTwo = Some("FR" + code), nameMasseDEau = Some(name), shortName = Some(name), area = Some(0))
  })

  /**
   * Only the CdMasseDEau under a direct MasseDEau child is taken. The start date is moved to the
   * start of the day, the end date goes through DateUtil.setMaxDay, and a date that cannot be
   * parsed gives None.
   */
  def parseWatermassLinks(xml: Node, id: Int): Seq[StationWatermass] = (xml \\ "PeriodeAppPteMdo").map(wtm =>
    StationWatermass(id, (wtm \ "MasseDEau" \\ "CdMasseDEau").text, None,
      Try(dateFormat.parseDateTime((wtm \\ "DateDebAttriPteMdo").text).withTimeAtStartOfDay()).toOption,
      Try(DateUtil.setMaxDay(dateFormat.parseDateTime((wtm \\ "DtFinAttrPteMdo").text))).toOption))

  /**
   * The event date keeps the parsed time without any adjustment. The description is always Some,
   * even when the tag is empty, and the type is always "C".
   */
  def parseEvents(xml: Node, id: Int): Seq[QualitometerEvent] = (xml \\ "EvenementPointEau").map(event =>
    QualitometerEvent(id, Try(dateFormat.parseDateTime((event \\ "DateEvenementPointEau").text)).toOption,
      Some((event \\ "DsEvenementPointEau").text), Some("C")))

  /**
   * Unlike the other parsers, the dates and the function code are read from direct children only.
   * A non-numeric function code gives None.
   */
  def parseFunctions(xml: Node, id: Int): Seq[StationFunction] = (xml \\ "PeriodeUtilisationPointEau").map(fun =>
    StationFunction(id,
      Try(dateFormat.parseDateTime((fun \ "DateDebUtilisationPointEau").text).withTimeAtStartOfDay()).toOption,
      Try(dateFormat.parseDateTime((fun \ "DateFinUtilisationPointEau").text).withTimeAtStartOfDay()).toOption,
      Try((fun \ "CdFctionPointEau").text.toDouble).toOption, None))
}
