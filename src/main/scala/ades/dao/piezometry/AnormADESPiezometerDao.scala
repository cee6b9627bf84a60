/*
 * Imports one ADES piezometer and its linked data into the database inside a single transaction.
 * importAdesPiezometer first updates or inserts the station and records user rights, which yields
 * the station id. It then rewrites the contributor, function, hydrogeological entity, location,
 * event, network and other link tables through the injected DAOs. All of these writes share the
 * transaction's connection c. The AdesFilter sync flags and isPointEauMode decide which links are
 * written, and updateSandreNetworks rewrites the network links that carry a Sandre code.
 */
package ades.dao.piezometry

import javax.inject.{Inject, Singleton}

import ades.AdesWSUtil
import ades.controller.AdesFilter
import ades.domain.piezometry.AdesPiezometer
import ades.model.Bss
import anorm.{SqlParser, SqlStringInterpolation}
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.piezometry.domain.PiezometerWithLinks
import fr.aquasys.daeau.piezometry.itf.links.LinkPiezoFunctionDao
import fr.aquasys.daeau.piezometry.itf.{PiezometerDaeau, PiezometryEventDao}
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.network.dao.NetworkDao
import fr.aquasys.daeau.referentials.sandreCode.constants.SandreConstants
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import fr.aquasys.daeau.referentials.watermass.itf.WatermassDao
import fr.aquasys.daeau.station.links.altimetrySystem.StationAltimetrySystemDao
import fr.aquasys.daeau.station.links.contributor.{StationContributorDao, StationContributorLink}
import fr.aquasys.daeau.station.links.despoliationMode.StationDespoliationModeDao
import fr.aquasys.daeau.station.links.functions.StationFunctionDao
import fr.aquasys.daeau.station.links.hydroEntity.StationHydroEntityDao
import fr.aquasys.daeau.station.links.landmark.StationLandmarkDao
import fr.aquasys.daeau.station.links.locations.StationLocationDao
import fr.aquasys.daeau.station.links.measureMethod.StationMeasureMethodDao
import fr.aquasys.daeau.station.links.network.{StationNetwork, StationNetworkDao}
import fr.aquasys.daeau.station.links.tempRef.StationTempRefDao
import fr.aquasys.daeau.station.links.usages.StationUsageDao
import fr.aquasys.daeau.station.links.watermass.StationWatermassDao
import fr.aquasys.daeau.station.links.work.StationWorkDao
import fr.aquasys.daeau.user.constant.HabilitationConstants
import fr.aquasys.daeau.user.itf.{UserDao, UserStationDao}
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{AlgoUtil, JobLogUtil, StationTypeUtil}
import org.joda.time.DateTime
import play.api.db.Database

/**
 * Several constructor parameters are named like their types, so a call such as
 * StationFunctionDao.setFunctionsWC resolves to the injected instance, because the parameter
 * shadows any companion object of the same name.
 */
