/*
 * Imports one ADES qualitometer record into the station database inside a single transaction and
 * returns the station id. importAdesQualitometer first updates or inserts the station, depending
 * on whether the BSS already carries an id. It then keeps the alternate BSS code as contributor
 * internal references and creates the referential entries the station points to: cities,
 * watermasses, hydro entities and the projection code. Last, it replaces the station's links,
 * calling updateSandreNetworks on the same connection for network links. An exception anywhere
 * rolls back the whole import.
 */
package Quality.ades.dao

import javax.inject.Inject

import ades.AdesWSUtil
import ades.controller.AdesFilter
import ades.model.Bss
import play.api.db.Database
import Quality.ades.domain.AdesQualitometer
import anorm.{SqlParser, SqlStringInterpolation}
import fr.aquasys.daeau.quality.domain.QualitometerWithLinks
import fr.aquasys.daeau.quality.itf.{QualitometerDao, QualitometerEventDao, QualitometerPointDao}
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.network.dao.NetworkDao
import fr.aquasys.daeau.referentials.sandreCode.constants.SandreConstants
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import fr.aquasys.daeau.referentials.watermass.itf.WatermassDao
import fr.aquasys.daeau.station.links.altimetrySystem.StationAltimetrySystemDao
import fr.aquasys.daeau.station.links.contributor.{StationContributorDao, StationContributorLink}
import fr.aquasys.daeau.station.links.functions.StationFunctionDao
import fr.aquasys.daeau.station.links.hydroEntity.StationHydroEntityDao
import fr.aquasys.daeau.station.links.landmark.StationLandmarkDao
import fr.aquasys.daeau.station.links.network.{StationNetwork, StationNetworkDao}
import fr.aquasys.daeau.station.links.tempRef.StationTempRefDao
import fr.aquasys.daeau.station.links.usages.StationUsageDao
import fr.aquasys.daeau.station.links.watermass.StationWatermassDao
import fr.aquasys.daeau.user.constant.HabilitationConstants
import fr.aquasys.utils.{AlgoUtil, JobLogUtil, StationTypeUtil}
import java.sql.Connection

import constant.JobState

