/*
 * Consumes integration-engine messages on the installation topic and runs one of two jobs chosen
 * by routing key: importing STEP collection basins from a base64-encoded spreadsheet, or
 * refreshing the cadastral section and parcel number of geolocated installations. Both jobs first
 * read the message as JobParameters, whose jobExecutionId keys every progress, warning and outcome
 * entry in the job log. The parcel job asks the AQUA6BO referential service which parcel contains
 * each installation's point. It writes back section and number only when they differ, and counts
 * the rows changed.
 */
package installation.controller

import javax.inject.{Inject, Singleton}

import api.Model
import fr.aquasys.daeau.installation.itf.{InstallationDao, LocationInstLinkDao}
import fr.aquasys.daeau.installation.links.STEP.collectionBasins.STEPCollectionBasinDao
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.daeau.station.links.geo.StationGeoDataDao
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.ErrorUtil
import fr.aquasys.utils.readFileUtil.{ExcelToCSVUtil, ReadFileParams}
import fr.aquasys.utils.{JobLogUtil, StationTypeUtil}
import installation.domain.{InstallationBasinsImport, ParcelOutput}
import installation.domain.ParcelOutput._
import play.api.libs.json.{JsValue, Json}
import play.api.libs.ws.WSClient
import fr.aquasys.daeau.station.links.geo.GeoData
import util.WSUtil