@Singleton
class AnormADESPiezometerDao @Inject()(implicit database: Database, piezometerDaeau: PiezometerDaeau, networkDao: NetworkDao,
                                       cityDao: CityDao, watermassDao: WatermassDao, sandreCodeDao: SandreCodeDao,
                                       stationLocationDao: StationLocationDao,PiezometryEventDao:PiezometryEventDao,
                                       stationNetworkDao: StationNetworkDao, StationLandmarkDao: StationLandmarkDao,
                                       StationAltimetrySystemDao: StationAltimetrySystemDao,
                                       StationMeasureMethodDao: StationMeasureMethodDao,
                                       StationDespoliationModeDao: StationDespoliationModeDao,
                                       stationContributorDao: StationContributorDao, StationWatermassDao: StationWatermassDao,
                                       stationUsageDao: StationUsageDao, ouvragesPiezoDao: StationWorkDao,
                                       linkPiezoFunctionDao: LinkPiezoFunctionDao, stationTempRefDao: StationTempRefDao,
                                       LogUtil: LogUtil, JobLogUtil: JobLogUtil, userDao: UserDao, sieauParametersDao:
                                       SieauParametersDao, userStationDao: UserStationDao, adesWSUtil: AdesWSUtil,
                                       StationFunctionDao: StationFunctionDao, StationHydroEntityDao: StationHydroEntityDao)
  extends ADESPiezometerDao {

  /**
   * Returns the station id. Because every write runs in one withTransaction block, an exception at
   * any step rolls back the station insert or update and all link writes. A missing user is
   * recorded as "SYSTEM".
   */
  override def importAdesPiezometer(piezo: AdesPiezometer, bss: Bss, user: Option[String] = None, filters: AdesFilter,
                           jobExecutionId : Long) = {
    database.withTransaction { implicit c =>
      val piezoInput: PiezometerWithLinks = new PiezometerWithLinks(piezo.piezometer)

      // A Bss that carries an id means the station already exists, so it is updated and keeps that
      // id. Without an id, a new station is inserted and its id is taken from the second element
      // of the returned tuple. The .get throws, and so aborts the transaction, if the insert
      // returns None.
      val piezoId: Int = bss.id.map(_.toInt) match {
        case Some(idFound) =>
          piezometerDaeau.updateWC(piezoInput, user.getOrElse("SYSTEM"))
          adesWSUtil
            .addUserRightsUpdate(user, bss.wantedCode, idFound, jobExecutionId, HabilitationConstants.PIEZO)
          idFound
        case None =>
          val id = piezometerDaeau.insertWC(piezoInput, user.getOrElse("SYSTEM")).get._2.toInt
          adesWSUtil.addUserRightsCreation(user, id, HabilitationConstants.PIEZO)
          id
      }

      // When the wanted code starts with "BSS", the alternate code is oldCode; otherwise it is
      // newCode. Both are options, so a None skips the contributor step entirely.
      val otherCode = if (bss.wantedCode.startsWith("BSS")) bss.oldCode else bss.newCode

      otherCode.foreach(oldBss => {
        val contribs = stationContributorDao.getContributorLinksWC(StationTypeUtil.PIEZOMETRY, piezoId)
        // The code is added as an internal-reference contributor link only when no existing link
        // already holds it. The new link is prepended and the whole list is written back.
        val contribsWithOther = if(!contribs.exists(link => link.internalReference.contains(oldBss))) {
          val newContribs = new StationContributorLink(piezoId, None, None, None, Some(oldBss), None, None) +: contribs
          stationContributorDao.setContributorLinksWC(StationTypeUtil.PIEZOMETRY, piezoId, newContribs)
          newContribs
        } else contribs

        // also reference the code without its part after '/'
        val oldBssWithDesign = oldBss.split('/').head
        // This runs only when the code contains a '/', so "12345X0001/F" also yields "12345X0001".
        // The check and write use contribsWithOther so that the link added just above is kept.
        if(oldBssWithDesign != oldBss && !contribsWithOther.exists(
          link => link.internalReference.contains(oldBssWithDesign))) {
          stationContributorDao.setContributorLinksWC(StationTypeUtil.PIEZOMETRY, piezoId,
            new StationContributorLink(piezoId, None, None, None, Some(oldBssWithDesign), None, None) +: contribsWithOther)
        }
      })

      // Functions are replaced on every import, whatever the filters or mode.
      StationFunctionDao.setFunctionsWC(StationTypeUtil.PIEZOMETRY, piezoId, piezo.functions)

      if(piezo.hydroEntities.nonEmpty) {
        // Each (code, name, entity) tuple is resolved to an id by its Sandre code. An entity whose
        // code is not found is inserted before being linked.
        val entities = piezo.hydroEntities.map{ case (code, name, entity) =>
          val eid = SQL"select codeentitehydro from entites_hydrogeologiques where code_sandre=$code"
            .as(SqlParser.scalar[Int].singleOpt)

          eid match {
            case Some(eid) => entity.copy(idEntiteHydro = Some(eid))
            case None =>
              // The new id is the current maximum plus one, or 1 when the table is empty, computed
              // within the same statement.
              val newId = SQL"""insert into entites_hydrogeologiques (codeentitehydro, nom, code_sandre) values (
                           (SELECT COALESCE(MAX(codeentitehydro),0) + 1 from entites_hydrogeologiques),
                           $name,
                           $code
                           ) returning codeentitehydro""".as(SqlParser.scalar[Int].single)

              entity.copy(idEntiteHydro = Some(newId))
          }
        }

        StationHydroEntityDao.setHydroEntitiesWC(StationTypeUtil.PIEZOMETRY, piezoId, entities)
      }

      cityDao.createCitiesWC(Seq(piezo.city))

      // The projection is registered as a Sandre code labelled with the code in angle brackets;
      // for example, projection 26 gets the label "<26>".
      piezo.piezometer.projection.foreach(projection =>
        sandreCodeDao.createSandreCodeWC(
          new SandreCode(SandreConstants.PROJECTION, projection,
            "<" + projection + ">")
        )
      )

      // A None location flattens to an empty sequence, so an empty list is passed to
      // setLocationsWC.
      stationLocationDao.setLocationsWC(StationTypeUtil.PIEZOMETRY, piezoId, Seq(piezo.location).flatten)

      // Events are synced unless syncEvents is explicitly false; None counts as true.
      if(filters.syncEvents.getOrElse(true))
        PiezometryEventDao.setPiezometerEventsWC(piezo.events, piezoId)

      // Full mode writes every link type. Point-eau mode writes only network links, and only when
      // there are some and the network sync flag allows it.
      if(!piezo.isPointEauMode){
        watermassDao.createWatermassesWC(piezo.watermasses)

        if(filters.syncNetworks.getOrElse(true)){
          val networkIds = networkDao.createNetworksWC(piezo.networks, user)
          // networkIds maps a Sandre code to a network id, and its apply throws for an absent
          // code, rolling back the import. Links without a code keep their idNetwork. A missing
          // start date becomes 1970-01-01 01:01, and AlgoUtil.uniqBy is then applied to the links
          // keyed by idNetwork.
          val networkLinks = piezo.networkLinks
            .map(n => if(n.sandreCode.nonEmpty) n.copy(idNetwork = Some(networkIds(n.sandreCode))) else n)
            .map(n => n.toNetworkLink)
            .map(n => n.copy(startDate = Some(n.startDate.getOrElse(new DateTime(1970, 1, 1, 1, 1)))))
          updateSandreNetworks(piezoId, AlgoUtil.uniqBy(networkLinks, {n: StationNetwork => n.idNetwork}))
        }

        StationLandmarkDao.setLandmarksWC(StationTypeUtil.PIEZOMETRY, piezoId, piezo.landmarks)

        StationAltimetrySystemDao.setAltimetrySystemsWC(StationTypeUtil.PIEZOMETRY, piezoId, piezo.altimetrySystems)

        StationMeasureMethodDao.setMeasureMethodsWC(StationTypeUtil.PIEZOMETRY, piezoId, piezo.measureModes)

        StationDespoliationModeDao.setDespoliationModesWC(StationTypeUtil.PIEZOMETRY, piezoId, piezo.despoliationLinks)

        StationWatermassDao.setWatermassesWC(StationTypeUtil.PIEZOMETRY, piezoId, piezo.watermassLinks)

        stationUsageDao.setUsagesWC(StationTypeUtil.PIEZOMETRY, piezoId, piezo.waterUsageLinks)

        // Depth is written only when present, so an absent depth leaves the stored value
        // untouched.
        if(piezo.depth.isDefined) {
          ouvragesPiezoDao.setDepth(piezoId, piezo.depth.get)
        }

        stationTempRefDao.setTempRefsWC(StationTypeUtil.PIEZOMETRY, piezoId, piezo.refTomporelle)

      }else if(piezo.networkLinks.nonEmpty && filters.syncNetworks.getOrElse(true)) {
        // This is the same network pipeline as in full mode: create the networks, map codes to
        // ids, default the start dates and deduplicate by idNetwork.
        val networkIds = networkDao.createNetworksWC(piezo.networks, user)
        val networkLinks = piezo.networkLinks
          .map(n => if(n.sandreCode.nonEmpty) n.copy(idNetwork = Some(networkIds(n.sandreCode))) else n)
          .map(n => n.toNetworkLink)
          .map(n => n.copy(startDate = Some(n.startDate.getOrElse(new DateTime(1970, 1, 1, 1, 1)))))
        updateSandreNetworks(piezoId, AlgoUtil.uniqBy(networkLinks, {n: StationNetwork => n.idNetwork}))
      }
      piezoId
    }
  }

  /**
   * The delete removes only links to networks whose codesandre is non-empty, so links to networks
   * without a Sandre code survive. Each given network is then inserted, and the summed row counts
   * are returned. For example, two networks return 2, and an empty sequence only deletes and
   * returns 0. Runs on the caller's connection, so it belongs to the caller's transaction.
   */
  def updateSandreNetworks(idStation: Int, networks: Seq[StationNetwork])(implicit c: java.sql.Connection): Int = {
    SQL"delete from lien_piezo_reseaux where codepiezometre = $idStation and codereseau IN (select codereseau from reseaux where length(codesandre) > 0)".executeUpdate()
    networks.map { network =>
      SQL"""INSERT INTO lien_piezo_reseaux (codepiezometre, codereseau, datedebut, datefin)
                 VALUES (
                    $idStation,
                    ${network.idNetwork},
                    ${network.startDate.map(_.toDate)},
                    ${network.endDate.map(_.toDate)}
                 )""".executeUpdate()
    }.sum
  }
}