class AnormADESQualitometerDao @Inject()(implicit database: Database,
                                   qualitometerDao: QualitometerDao,
                                   qualitometerEventDao:QualitometerEventDao,
                                   networkDao: NetworkDao,
                                   cityDao: CityDao,
                                   watermassDao: WatermassDao,
                                   sandreCodeDao: SandreCodeDao,
                                   stationNetworkDao: StationNetworkDao,
                                   StationLandmarkDao: StationLandmarkDao,
                                   stationContributorDao: StationContributorDao,
                                   StationAltimetrySystemDao: StationAltimetrySystemDao,
                                   StationWatermassDao: StationWatermassDao,
                                   stationUsageDao: StationUsageDao,
                                   qualitometerPointDao: QualitometerPointDao,
                                   StationFunctionDao: StationFunctionDao,
                                   StationHydroEntityDao: StationHydroEntityDao,
                                   stationTempRefDao: StationTempRefDao,
                                   adesWSUtil: AdesWSUtil,
                                   JobLogUtil: JobLogUtil) extends ADESQualitometerDao {

  /**
   * Returns the station id as a Double. Every SQL statement here runs on the transaction's
   * connection c, so partial imports are never committed.
   */
  override def importAdesQualitometer(qualito : AdesQualitometer, bss : Bss, user : String, filters : AdesFilter,
                                      jobExecutionId : Long) : Double = database withTransaction { implicit c =>

    val qualitoInput = QualitometerWithLinks(qualito.qualitometer)

    // A present bss.id means the station already exists: it is updated and update rights are
    // added, otherwise it is inserted and creation rights are added.
    val qualitoId : Double = bss.id match {
      case Some(foundQualitoId) =>
        qualitometerDao.updateWC(qualitoInput)
        adesWSUtil.addUserRightsUpdate(Some(user), bss.wantedCode, foundQualitoId.toInt, jobExecutionId,
          HabilitationConstants.QUALITO)
        // Points are inserted into an existing station only when it has none, so a re-import does
        // not duplicate them; a new station always gets all its points.
        if (qualitometerPointDao.getCountWC(foundQualitoId) == 0)
          qualito.qualitometerPoints.foreach(qualitometerPointDao.insertWC)
        foundQualitoId
      case None =>
        // The new id is the second element of the insert result; .get throws if the insert yields
        // None, which aborts the transaction.
        val id = qualitometerDao.insertWC(qualitoInput).get._2
        adesWSUtil.addUserRightsCreation(Some(user), id.toInt, HabilitationConstants.QUALITO)
        qualito.qualitometerPoints.foreach(qualitometerPointDao.insertWC)
        id
    }

    JobLogUtil.log(jobExecutionId, JobState.INFO, "mise à jour de l'ancien/nouveau code...", bss.wantedCode)
    // keeps the other BSS code (and its part before '/') as internal references of the station
    val otherCode = if (bss.wantedCode.startsWith("BSS")) bss.oldCode else bss.newCode
    // Nothing happens when the chosen alternate code is None; otherwise the contributor links are
    // reread from the database for this station.
    otherCode.foreach(oldBss => {
      val contribs = stationContributorDao.getContributorLinksWC(StationTypeUtil.QUALITY, qualitoId)
      // Adds a contributor link only if no existing link already holds the code, prepending it and
      // writing back the whole list; contribsWithOther carries the result so the second check
      // below sees this addition.
      val contribsWithOther = if (!contribs.exists(_.internalReference.contains(oldBss))) {
        val newContribs = StationContributorLink(qualitoId.toLong, None, None, None, Some(oldBss), None, None) +: contribs
        stationContributorDao.setContributorLinksWC(StationTypeUtil.QUALITY, qualitoId.toInt, newContribs)
        newContribs
      } else contribs
      // For "06055X0123/P1" this gives "06055X0123"; a code without '/' equals itself and the
      // second reference is skipped.
      val oldBssWithDesign = oldBss.split('/').head
      if (oldBssWithDesign != oldBss && !contribsWithOther.exists(_.internalReference.contains(oldBssWithDesign))) {
        val newContribs = StationContributorLink(qualitoId.toLong, None, None, None, Some(oldBssWithDesign), None, None) +: contribsWithOther
        stationContributorDao.setContributorLinksWC(StationTypeUtil.QUALITY, qualitoId.toInt, newContribs)
      }
    })
    JobLogUtil.log(jobExecutionId, JobState.INFO, "mise à jour des référentiels...", bss.wantedCode)
    cityDao.createCitiesWC(Seq(qualito.city))
    watermassDao.createWatermassesWC(qualito.watermasses)
    StationFunctionDao.setFunctionsWC(StationTypeUtil.QUALITY, qualitoId.toInt, qualito.functions)
    if (qualito.hydroEntities.nonEmpty) {
      // resolves each hydro entity by its sandre code, creating it when unknown
      val entities = qualito.hydroEntities.map { case (code, name, entity) =>
        // singleOpt returns None when no hydro entity has this sandre code and throws if several
        // do.
        SQL"select codeentitehydro from entites_hydrogeologiques where code_sandre=$code"
          .as(SqlParser.scalar[Int].singleOpt) match {
          case Some(eid) => entity.copy(idHydroEntity = Some(eid))
          case None =>
            // The new key is the current maximum plus one, so a table whose highest key is 41 gets
            // 42, and an empty table gets 1.
            val newId = SQL"""insert into entites_hydrogeologiques (codeentitehydro, nom, code_sandre) values (
                           (SELECT COALESCE(MAX(codeentitehydro),0) + 1 from entites_hydrogeologiques),
                           $name,
                           $code
                           ) returning codeentitehydro""".as(SqlParser.scalar[Int].single)
            entity.copy(idHydroEntity = Some(newId))
        }
      }
      // Only runs when the record lists hydro entities, so a record without them leaves the
      // station's existing hydro entity links unchanged.
      StationHydroEntityDao.setHydroEntitiesWC(StationTypeUtil.QUALITY, qualitoId.toInt, entities)
    }
    // Nothing is created when the qualitometer has no projection. The label wraps the code in
    // angle brackets, e.g. 27 gives "<27>".
    qualito.qualitometer.projection.foreach(projection =>
      sandreCodeDao.createSandreCodeWC(SandreCode(SandreConstants.PROJECTION,
        projection.toInt,
        s"<${projection.toInt}>")))
    JobLogUtil.log(jobExecutionId, JobState.INFO, "mise à jour des liens...", bss.wantedCode)
    // Events are replaced unless the filter explicitly sets syncEvents to false; an absent flag
    // means true.
    if(filters.syncEvents.getOrElse(true))
      qualitometerEventDao.setQualitometerEventsWC(qualitoId, qualito.events)

    // In point-eau mode only network links are synchronised; landmarks, altimetry systems,
    // watermass and usage links are left as they are.
    if(!qualito.isPointEauMode) {
      if (qualito.networkLinks.nonEmpty && filters.syncNetworks.getOrElse(true)){
        val networkIds: Map[String, Int] = networkDao.createNetworksWC(qualito.networks, Some(user))
        // Links with a sandre code take their network id from the map returned by
        // createNetworksWC, and a code missing from that map throws; links without a code keep
        // their own id. Duplicates by network id are then removed.
        val networkLinks = qualito.networkLinks.map(n => (if (n.sandreCode.nonEmpty) n.copy(idNetwork = Some(networkIds(n.sandreCode))) else n).toNetworkLink)
        updateSandreNetworks(qualitoId.toInt, AlgoUtil.uniqBy(networkLinks, (n: StationNetwork) => n.idNetwork))
      }
      StationLandmarkDao.setLandmarksWC(StationTypeUtil.QUALITY, qualitoId.toInt, qualito.landmarks)

      StationAltimetrySystemDao.setAltimetrySystemsWC(StationTypeUtil.QUALITY, qualitoId.toInt, qualito.altimetrySystems)

      StationWatermassDao.setWatermassesWC(StationTypeUtil.QUALITY, qualitoId.toInt, qualito.watermassLinks)

      stationUsageDao.setUsagesWC(StationTypeUtil.QUALITY, qualitoId.toInt, qualito.waterUsageLinks)
    } else {
      if (qualito.networkLinks.nonEmpty && filters.syncNetworks.getOrElse(true)) {
        val networkIds: Map[String, Int] = networkDao.createNetworksWC(qualito.networks, Some(user))
        val networkLinks = qualito.networkLinks.map(n => (if (n.sandreCode.nonEmpty) n.copy(idNetwork = Some(networkIds(n.sandreCode))) else n).toNetworkLink)
        updateSandreNetworks(qualitoId.toInt, AlgoUtil.uniqBy(networkLinks, (n: StationNetwork) => n.idNetwork))
      }
    }
    qualitoId
  }

  /**
   * Replaces only the station's links to networks that have a non-empty sandre code, so links to
   * networks without one survive. Returns the number of rows inserted, which is 0 for an empty
   * sequence even though the delete still runs.
   */
  def updateSandreNetworks(idStation: Int, networks: Seq[StationNetwork])(implicit c: Connection): Int = {
    SQL"delete from lien_qualito_reseaux where codequalitometre = $idStation and codereseau IN (select codereseau from reseaux where length(codesandre) > 0)"
      .executeUpdate()
    // Start and end dates are converted with toDate, and an absent date is bound as a null column
    // value.
    networks.map(network => SQL"""INSERT INTO lien_qualito_reseaux (codequalitometre, codereseau, datedebut, datefin)
                 VALUES (
                    $idStation,
                    ${network.idNetwork},
                    ${network.startDate.map(_.toDate)},
                    ${network.endDate.map(_.toDate)}
                 )""".executeUpdate()
    ).sum
  }
}
