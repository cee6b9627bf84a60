/*
 * Turns a single requested BSS code into a stored piezometer and returns the BSS with its database
 * id filled in. managePiezometerStations fetches the ADES XML for the code, and each <PointEau>
 * element is paired with the requested Bss. When ADES returns nothing, SolviVia boreholes are
 * written instead and the ADES path is skipped. Otherwise getAdesPiezometer assembles an
 * AdesPiezometer from the parse* helpers, and ADESPiezometerDao stores it. The helpers share only
 * dateFormat and the injected DAOs. A parse error in any helper ends that station's Try, so one
 * bad sub-element drops the whole station rather than just that link.
 */
package ades.controller.piezometry

import javax.inject.{Inject, Singleton}

import ades.AdesWSUtil
import ades.controller.AdesFilter
import ades.dao.piezometry.ADESPiezometerDao
import ades.domain.piezometry.{AdesNetworkLink, AdesPiezometer}
import ades.model.Bss
import constant.{IntegrationType, JobState}
import fr.aquasys.daeau.piezometry.domain.PiezometerWithLinks
import fr.aquasys.daeau.piezometry.itf.PiezometerDaeau
import fr.aquasys.daeau.piezometry.model.{Piezometer, PiezometryEvent}
import fr.aquasys.daeau.referentials.city.model.City
import fr.aquasys.daeau.referentials.network.model.Network
import fr.aquasys.daeau.referentials.sandreCode.constants.SandreConstants
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import fr.aquasys.daeau.station.links.altimetrySystem.AltimetrySystem
import fr.aquasys.daeau.station.links.despoliationMode.DespoliationMode
import fr.aquasys.daeau.station.links.functions.StationFunction
import fr.aquasys.daeau.station.links.hydroEntity.StationHydroEntity
import fr.aquasys.daeau.station.links.landmark.Landmark
import fr.aquasys.daeau.station.links.locations.StationLocation
import fr.aquasys.daeau.station.links.measureMethod.MeasureMethod
import fr.aquasys.daeau.station.links.tempRef.StationTempRef
import fr.aquasys.daeau.station.links.usages.Usage
import fr.aquasys.daeau.station.links.watermass.StationWatermass
import fr.aquasys.daeau.user.constant.HabilitationConstants
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.daeau.referentials.watermass.model.Watermass
import fr.aquasys.utils.{DateUtil, JobLogUtil, ReferentialUtil, StringUtil}
import solviVia.model.SolviViaBorehole
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import util.SolviViaUtil

import scala.util.{Failure, Success, Try}
import scala.xml.Node

/**
 * Imports ADES piezometer descriptions, falling back on SolviVia boreholes when ADES returns
 * nothing for the requested BSS code.
 */
