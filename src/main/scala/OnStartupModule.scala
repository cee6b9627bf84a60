/*
 * Runs startup work when the injector builds this class: it calls abortAllWorkingJobs on the job
 * DAO, then seeds reference rows over one database connection. Each seeding block checks whether a
 * row with a fixed negative id exists and inserts that row only when the count is zero, so a
 * restart does not insert existing rows again. A few blocks differ. One deletes a row instead of
 * inserting. Two rename job -6, and one insert group covers several ids behind a single check. The
 * blocks run in source order, and that order decides the final name of job -6.
 */
import java.sql.Connection
import javax.inject.{Inject, Singleton}

import anorm.SqlParser.scalar
import anorm._
import fr.aquasys.daeau.job.itf.JobExecutionDao
import fr.aquasys.daeau.referentials.parameter.itf.ParameterDao
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.db.Database
import play.api.libs.ws.WSClient

@Singleton
class OnStartupModule @Inject()(implicit jobExecutionDao: JobExecutionDao,
                                database: Database, LogUtil: LogUtil,
                                parameterDao: ParameterDao,
                                ws: WSClient) {

  // Abort all working jobs when restarting
  jobExecutionDao.abortAllWorkingJobs()

  // Create the default network and system jobs when they are missing
  database.withConnection{ implicit c: Connection =>
    // count(*) always returns exactly one row, so scalar[Int].single yields it and the > 0 turns
    // it into an existence flag. This -1000 is a network code in reseaux and has nothing to do
    // with job -1000 further down.
    val adesNetworkExists = SQL"""SELECT count(*) FROM reseaux WHERE codereseau = -1000"""
      .as(scalar[Int].single) > 0

    // The same text goes into both finalite and commentaire of the inserted network row.
    if(!adesNetworkExists){
      SQL"""INSERT INTO reseaux (codereseau, libelle, mnemonique, finalite, commentaire) VALUES (
                 -1000,
                 'Réseau de synchronisation ADES',
                 'Synchro ADES',
                 'Réseau utilisé pour identifier les stations qui sont synchronisées automatiquement via le Web Service ADES',
                 'Réseau utilisé pour identifier les stations qui sont synchronisées automatiquement via le Web Service ADES'
                 )""".executeUpdate()
    }

    // From here on, every job row has a fixed negative id and login ADMIN. The parametres column
    // holds the job settings as JSON text (jobType, routingKey and, for most rows, a notification
    // list), and job_type is stored as its own column.
    val jobExistsExportTmp = SQL"""SELECT count(*) FROM jobs WHERE id = -2"""
      .as(scalar[Int].single) > 0

    if(!jobExistsExportTmp) {
      // planification is not in the column list, so this row, like most below, gets that column's
      // default. Only -12 and -18 set it.
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -2,
                 'Exports Temporaires',
                 'ADMIN',
                 '{"jobType":"exportTmp","routingKey":"export.tmp.job","emails":["support@vendor.example"]}',
                 'exportTmp'
                 )""".executeUpdate()
    }

    val jobExistsSynchroCity = SQL"""SELECT count(*) FROM jobs WHERE id = -3"""
      .as(scalar[Int].single) > 0

    if(!jobExistsSynchroCity) {
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -3,
                 'Synchro all city',
                 'ADMIN',
                 '{"jobType":"cityCenters","routingKey":"integration.city.all","emails":["support@vendor.example"] }',
                 'cityCenters'
                 )""".executeUpdate()
    }

    val jobExistsPurgeJob = SQL"""SELECT count(*) FROM jobs WHERE id = -4"""
      .as(scalar[Int].single) > 0

    // Unlike its neighbours, this block removes job -4 whenever it is present, so that row does
    // not survive a restart, and nothing in this constructor recreates it.
    if(jobExistsPurgeJob) {
      SQL"""delete from jobs where id=-4 """.executeUpdate()
    }

    val jobExistsSynchroContrib = SQL"""SELECT count(*) FROM jobs WHERE id = -5"""
      .as(scalar[Int].single) > 0

    if(!jobExistsSynchroContrib) {
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -5,
                 'Synchro contributor',
                 'ADMIN',
                 '{"jobType":"contributorSynchro","routingKey":"integration.synchronise.intervenant","import":{},"dataTypes":[],"filters":[],"emails":["support@vendor.example"],"parameters":["{\"coord\":false}"],"alertTypes":[]}',
                 'contributorSynchro'
                 )""".executeUpdate()
    }

    val jobExistsModelCalc = SQL"""SELECT count(*) FROM jobs WHERE id = -6"""
      .as(scalar[Int].single) > 0

    if(!jobExistsModelCalc) {
      // On a fresh database this name does not last. The -11 block renames -6 to 'Calcul de
      // modèles', and the -13 block then renames it to 'Calcul de modèles (lancement programmé)'.
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -6,
                 'Calcul de modèles, indicateurs et cartes de situation',
                 'ADMIN',
                 '{"jobType":"modelCalculation","routingKey":"alert.model.calculation","emails":["support@vendor.example"] }',
                 'exportTmp'
                 )""".executeUpdate()
    }

    val jobExistsEdilabo = SQL"""SELECT count(*) FROM jobs WHERE id = -7"""
      .as(scalar[Int].single) > 0

    if(!jobExistsEdilabo) {
      // The parameters entry holds this job's import options in one string: source directory,
      // RAI*.xml file filter, rename, status, qualification, history purge and validation flags.
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -7,
                 'importedilabobyqualityCampagne',
                 'ADMIN',
                 '{"jobType":"importEdilabo","routingKey":"integration.import.rai.edilabo","import":{},"dataTypes":["dataIntegration"],"filters":[],"parameters":["{\"directory\":\"DATA/\",\"filter\":\"RAI*.xml\",\"rename\":false,\"status\":2,\"qualification\":1,\"histoPurge\":false,\"validation\":false}"],"alertTypes":[]}',
                 'importEdilabo'
                 )""".executeUpdate()
    }

    // jobExists2, jobExists3 and jobExists4 guard ids -8, -9 and -10. The number in each name does
    // not match the id it checks.
    val jobExists2 = SQL"""SELECT count(*) FROM jobs WHERE id = -8"""
      .as(scalar[Int].single) > 0

    if(!jobExists2) {
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -8,
                 'importddassbyqualityCampagne',
                 'ADMIN',
                 '{"jobType":"ddassdistri","routingKey":"integration.import.ddassdistri","emails":["support@vendor.example"] ,"dataTypes":["dataFullIntegration"],"filters":[],"parameters":["{\"filter\":\"labo*.xml\",\"rename\":true}"]}',
                 'ddassdistri'
                 )""".executeUpdate()
    }

    val jobExists3 = SQL"""SELECT count(*) FROM jobs WHERE id = -9"""
      .as(scalar[Int].single) > 0

    if(!jobExists3) {
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -9,
                 'importquesubyqualityCampagne',
                 'ADMIN',
                 '{"jobType":"importQuesu","routingKey":"integration.import.quesu","import":{},"dataTypes":["dataFullIntegration"],"filters":[],"parameters":["{\"rename\":true}"],"alertTypes":[]}',
                 'importQuesu'
                 )""".executeUpdate()
    }

    val jobExists4 = SQL"""SELECT count(*) FROM jobs WHERE id = -10"""
      .as(scalar[Int].single) > 0

    if(!jobExists4) {
      // The parameters string sets the DATA/ directory, a QESOUT*.xml filter, rename on and
      // validation off for this import.
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -10,
                 'importqesoutsbyqualityCampagne',
                 'ADMIN',
                 '{"jobType":"importQesoutQuality","routingKey":"integration.import.qesout.qualite","import":{},"dataTypes":["DATAFullIntegration"],"filters":[],"parameters":["{\"directory\":\"DATA/\",\"filter\":\"QESOUT*.xml\",\"rename\":true,\"validation\":false}"],"alertTypes":[]}',
                 'importQesoutQuality'
                 )""".executeUpdate()
    }

    val jobExistsMapCalc = SQL"""SELECT count(*) FROM jobs WHERE id = -11"""
      .as(scalar[Int].single) > 0

    // Only the absence of -11 is checked, yet this block also renames -6. The -12 row is checked
    // and inserted on its own just below.
    if(!jobExistsMapCalc) {
      // This rename sits in the same block as the -11 insert. It therefore runs only on the start
      // that first creates -11, and is skipped on every later restart.
      SQL"""update jobs set nom = 'Calcul de modèles' WHERE id = -6""".executeUpdate()

      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -11,
                 'Cartes de situation (lancement manuel)',
                 'ADMIN',
                 '{"jobType":"mapSituationManually","routingKey":"alert.situation.map.manually.calculation","emails":["support@vendor.example"] }',
                 'mapSituationManually'
                 )""".executeUpdate()
    }

    // Checked on its own, so -12 is created even when -11 already existed before this code first
    // ran.
    val jobExistsMapCalcScheduled = SQL"""SELECT count(*) FROM jobs WHERE id = -12"""
      .as(scalar[Int].single) > 0

    if(!jobExistsMapCalcScheduled) {
      // This is one of the two seeded jobs given a planification. Here the value is computed by
      // the database at insert time rather than written literally.
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type, planification) VALUES (
                -12,
                'Cartes de situation (lancement programmé)',
                'ADMIN',
                '{"jobType":"mapSituationScheduled","routingKey":"alert.situation.map.scheduled.calculation","emails":["support@vendor.example"] }',
                'mapSituationScheduled',
                (select '0 ' || (select (FLOOR(RANDOM()*(59-0+1)+0))::integer) || ' ' || (SELECT MOD((FLOOR(RANDOM()*(10-0+1)+0) + 20)::integer,24::integer)) || ' * * * *')
            )""".executeUpdate()
    }

    val jobExistsManualLaunch = SQL"""SELECT count(*) FROM jobs WHERE id = -13"""
      .as(scalar[Int].single) > 0

    if(!jobExistsManualLaunch) {
      // Like the -11 block, this rename is tied to the first creation of -13. Because it runs
      // after the -11 block, on a fresh start it is the name -6 ends up with.
      SQL"""update jobs set nom = 'Calcul de modèles (lancement programmé)' WHERE id = -6""".executeUpdate()

      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -13,
                 'Calcul de modèles (lancement manuel)',
                 'ADMIN',
                 '{"jobType":"modelCalculationManually","routingKey":"alert.model.calculation.manually","emails":["support@vendor.example"] }',
                 'modelCalculationManually'
                 )""".executeUpdate()
    }

    // -500 and -501 each have their own check, so either one can be created without the other.
    val jobExistsBasin = SQL"""SELECT count(*) FROM jobs WHERE id = -500"""
      .as(scalar[Int].single) > 0

    if(!jobExistsBasin){
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -500,
                 'Import manuel de bassin de collecte',
                 'ADMIN',
                 '{"jobType":"importBasins","routingKey":"integration.installation.basins.import","emails":["support@vendor.example"] }',
                 'importBasins'
            )""".executeUpdate()
    }

   // This row and -500 both belong to the installation routing-key family and share the same
   // insert layout.
   val jobExistsParcelInst = SQL"""SELECT count(*) FROM jobs WHERE id = -501"""
      .as(scalar[Int].single) > 0

    if(!jobExistsParcelInst){
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -501,
                 'Mise à jour des parcelles cadastrales des installations',
                 'ADMIN',
                 '{"jobType":"updateParcelsInstallations","routingKey":"integration.installation.parcels.update","emails":["support@vendor.example"] }',
                 'updateParcelsInstallations'
            )""".executeUpdate()
    }

    val jobExistsStepper = SQL"""SELECT count(*) FROM jobs WHERE id = -1000"""
      .as(scalar[Int].single) > 0

    // Only -1000 is checked, but this block inserts -1000 through -1005. A missing -1001..-1005 is
    // never recreated while -1000 exists. If any of those ids is already present while -1000 is
    // missing, the insert hits an id that is already taken.
    if (!jobExistsStepper) {
      // The six inserts run one after another on the same connection. If one throws, the exception
      // leaves withConnection and the constructor, so the later inserts and all blocks after this
      // one do not run.
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -1000,
                 'ADES Qualité (lancement manuel)',
                 'ADMIN',
                 '{"jobType":"wsAdesQualito","routingKey":"integration.ades.siq","emails":["support@vendor.example"] }',
                 'wsAdesQualito'
                 )""".executeUpdate()
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -1001,
                 'Qualitomètre de surface (lancement manuel)',
                 'ADMIN',
                 '{"jobType":"surfaceQualitometer","routingKey":"integration.surface.qualitometer","emails":["support@vendor.example"] }',
                 'surfaceQualitometer'
                 )""".executeUpdate()
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -1002,
                 'ADES Piézométrie (lancement manuel)',
                 'ADMIN',
                 '{"jobType":"wsAdesPiezo","routingKey":"integration.ades.sies","emails":["support@vendor.example"] }',
                 'wsAdesPiezo'
                 )""".executeUpdate()
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -1003,
                 'Hydro (lancement manuel)',
                 'ADMIN',
                 '{"jobType":"hydro","routingKey":"integration.hydro","emails":["support@vendor.example"] }',
                 'hydro'
                 )""".executeUpdate()
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -1004,
                 'SYNOP (lancement manuel)',
                 'ADMIN',
                 '{"jobType":"synop","routingKey":"integration.synop","emails":["support@vendor.example"] }',
                 'synop'
                 )""".executeUpdate()
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -1005,
                 'ERA5 (lancement manuel)',
                 'ADMIN',
                 '{"jobType":"era5","routingKey":"integration.era5.job","emails":["support@vendor.example"] }',
                 'era5'
                 )""".executeUpdate()
    }

    // jobRendaLix guards id -1006. It is checked separately from the -1000 group, so it is created
    // even where -1000..-1005 already exist.
    val jobRendaLix = SQL"""SELECT count(*) FROM jobs WHERE id = -1006"""
      .as(scalar[Int].single) > 0

    if (!jobRendaLix) {
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -1006,
                 'Météo France (lancement manuel)',
                 'ADMIN',
                 '{"jobType":"mfObs","routingKey":"integration.mf.obs.job","emails":["support@vendor.example"] }',
                 'mfObs'
            )""".executeUpdate()
    }

    // From here on, ids are no longer in sequence (-15 to -19, then -1007, -20, -21). Each block
    // stands alone, so order matters only where two blocks touch the same row, as with -6 above.
    val jobExistsRPG = SQL"""SELECT count(*) FROM jobs WHERE id = -15"""
      .as(scalar[Int].single) > 0

    if (!jobExistsRPG) {
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
             -15,
             'Import manuel des données RPG',
             'ADMIN',
             '{"jobType":"importRPG","routingKey":"integration.manually.rpg.import.csv","emails":["support@vendor.example"] }',
             'importRPG'
        )""".executeUpdate()
    }

    val jobExistsMatrix = SQL"""SELECT count(*) FROM jobs WHERE id = -16"""
      .as(scalar[Int].single) > 0

    if (!jobExistsMatrix) {
      // This follows the same layout as -15: a manual CSV import with only jobType, routing key
      // and notification list in parametres.
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
             -16,
             'Import manuel de la matrice de référence CCE',
             'ADMIN',
             '{"jobType":"importMatriceRef","routingKey":"integration.manually.matrice.ref.import.csv","emails":["support@vendor.example"] }',
             'importMatriceRef'
        )""".executeUpdate()
    }

    val jobExistsZenberioExport = SQL"""SELECT count(*) FROM jobs WHERE id = -17"""
      .as(scalar[Int].single) > 0

    if (!jobExistsZenberioExport) {
      // The name and routing key mark this job as the final step of an export rather than an
      // import.
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
             -17,
             'Finalisation d export ZenbeRio',
             'ADMIN',
             '{"jobType":"zenberioExport","routingKey":"export.zenberio.finish","emails":["support@vendor.example"] }',
             'zenberioExport'
        )""".executeUpdate()
    }

    val jobExistsVacuum = SQL"""SELECT count(*) FROM jobs WHERE id = -18"""
      .as(scalar[Int].single) > 0

    if (!jobExistsVacuum) {
      // This planification is a literal, '0 0 19 * * 6 *', with the same seven-field layout as the
      // generated value of -12 but fixed instead of random.
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type, planification) VALUES (
             -18,
             'Vacuum Full',
             'ADMIN',
             '{"jobType":"vacuum","routingKey":"integration.vacuum.full","emails":["support@vendor.example"] }',
             'vacuum',
             '0 0 19 * * 6 *'
        )""".executeUpdate()
    }

    val jobExistsImportComptable = SQL"""SELECT count(*) FROM jobs WHERE id = -19"""
      .as(scalar[Int].single) > 0

    if (!jobExistsImportComptable) {
      // Unlike most rows, the options go in filters instead of parameters: a dataIntegration flag
      // and a header count of 6.
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -19,
                 'Import comptable (lancement manuel)',
                 'ADMIN',
                 '{"jobType":"materielCompta","routingKey":"materiel.import.compta","parameters":[],"filters":["{\"dataIntegration\":true,\"nbHeaders\":6}"],"dataTypes":[],"alertTypes":[],"import":{}}',
                 'materielCompta'
            )""".executeUpdate()
    }

    val jobExistsTapWater = SQL"""SELECT count(*) FROM jobs WHERE id = -1007"""
      .as(scalar[Int].single) > 0

    if (!jobExistsTapWater) {
      // The filters string selects stations by department code, with three station types, one
      // code, and both station and data integration switched on.
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
             -1007,
             'Import Orobnat (lancement manuel)',
             'ADMIN',
             '{"jobType":"tapWater","routingKey":"integration.tap.water","import":{},"dataTypes":[],"filters":["{\"codesType\":\"departmentCodes\",\"stationTypes\":[\"CAP\",\"TPP\",\"UDI\"],\"codes\":[\"35\"],\"stationIntegration\":true,\"dataIntegration\":\"dataIntegration\"}"],"parameters":[],"alertTypes":[]}',
             'tapWater'
        )""".executeUpdate()
    }

    val jobExistsExportTmpScheduled = SQL"""SELECT count(*) FROM jobs WHERE id = -20"""
      .as(scalar[Int].single) > 0

    if(!jobExistsExportTmpScheduled) {
      // This row shares jobType exportTmp with -2 but has its own routing key and its own job_type
      // value, so the two rows stay distinct jobs.
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -20,
                 'Exports Temporaires programmés',
                 'ADMIN',
                 '{"jobType":"exportTmp","routingKey":"export.tmp.scheduledjob","emails":["support@vendor.example"]}',
                 'exportTmpScheduled'
                 )""".executeUpdate()
    }

    val jobExistsImportPerimeters = SQL"""SELECT count(*) FROM jobs WHERE id = -21"""
      .as(scalar[Int].single) > 0

    if(!jobExistsImportPerimeters) {
      // The parametres here also carry a top-level path next to parameters, and folderId is
      // written as the string "-1", not as a number.
      SQL"""INSERT INTO jobs (id, nom, login, parametres, job_type) VALUES (
                 -21,
                 'Import perimeters (lancement manuel)',
                 'ADMIN',
                 '{"jobType":"perimetersImport","routingKey":"integration.perimeters.import", "path": "DATA/PERITEC", "parameters":["{\"folderId\":\"-1\"}"]}',
                 'perimetersImport'
            )""".executeUpdate()
    }
  }
}