@Singleton
class InstallationController @Inject()(implicit JobLogUtil: JobLogUtil,
                                       excelToCSVUtil: ExcelToCSVUtil,
                                       STEPCollectionBasinDao: STEPCollectionBasinDao,
                                       installationDao: InstallationDao,
                                       stationGeoDataDao: StationGeoDataDao,
                                       locationInstLinkDao: LocationInstLinkDao,
                                       ws: WSClient) extends Model {

  override def getRoutingKey(): String =
    IntegrationEngineRouting.INSTALLATION_MODEL_TOPIC

  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_INSTALLATION_BASINS_IMPORT => importBasins(message)
      case IntegrationEngineRouting.INTEGRATION_INSTALLATION_PARCELS_UPDATE => updateParcels(message)
      // Any other non-null routing key is only logged and the message is dropped.
      case _ if routingKey != null => logUtil.info( s"Bad routing key => $routingKey")
    }
  }

  /**
   * Records the exception message as an ERROR entry for the given job execution.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  private def importBasins(message: JsValue): Unit = {
    message.validate[JobParameters].fold(
      error => ErrorUtil.getJsonError(logUtil, s"Can't validate jobparameter object from json input : $error"),
      jobParameters => {

        JobLogUtil.log(jobParameters.jobExecutionId, JobState.START_CALL_WS, s"Début du traitement d'import", "")
        // Only the first string in the job's parameters is read, and it must parse as an
        // InstallationBasinsImport carrying the file data, file name and target installation.
        Json.parse(jobParameters.parameters.get.head).validate[InstallationBasinsImport].fold(
          error => JobLogUtil.log(jobParameters.jobExecutionId, JobState.ERROR, s"Error validate Json to import basins : " + error, ""),
          params => {
            val importParams = ReadFileParams(Some(8), None, Some(true), Some(1))
            // The decoded file rows go straight to the DAO, which receives the job id as well.
            val decodedData = excelToCSVUtil.readFileFromBase64(params.data, params.fileName, importParams)
            STEPCollectionBasinDao.importBasins(decodedData, params.idInstallation, jobParameters.jobExecutionId)
          }
        )
      }
    )
  }

  private def updateParcels(message: JsValue): Unit = {
    message.validate[JobParameters].fold(
      error => ErrorUtil.getJsonError(logUtil, s"Can't validate jobparameter object from json input : $error"),
      jobParameters => {
        JobLogUtil.log(jobParameters.jobExecutionId, JobState.START_CALL_WS, s"Début du traitement de mise à jour", "")

        /**
          *  Installations
          */
        val allInstallations = installationDao.getAllInstallationWithGeo
        // Without AQUA6BO_URL no installation is processed; the job logs ERROR instead of SUCCESS.
        sys.env.get("AQUA6BO_URL") match {
          case Some(aqua6BOUrl) =>
            // Installations missing either coordinate are skipped before indexing, so progress
            // counts cover only located ones.
            val filteredInsts = allInstallations.filter(i => i.x.isDefined && i.y.isDefined)
            // Each installation yields 0 or 1, so the sum is the number of installations whose
            // parcel data was written.
            var res = filteredInsts.zipWithIndex.map { case (inst, index) =>
              // Progress is logged at indexes 0, 100, 200 and so on.
              if(index % 100 == 0) JobLogUtil.log(jobParameters.jobExecutionId, JobState.INFO, s"$index installations sur ${filteredInsts.length} traitées", "")
              // Checked once per installation so that an aborted execution can stop the loop
              // between service calls.
              JobLogUtil.checkExecutionAbort(jobParameters.jobExecutionId)
              // A missing projection counts as 0.0 and falls into the branch below. That branch
              // uses a linked location with projection 16 only if that location has both x and y,
              // and otherwise contributes 0.
              if (inst.projection.getOrElse(0.0) != 16.0) {
                val locationOpt = locationInstLinkDao.getLocations(inst.id.get).find(l => l.projection.getOrElse(0) == 16)
                if (locationOpt.exists(l => l.x.isDefined && l.y.isDefined)) {
                  getUpdateDataParcels(jobParameters, aqua6BOUrl, inst.id.get, inst.code.getOrElse(""), locationOpt.get.x.get, locationOpt.get.y.get, inst.section, inst.parcel )
                } else {
                  0
                }
              } else {
                getUpdateDataParcels(jobParameters, aqua6BOUrl, inst.id.get, inst.code.getOrElse(""), inst.x.get, inst.y.get, inst.section, inst.parcel )
              }
            }.sum
            JobLogUtil.log(jobParameters.jobExecutionId, JobState.WARNING, s"Seules les installations avec des coordonnées en WGS84 ont été traitées", "")
            JobLogUtil.log(jobParameters.jobExecutionId, JobState.SUCCESS, s"$res lignes insérées ou mises à jour", "")

          case None => {
            logUtil.error("Env not found : AQUA6BO_URL")
            JobLogUtil.log(jobParameters.jobExecutionId, JobState.ERROR, "Env not found : AQUA6BO_URL", "")
          }
        }
      }
    )
  }

  private def getUpdateDataParcels(jobParameters: JobParameters, aqua6BOUrl: String, id: Int, code: String, x: Double, y: Double,
                         oldSection: Option[String], oldParcel: Option[String]): Int = {
    // Builds a GeoJSON Point with x first and y second, e.g.
    // {"type":"Point","coordinates":[2.35,48.85]}.
    val geoJson = Json.obj("type" -> "Point",
      "coordinates" -> Seq(x, y)
    ).toString()
    // The cases are tried in order: no response, several parcels, none, a first parcel lacking
    // section or number, and only then an update. Each rejected case logs against the installation
    // code and returns 0.
    WSUtil.postAqua6BO[Seq[ParcelOutput]](s"$aqua6BOUrl/data/referential/geographical/parcelsByGeoJson", geoJson) match {
      case None => JobLogUtil.log(jobParameters.jobExecutionId, JobState.WARNING, s"Parcelle non trouvée pour les coordonnées [$x ; $y], parametres : $geoJson", code)
        0
      case Some(parcels) if parcels.length > 1 =>
        JobLogUtil.log(jobParameters.jobExecutionId, JobState.ERROR, s"Plus d'une parcelle trouvée pour les coordonnées [$x ; $y]", code)
        0
      case Some(parcels) if parcels.isEmpty =>
        JobLogUtil.log(jobParameters.jobExecutionId, JobState.WARNING, s"Pas de résultat pour les coordonnées [$x ; $y]", code)
        0
      case Some(parcels) if parcels.head.properties.section.isEmpty || parcels.head.properties.numero.isEmpty =>
        JobLogUtil.log(jobParameters.jobExecutionId, JobState.WARNING, s"Section ou numéro de parcelle absent pour les coordonnées [$x ; $y]", code)
        0
      case Some(parcels) => {
        val newGeoData = parcels.head.properties
        // Only one leading zero is stripped, so "0AB" becomes "AB" and "00" becomes "0".
        val newSection =
          if(newGeoData.section.getOrElse("").startsWith("0")) newGeoData.section.getOrElse("").substring(1)
          else newGeoData.section.get
        val newNum =
          if(newGeoData.numero.getOrElse("").startsWith("0")) newGeoData.numero.getOrElse("").substring(1)
          else newGeoData.numero.get
        // Missing old values compare as "", so an installation with no stored section is always
        // updated once a section is found.
        if (newSection != oldSection.getOrElse("") || newNum != oldParcel.getOrElse("")) {
          // Only section and parcel are set on the GeoData; the other two fields are passed as
          // None.
          val geoData = List(GeoData(id, None, None, Some(newSection), Some(newNum)))
          stationGeoDataDao.setGeoData(StationTypeUtil.INSTALLATION, id, geoData)
          1
        } else {
          0
        }
      }
    }

  }
}