@Singleton
class AdesPiezometryStationImport @Inject()(implicit LogUtil: LogUtil,
                                            adesWSUtil: AdesWSUtil,
                                            ADESPiezometerDao: ADESPiezometerDao,
                                            sandreCodeDao: SandreCodeDao,
                                            JobLogUtil: JobLogUtil,
                                            ContributorsDao: fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao,
                                            piezometerDao: PiezometerDaeau) extends Producer {

  /**
   * Every date read in this class goes through this pattern, so a value such as "2021-04-15"
   * parses and anything with a time part or another layout throws. Each caller turns that
   * exception into either None or an error.
   */
  private val dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd")

  /*----------------------  Stations  ----------------------*/

  def managePiezometerStations(bss: Bss, jobExecutionId: Long, stationIntegration: Option[String], user: String,
                               sandreCodes: Seq[SandreCode], filters: AdesFilter): Option[Bss] = {
    // A Bss that already has an id is only described again when station integration is requested.
    // In that case it comes back untouched without any web-service call. A Bss without an id is
    // always looked up.
    if(!stationIntegration.contains(IntegrationType.STATION_INTEGRATION) && !bss.id.isEmpty) {
      return Some(bss)
    }

    // The request carries just this one Bss. The XML may still hold several <PointEau> elements,
    // and each one becomes an entry of results below.
    val stationsXML = adesWSUtil.getAdesStationsXML(Seq(bss), jobExecutionId)

    // Each element is paired with the single requested Bss, keyed by its upper-cased national
    // code. That code is used only in log messages.
    val results = (stationsXML \\ "PointEau").map(xml => {
      val codePointEau = (xml \\ "CdNationalPointEau").text.toUpperCase

      (Seq(bss).headOption match {
        case None =>
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't find used adesBss object for code " + codePointEau, codePointEau)
          throw new Exception("Can't find used adesBss object for code " + codePointEau)
        case Some(o) => o
      }, xml)
    })

    // Every pair in results carries bss itself, so this is either empty (at least one <PointEau>
    // came back) or Seq(bss) (none did). For example, an empty ADES answer gives notFoundAdes =
    // Seq(bss) and sends the code to SolviVia.
    val notFoundAdes = Seq(bss).filter(a => !results.exists(r => r._1.wantedCode == a.wantedCode))

    notFoundAdes.foreach(notFoundBss => {
      JobLogUtil.log(jobExecutionId, JobState.WARNING, s"No station found for bss ${notFoundBss.wantedCode}", notFoundBss.wantedCode)
    })

    // SolviVia fallback: each borehole updates the piezometer found by its new BSS code (or its
    // code), or creates one. Either way its id is collected.
    val solviViaIds: Seq[Int] = notFoundAdes.flatMap(notFound => {

      JobLogUtil.log(jobExecutionId, JobState.INFO, s"Station description, Starting SolviVia call for bss ${notFound.wantedCode}", notFound.wantedCode)
      // The SolviVia lookup is made with the wanted code, an empty second argument and 0. It may
      // return several boreholes, and each one is written separately.
      val solviViaList: Seq[SolviViaBorehole] = SolviViaUtil.getSolviViaBoreholesByBSS(notFound.wantedCode, Nil, 0, sandreCodes, jobExecutionId)
      solviViaList.map(solviViaElem => {
        // A matching station keeps its other fields; only the SolviVia description fields are
        // overwritten.
        piezometerDao.getWithLinks(solviViaElem.newBSS.getOrElse(solviViaElem.code)) match {
          case Some(piezo) =>
            JobLogUtil.log(jobExecutionId, JobState.INFO, s"Updating Station from Solvivia data for bss ${notFound.wantedCode}", notFound.wantedCode)
            // Rights are added against the wanted ADES code and the existing station id. The id is
            // taken with .get, so a station without an id would throw here.
            adesWSUtil.addUserRightsUpdate(Some(user), notFound.wantedCode, piezo.id.get, jobExecutionId, HabilitationConstants.PIEZO)
            // Coordinates, altitude, town, comments and designation are replaced by the borehole's
            // values. The projection is converted to Int, and the borehole's own jobExecutionId is
            // kept rather than the current job's.
            val piezoCopy = piezo.copy(name = solviViaElem.name, nature = solviViaElem.nature, creationDate = solviViaElem.creationDate,
              x = solviViaElem.x, y = solviViaElem.y, projection = solviViaElem.projection.map(_.toInt), altitude = solviViaElem.altitude,
              townCode = solviViaElem.townCode, comments = solviViaElem.comments, designation = solviViaElem.designation, jobExecutionId = solviViaElem.jobExecutionId)
            piezometerDao.update(piezoCopy, user)
            piezo.id.get

          case _ =>
            JobLogUtil.log(jobExecutionId, JobState.INFO, s"Updating Station from Solvivia data for bss ${notFound.wantedCode}", notFound.wantedCode)
            // The new station's first field is the borehole's newBSS, which may be None. The
            // second field, passed as None, lets the DAO allocate the id.
            val newPiezo = PiezometerWithLinks(solviViaElem.newBSS, None, name = solviViaElem.name, nature = solviViaElem.nature,
              creationDate = solviViaElem.creationDate, x = solviViaElem.x, y = solviViaElem.y,
              projection = solviViaElem.projection.map(_.toInt), altitude = solviViaElem.altitude,
              comments = solviViaElem.comments, townCode = solviViaElem.townCode, designation = solviViaElem.designation,
              jobExecutionId = solviViaElem.jobExecutionId)
            val returnValue = piezometerDao.insert(newPiezo, user)
            // The second element of the insert result is taken as the new id. An empty result
            // makes the .get throw, and that failure escapes managePiezometerStations because
            // nothing here is wrapped in Try.
            adesWSUtil.addUserRightsCreation(Some(user), returnValue.get._2.toInt, HabilitationConstants.PIEZO)
            returnValue.get._2.toInt
        }
      })
    })
    // The first SolviVia id wins and ADES parsing is skipped entirely.
    if(solviViaIds.nonEmpty)
      // The Int id is widened to Double because Bss.id is an Option[Double]. With two boreholes
      // written as 12 and 15, the result is bss with id Some(12.0).
      return Some(bss.copy(id = Some(solviViaIds.head.toDouble)))

    // Each <PointEau> is handled in its own Try. The first successful import decides the result,
    // failures are logged and skipped, and None comes back when every element fails or the list is
    // empty.
    results.flatMap(couple => {

      // This sits outside the Try, so anything it raises is not absorbed by the per-station error
      // handling below.
      JobLogUtil.checkExecutionAbort(jobExecutionId)

      val (adesBss, xml) = couple

      Try {
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Parsing XML...", adesBss.wantedCode)

        // A Bss without an id passes 0. Every link row built by the parsers then carries station
        // id 0 until the DAO assigns the real one.
        val adesPiezo: AdesPiezometer = getAdesPiezometer(xml, adesBss.id.map(_.toInt).getOrElse(0), adesBss.wantedCode, jobExecutionId, user, sandreCodes, filters)

        JobLogUtil.log(jobExecutionId, JobState.INFO, "Integration to database...", adesBss.wantedCode)

        // The DAO returns the stored station id. It replaces whatever id the Bss had before.
        val newId = ADESPiezometerDao.importAdesPiezometer(adesPiezo, adesBss, Some(user), filters, jobExecutionId)

        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Station description integrated with success", adesBss.wantedCode)

        adesBss.copy(id = Some(newId))
      } match {
        case Success(result) => Some(result)
        case Failure(error) =>
          JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error while parsing <PointEau> for ${adesBss.wantedCode}", adesBss.wantedCode)
          JobLogUtil.log(jobExecutionId, JobState.ERROR, error.getMessage, adesBss.wantedCode)
          LogUtil.printError(error)
          error.printStackTrace()
          None
      }
    }).headOption
  }

  /**
   * Links to the user-selected network are added only when both filter options are set. They go
   * into both modes, while ADES network links are read only in Piezometre mode. PointEau mode also
   * leaves networks, watermasses, landmarks and the other link lists empty or at their defaults.
   */
  def getAdesPiezometer(xml: Node, id: Int, bssCode: String, jobExecutionId: Long, user: String, sandreCodes: Seq[SandreCode], filters: AdesFilter) = {

    val adesNetworkLink = if (filters.addCodesToADESNetwork.contains(true) && filters.selectedNetwork.isDefined) {
      Seq(AdesNetworkLink(id, Some(filters.selectedNetwork.get), "", Some(new DateTime()), None))
    }else{
      Nil
    }

    val (piezometer, isPointEauMode) = parsePiezometer(xml, bssCode, id, user, jobExecutionId, filters)

    // The location exists only when a projection was parsed. It reuses the piezometer's x, y and
    // altitude, so a station without a projection has no location row even when it has
    // coordinates.
    if(isPointEauMode) {
      AdesPiezometer(bssCode, isPointEauMode, piezometer,
        networks = Nil,
        city = parseCity(xml),
        watermasses = Nil,
        location = piezometer.projection.map(proj => StationLocation(id, Some(proj.toDouble), piezometer.x, piezometer.y, piezometer.altitude, None)),
        events =  parseEvents(xml, id),
        networkLinks = adesNetworkLink,
        functions = parseFunctions(xml, id),
        hydroEntities = parseHydroEntities(xml, id, jobExecutionId))
    }
    else {
      // Watermasses are parsed before the constructor call. Their codes match the watermass links
      // read from <PeriodeAppPteMdo>.
      val waterMasses = parseWatermasses(xml)
      AdesPiezometer(bssCode, isPointEauMode, piezometer,
        networks = parseNetworks(xml),
        city = parseCity(xml),
        watermasses = waterMasses,
        location = piezometer.projection.map(proj => StationLocation(id, Some(proj.toDouble), piezometer.x, piezometer.y, piezometer.altitude, None)),
        events =  parseEvents(xml, id),
        networkLinks = parseNetworkLinks(xml, id, jobExecutionId, bssCode) ++ adesNetworkLink,
        landmarks = parseLandmarks(xml, id),
        altimetrySystems = parseAltimetrySystems(xml, id),
        measureModes = parseMeasureModes(xml, id, sandreCodes),
        despoliationLinks = parseDespoliationLinks(xml, id),
        watermassLinks = parseWatermassLinks(xml, id),
        waterUsageLinks = parseWaterUsageLinks(xml, id, sandreCodes),
        depth = parseDepth(xml),
        functions = parseFunctions(xml, id),
        refTomporelle = parseRefTempo(xml, id, jobExecutionId),
        hydroEntities = parseHydroEntities(xml, id, jobExecutionId)
      )
    }
  }

  /**
   * Piezometre mode is chosen unless the filter asks for PointEau or the XML has no <Piezometre>
   * element. The Boolean returned is true for PointEau mode.
   */
  def parsePiezometer(xml: Node, bssCode: String, id: Int, user: String, jobExecutionId: Double, filters: AdesFilter): (Piezometer, Boolean) = {
    if(!filters.descriptionImportMode.contains("PointEau") && (xml \\ "Piezometre").length > 0) {
      // The designation is the part after the first slash of the national code: "07548X0009/F1"
      // gives "F1". A code without a slash throws, which fails the whole station.
      val designation = (xml \\ "CdNationalPointEau").text.split("/")(1)
      // A close date exists only when every network membership has a parseable end date. It is the
      // latest of them, pushed to the end of its day. With no memberships, forall is true and max
      // on an empty list throws, and the Try turns that into None.
      val closeDate = Try {
        val networkLinks = xml \\ "AppartenancePiezoReseauMesure"
        if (networkLinks.forall(networkLink => Try(dateFormat.parseDateTime((networkLink \\ "DateFinAppartenance").text)).toOption.isDefined))
          // With end dates 2010-05-01 and 2015-06-30, the close date is 2015-06-30 at the end of
          // that day.
          Some(networkLinks.map(networkLink => DateUtil.setMaxDay(dateFormat.parseDateTime((networkLink \\ "DateFinAppartenance").text))).max(DateUtil.ordering))
        else
          None
      }.toOption.flatten
      (Piezometer(
        id, name = bssCode.split("/")(0),
        longName = StringUtil.toStringOpt((xml \\ "LbPointEau").text), nature = Some((xml \\ "CdNaturePointEau").text.toInt),
        openDate = Try((xml \\ "AppartenancePiezoReseauMesure"  \\ "DateDebAppartenance").map(d => dateFormat.parseDateTime(d.text).withTimeAtStartOfDay()).min(DateUtil.ordering)).toOption,
        closeDate = closeDate,
        x = Some((xml \\ "CoordXPointEau").text.toDouble), y = Some((xml \\ "CoordYPointEau").text.toDouble), projection = Some((xml \\ "ProjCoordPointEau").text.toInt),
        altitude = Some((xml \\ "AltitudePointEau").text.toDouble),
        normalFlag = Some((xml \\ "ExpCoteChroniquePiezometre").text.toInt), picezoOpeningCode = StringUtil.toStringOpt((xml \\ "ModeGisement").text).map(_.toInt),
        comments = StringUtil.toStringOpt((xml \\ "ComPointEau").text), cityName = Some((xml \\ "CdCommune").text),
        bssCode = None, designation = Some(designation), waterPointType = Some((xml \\ "TypDePointEau").text),
        piezoIndex = None, adress = Some((xml \\ "AdPointEau").text), jobExecutionId = Some(jobExecutionId.toInt), user = Some(user),
        creationDate = Some(new DateTime()), cityCode = Some((xml \\ "CdCommune").text)), false)
    }else{
      (parsePointEau(xml, bssCode, id, user, jobExecutionId), true)
    }
  }

  /**
   * Builds the same Piezometer as Piezometre mode, from the <PointEau> fields alone. Open date,
   * close date and normalFlag stay empty. Nature, coordinates, projection and altitude are still
   * required, and a missing or non-numeric value throws.
   */
  def parsePointEau(xml: Node, bssCode: String, id: Int, user: String, jobExecutionId: Double): Piezometer = {
    val designation = (xml \\ "CdNationalPointEau").text.split("/")(1)
    Piezometer(
      id, name = bssCode.split("/")(0),
      longName = StringUtil.toStringOpt((xml \\ "LbPointEau").text), nature = Some((xml \\ "CdNaturePointEau").text.toInt),
      openDate = None,
      closeDate = None,
      x = Some((xml \\ "CoordXPointEau").text.toDouble), y = Some((xml \\ "CoordYPointEau").text.toDouble), projection = Some((xml \\ "ProjCoordPointEau").text.toInt),
      altitude = Some((xml \\ "AltitudePointEau").text.toDouble),
      normalFlag = None, picezoOpeningCode = StringUtil.toStringOpt((xml \\ "ModeGisement").text).map(_.toInt),
      comments = StringUtil.toStringOpt((xml \\ "ComPointEau").text), cityName = Some((xml \\ "CdCommune").text),
      bssCode = None, designation = Some(designation), waterPointType = Some((xml \\ "TypDePointEau").text),
      piezoIndex = None, adress = Some((xml \\ "AdPointEau").text), jobExecutionId = Some(jobExecutionId.toInt), user = Some(user),
      creationDate = Some(new DateTime()), cityCode = Some((xml \\ "CdCommune").text))
  }

  /**
   * Each validity period gives one temporal reference. The reference code must be numeric, and any
   * code above 5 throws, which rejects the whole station.
   */
  def parseRefTempo(xml: Node, piezoId: Int, jobExecutionId: Long): Seq[StationTempRef] = {
    (xml \\ "PeriodeValiditeRefTemporelle").map(ref => {
      // The start is the earliest start date within the period. An unparseable or missing date
      // gives None, as does the end date computed just below.
      val dtedeb = Try((ref \\ "DateDebValiditeRefTemporelle").map(d => dateFormat.parseDateTime(d.text).withTimeAtStartOfDay()).min(DateUtil.ordering)).toOption
      val dtefin = Try((ref \\ "DateFinValiditeRefTemporelle").map(d => DateUtil.setMaxDay(dateFormat.parseDateTime(d.text))).min(DateUtil.ordering)).toOption
      val codeRef = ((ref \\ "RefTemporelle") \\ "CdRefTemporelle").text
      val lbl = ((ref \\ "RefTemporelle") \\ "LbRefTemporelle").text

      val codeRefInt = codeRef.toInt

      // param enum
      if(codeRefInt <= 5) {
        // The code and label are written to the REF_TEMPORELLES referential on every occurrence,
        // so the same code seen in many stations is submitted each time.
        sandreCodeDao.createSandreCode(SandreCode("REF_TEMPORELLES", codeRefInt,  lbl,
          jobExecutionId = Some(jobExecutionId), creationDate = Some(DateTime.now()), createdBy = Some("adesPiezo")))
      }
      else {
        throw new Exception("RefTemporelle found is higher than the referential sandre")
      }

      // The stored reference is the numeric code widened to Long, with an empty label.
      StationTempRef(piezoId, dtedeb, dtefin, Some(codeRef.toLong), Some(""))
    })
  }

  def parseDepth(xml: Node): Option[Double] = {
    // A missing or non-numeric drilling depth gives None rather than failing the station.
    Try((xml \\ "ProfInvestiForage").text.toDouble).toOption
  }

  def parseFunctions(xml: Node, piezoId: Int): Seq[StationFunction] = {
    (xml \\ "PeriodeUtilisationPointEau").map(fun => {
      // The start and end dates are read only from direct children of each usage period. Either
      // date, and the function code, falls back to None when absent or malformed.
      StationFunction(piezoId,
        Try((fun \ "DateDebUtilisationPointEau").map(d => dateFormat.parseDateTime(d.text).withTimeAtStartOfDay()).min(DateUtil.ordering)).toOption,
        Try((fun \ "DateFinUtilisationPointEau").map(d => dateFormat.parseDateTime(d.text).withTimeAtStartOfDay()).min(DateUtil.ordering)).toOption,
        Try((fun \ "CdFctionPointEau").text.toInt.toDouble).toOption, None)
    })
  }

  /**
   * Each network membership yields a Network with id 0. Its sandre code is stored both as the
   * network code and as sandreCode.
   */
  def parseNetworks(xml: Node): Seq[Network] = {
    (xml \\ "AppartenancePiezoReseauMesure").map(network => {
      val sandre = (network \\ "DispositifCollecte" \\ "CodeSandreRdd").text
      Network(0, Some((network \\ "DispositifCollecte" \\ "NomRdd").text),
        Some(sandre), sandreCode = Some(sandre), jobExecutionId = None)
    })
  }

  def parseCity(xml: Node): City = {
    City(
      code = (xml \\ "CdCommune").text, name = Some((xml \\ "LbCommune").text))
  }

  /**
   * A watermass code "FRDG123" gets the prefixed code "FRFRDG123"; whatever the code is, "FR" is
   * simply prepended. The area is set to 0.
   */
  def parseWatermasses(xml: Node): Seq[Watermass] = {
    (xml \\ "MasseDEau").map(wtm => {
      val code = (wtm \\ "CdMasseDEau").text
      val name = (wtm \\ "NomMasseDEau").text
      Watermass(code = code, codeBdOrgEauTwo = Some("FR" + code),
        nameMasseDEau = Some(name), shortName = Some(name), area = Some(0))
    })
  }

  /**
   * A link without a parseable start date throws and fails the station. A missing end date only
   * leaves the end empty.
   */
  def parseWatermassLinks(xml: Node, piezoId: Int): Seq[StationWatermass] = {
    (xml \\ "PeriodeAppPteMdo").map(wtm => {
      val date = Try(dateFormat.parseDateTime((wtm \\ "DateDebAttriPteMdo").text)) match {
        case Success(date) => date.withTimeAtStartOfDay()
        case Failure(e) => throw new Exception("Watermass found without proper start date : " + e.getMessage, e)
      }
      StationWatermass(piezoId, (wtm \ "MasseDEau"  \\ "CdMasseDEau").text, None, Some(date),
        Try(DateUtil.setMaxDay(dateFormat.parseDateTime((wtm \\ "DtFinAttrPteMdo").text))).toOption)
    })
  }

  /**
   * The event date is parsed without a Try, so one event with a missing or malformed date makes
   * the whole station fail.
   */
  def parseEvents(xml: Node, piezoId: Int): Seq[PiezometryEvent] = {
    (xml \\ "EvenementPointEau").map(event => {
      PiezometryEvent(piezoId, 0, Some(dateFormat.parseDateTime((event \\ "DateEvenementPointEau").text)),
        comment = Some((event \\ "DsEvenementPointEau").text), eventType = Some("C"), graph = Some("1"), bankExport = Some("1"))
    })
  }

  /**
   * Unlike the other link parsers, a missing start date here only logs a warning and keeps the
   * link with no start. The end date is read from a direct child only.
   */
  def parseNetworkLinks(xml: Node, piezoId: Int, jobExecutionId: Long, codeBss: String): Seq[AdesNetworkLink] = {
    (xml \\ "AppartenancePiezoReseauMesure").map(network => {
      val dateDebut = Try(dateFormat.parseDateTime((network \\ "DateDebAppartenance").text).withTimeAtStartOfDay()).toOption
      if(dateDebut.isEmpty) {
        JobLogUtil.log(jobExecutionId, JobState.WARNING, "Network found without proper start date, sandre code : " + (network \\ "DispositifCollecte" \\ "CodeSandreRdd").text, codeBss)
      }
      AdesNetworkLink(piezoId, None, (network \\ "DispositifCollecte" \\ "CodeSandreRdd").text,
        dateDebut, Try(DateUtil.setMaxDay(dateFormat.parseDateTime((network \ "DateFinAppartenance").text))).toOption
      )
    })
  }

  /**
   * Both the landmark start date and its altimetric reference start date are required. The
   * reference date keeps its parsed time instead of being truncated to the start of the day.
   */
  def parseLandmarks(xml: Node, piezoId: Int): Seq[Landmark] = {
    (xml \\ "ReperePointEau").map(landmark => {

      val date = Try(dateFormat.parseDateTime((landmark \\ "DateDebValiditeReperePointEau").text)) match {
        case Success(date) => date.withTimeAtStartOfDay()
        case Failure(e) => throw new Exception("Landmark found without proper start date : " + e.getMessage, e)
      }
      val date1 = Try(dateFormat.parseDateTime(((landmark \\ "RefAltimetriquePointEau") \\  "DateDebValiditeRefAltimetrique").text)) match {
        case Success(date) => date
        case Failure(e) => throw new Exception("Landmark refAlti found without proper start date : " + e.getMessage, e)
      }

      val hpe = (landmark \\ "HauteurReperePointEau").text
      // The first nature code searches only direct children of the landmark and must be numeric,
      // otherwise the station fails. The second searches at any depth and becomes None when it is
      // not numeric.
      val nature1 = ((landmark \ "RefAltimetriquePointEau") \\  "NatureRefAltimetrique" \\  "CdNatureRefAltimetrique").text
      val nature2 = ((landmark \\ "RefAltimetriquePointEau") \\  "NatureRefAltimetrique" \\  "CdNatureRefAltimetrique").text

      Landmark(
        piezoId,
        Some(date),
        Try(DateUtil.setMaxDay(dateFormat.parseDateTime((landmark \\ "DateFinValiditeReperePointEau").text))).toOption,
        if(hpe.isEmpty) None else Some(hpe.toDouble),
        Some(nature1.toInt),
        Try((landmark \\ "ComReperePointEau").text).toOption,
        Try(nature2.toInt).toOption,
        Some(date1)
      )
    })
  }

  /**
   * Nature, altitude and altimetric system are required numbers, so a missing one throws. The mode
   * of obtaining the altitude is optional.
   */
  def parseAltimetrySystems(xml: Node, piezoId: Int): Seq[AltimetrySystem] = {
    (xml \\ "RefAltiPointEau").map(altimetrySystem => {
      val date = Try(dateFormat.parseDateTime((altimetrySystem \\ "DateDebValiditeRefAltimetrique").text)) match {
        case Success(date) => date.withTimeAtStartOfDay()
        case Failure(e) => throw new Exception("Altimetry system found without proper start date : " + e.getMessage, e)
      }
      AltimetrySystem(
        piezoId,
        Some((altimetrySystem \\ "NatureRefAltimetrique" \\ "CdNatureRefAltimetrique").text.toInt),
        Some(date),
        Try(DateUtil.setMaxDay(dateFormat.parseDateTime((altimetrySystem \\ "DateFinValiditeRefAltimetrique").text))).toOption,
        Some((altimetrySystem \\ "AltitudeRefAltimetriquePointEau").text.toDouble),
        Some((altimetrySystem \\ "SystAltimetriqueRefPointEau").text.toInt),
        Try((altimetrySystem \\ "ModeObtentionAltitude").text.toInt).toOption,
        Some((altimetrySystem \\ "ComRefAltimetriquePointEau").text)
      )
    })
  }

  def parseMeasureModes(xml: Node, piezoId: Int, sandreCodes: Seq[SandreCode]): Seq[MeasureMethod] = {
    (xml \\ "ModeMesurePiezo").map(measurementMode => {
      // A missing start date fails the station. The measure method must be numeric as well, and is
      // stored as a Double.
      val dateDeb = Try(dateFormat.parseDateTime((measurementMode \\ "DateDebUtilisationModeMesure").text)) match {
        case Success(date) => date.withTimeAtStartOfDay()
        case Failure(e) => throw new Exception("Measure mode found without proper start date : " + e.getMessage, e)
      }

      val periodicite = (measurementMode \\ "PeriodiciteMesure").text

      MeasureMethod(
        piezoId,
        Some(dateDeb),
        dateFin = Try(DateUtil.setMaxDay(dateFormat.parseDateTime((measurementMode \\ "DateFinUtilisationModeMesure").text))).toOption,
        Some((measurementMode \\ "MethodeMesure").text.toInt.toDouble),
        periodicite =
          if(!(measurementMode \\ "PeriodiciteMesure").isEmpty)
            if(periodicite != "")
              Some(ReferentialUtil.getSandreCode(sandreCodes, "MODES_MESURES.PERIODICITE", periodicite, sandreCodeDao))
            else
              None
          else
            None,
        Try((measurementMode \\ "ComModeMesurePiezo").text).toOption,
        periodiciteAcquisition = Try((measurementMode \\ "PeriodiciteAcquisition").text.toInt).toOption,
        precision = Try((measurementMode \\ "PrecisionMesure").text.toInt).toOption
      )
    })
  }

  def parseDespoliationLinks(xml: Node, piezoId: Int): Seq[DespoliationMode] = {
    (xml \\ "ModeDepouillementPiezo").map(despoliation =>{
      // The start date is mandatory and stored directly, not as an Option. The end date is read
      // only from a direct child and left empty when it does not parse.
      val dateDeb = Try(dateFormat.parseDateTime((despoliation \\ "DateDebUtilisationDepuillement").text)) match {
        case Success(date) => date.withTimeAtStartOfDay()
        case Failure(e) => throw new Exception("Despoliation found without proper start date : " + e.getMessage, e)
      }
      DespoliationMode(piezoId, dateDeb,
        Try(DateUtil.setMaxDay(dateFormat.parseDateTime((despoliation \ "DateFinUtilisationDepuillement").text))).toOption,
        Some((despoliation \\ "MethodeDepouillement").text), Some((despoliation \\ "ComModeDepouillement").text))
    })
  }

  def parseWaterUsageLinks(xml: Node, piezoId: Int, sandreCodes: Seq[SandreCode]): Seq[Usage] = {

    (xml \\ "PeriodeUtilisationEau").map(usage => {
      // The usage code is resolved before the start date is checked. The lookup therefore runs
      // even for a period that then throws for lack of a start date.
      val waterUsageCode = ReferentialUtil.getSandreCodeFromCodeOrReference(sandreCodes, SandreConstants.USAGES_GENERAL, (usage \\ "UsageEau" \\ "CdUsageEau").text, Try((usage \\ "UsageEau" \\ "LbUsageEau").text).toOption, sandreCodeDao)

      // Unlike most parsers here, the end date is not pushed to the end of its day.
      Try(dateFormat.parseDateTime((usage \\ "DateDebUtilisationEau").text)) match {
        case Success(date) =>
          Usage(piezoId,
            Some(date),
            Try(dateFormat.parseDateTime((usage \\ "DateFinUtilisationEau").text)).toOption,
            Some(waterUsageCode),
            Some((usage \\ "UsageEau" \\  "LbUsageEau").text))
        case Failure(e) =>
          throw new Exception("Usage found without proper start date : " + e.getMessage, e)
      }
    })
  }
  /**
   * Both families of hydrogeological periods are read into one list, first every period 1, then
   * every period 2. Each entry is returned as its code, its name and the link.
   */
  def parseHydroEntities(xml: Node, piezoId: Int, jobExecutionId: Long): Seq[(String, String, StationHydroEntity)] = {
    (xml \\ "PeriodeAppPteEntiteHydrogeol1" ++ xml \\ "PeriodeAppPteEntiteHydrogeol2").map(entity => {

      // The code comes from CdEntiteHydrogeol, or from CdEntiteHydroGeologique when the first is
      // blank. When both are blank the station fails.
      val sandreCode = Try((entity \ "EntiteHydroGeol"  \ "CdEntiteHydrogeol").text).toOption
        .filter(s => s.trim.nonEmpty)
        .orElse(Try((entity \ "EntiteHydroGeol"  \ "CdEntiteHydroGeologique").text).toOption
          .filter(s => s.trim.nonEmpty)
        ).getOrElse(throw new Exception("Pas de code Entite hydro dans la balise PeriodeAppPteEntiteHydrogeol"))

      // The name follows the same rule, taking NomEntiteHydrogeol first and LbEntiteHydroGeol as
      // the fallback.
      val name = Try((entity \ "EntiteHydroGeol"  \ "NomEntiteHydrogeol").text).toOption
        .filter(s => s.trim.nonEmpty)
        .orElse(Try((entity \ "EntiteHydroGeol"  \ "LbEntiteHydroGeol").text).toOption
          .filter(s => s.trim.nonEmpty)
        ).getOrElse(throw new Exception("Pas de nom Entite hydro dans la balise PeriodeAppPteEntiteHydrogeol"))
      (
        sandreCode,
        name,
        StationHydroEntity(
          piezoId,
          id = None,
          begin = Try((entity \ "DateDebAttriPteEntHydrogeo1").text).toOption
            .filter(s => s.trim.nonEmpty)
            .orElse(
              Try((entity \ "DateDebAttriPteEntHydrogeo2").text).toOption
            ).filter(s => s.trim.nonEmpty)
            .map(date => dateFormat.parseDateTime(date).withTimeAtStartOfDay()),
          end = Try((entity \ "DtFinAttrPteEntHydrogeo1").text).toOption
            .filter(s => s.trim.nonEmpty)
            .orElse(
              Try((entity \ "DtFinAttrPteEntHydrogeo2").text).toOption
            )
            .filter(s => s.trim.nonEmpty)
            .map(date => dateFormat.parseDateTime(date).withTimeAtStartOfDay()),
          quality = Try((entity \ "QualiteAssociationPteEntHydrogeo1").text.toInt).toOption
            .orElse(
              Try((entity \ "QualiteAssociationPteEntHydrogeo2").text.toInt).toOption
            ),
          mapAttributionContributorId = Try((entity \ "CdIntervenant").text).toOption.filter(_.trim.nonEmpty).flatMap(siretOrSandre => {
            // A code longer than 10 characters is stored as a SIRET, and one of at most 10 as a
            // sandre code. A contributor is created for each entity that carries one.
            val contrib = fr.aquasys.daeau.referentials.contributor.model.ContributorLight(None, if(siretOrSandre.length>10) Some(siretOrSandre) else None, Try((entity \\ "NomIntervenant").text).toOption, if(siretOrSandre.length<=10) Some(siretOrSandre) else None, Some(jobExecutionId))
            // Only the first created contributor's id is used. An empty result from the DAO makes
            // head throw and fails the station.
            ContributorsDao.createContributors(Seq(contrib), None).head.id
          }),
          comment = Try((entity \ "ComAttriPteEntHydrogeo1").text).toOption
            .orElse(
              Try((entity \ "ComAttriPteEntHydrogeo2").text).toOption
            )
            .filter(_.trim.nonEmpty)
        )
      )
    })
  }

}
