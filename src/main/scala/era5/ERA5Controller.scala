/*
 * Runs queue-driven integration jobs that create or reuse pluviometer stations for weather cells
 * near given cities and import measure series into them. execute dispatches on the routing key to
 * executeImport. executeImport parses the job parameters, builds filters and resolves each city's
 * cells through getCityStationsCoordinates. It matches or creates stations by the code from
 * getCoordsCode, removes duplicates, then calls importDataType once per enabled data type.
 * importDataType picks a start date for each station, fetches measures with getMeasures and hands
 * them to QuavoTroDao.
 */
package era5

import javax.inject.Inject

import api.Model
import constant.ImportMode
import fr.aquasys.daeau.job.model._
import fr.aquasys.daeau.pluviometry.domain.PluviometerWithLinks
import fr.aquasys.daeau.pluviometry.itf.PluviometerDao
import fr.aquasys.daeau.pluviometry.model.Pluviometer
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{AlgoUtil, DateTimeFormatUtil, JobLogUtil, JobUtil, StationTypeUtil}
import quavoTro.itf._
import quavoTro.model.ImportOptions
import play.api.libs.json._
import org.joda.time.DateTime
import play.api.libs.ws.WSClient
import _root_.util.WSUtil

import scala.util.Try

class ERA5Controller @Inject()(implicit LogUtil: LogUtil, JobLogUtil: JobLogUtil,
  pluviometerDao: PluviometerDao, cityDao: CityDao, QuavoTroDao: QuavoTroDao,
    WSClient: WSClient) extends Model{

  override def getRoutingKey(): String = IntegrationEngineRouting.INTEGRATION_ERA5_TOPIC

  override def handleError(e: Exception, jobExecutionId: Long): Unit = JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")

  /**
   * Only the job routing key starts an import; any other key is just logged, and the ids returned
   * by executeImport are dropped here.
   */
  override def execute(routingKey: String, message: JsValue): Unit = routingKey match {
    case IntegrationEngineRouting.INTEGRATION_ERA5_JOB => executeImport(message)
    case _: String => LogUtil.info("Bad routing key in ERA5Controlelr => " + routingKey)
  }

  /**
   * Runs the same import and returns the resulting station ids as JSON, each wrapped in a
   * GenericData whose two dates are both set to now.
   */
  def executeManually(message: JsValue): String = Json.toJson(executeImport(message).map(id => new GenericData(new DateTime, new DateTime, None, id))).toString

  /**
   * Fallback start date, used when no last date is stored or when the import mode replaces
   * history.
   */
  val defaultDate = new DateTime(1979, 1, 1, 0, 0, 0, 0)

  /**
   * Returns the ids of the stations processed; on invalid JSON it logs the validation errors and
   * returns an empty sequence without touching the database.
   */
  def executeImport(message: JsValue): Seq[Int] = {
    message.validate[JobParameters].fold(
      errors => {
        print(errors)
        LogUtil.error(s"Error validate Json to execute ERA5 integration :\n" + JsError.toJson(errors).toString)
        Seq()
      },
      jobParameters => {
        implicit val jobExecutionId: Long = jobParameters.jobExecutionId
        val user: String = jobParameters.user.get
        val filters = JobUtil.getFilters(jobParameters, jobExecutionId, JobLogUtil, new ERA5Filter, false)
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Fetching stations...", "")
        // Loaded once into a mutable buffer; stations created below are appended, so a later city
        // that resolves to the same coordinate code reuses them instead of creating another.
        val allPluvios = pluviometerDao.getAll().toBuffer
        val stationsWithReplicas = filters.cities.flatMap(cityCode => {
          // takePrincipal defaults to true when absent; attempt starts at 1, which lets
          // getCityStationsCoordinates make three tries.
          val coords = getCityStationsCoordinates(cityCode, filters.takePrincipal.getOrElse(true), 1)

          coords.zipWithIndex.map({case (c, idx) =>
            // Matching is by code only: a cell at x=2.5, y=48.0 matches any existing pluviometer
            // whose code is "X2.5Y48".
            allPluvios.find(p => p.code.getOrElse("") == getCoordsCode(c.x, c.y)).getOrElse({

              // The name suffix is the 1-based position of the cell in the city's list, so the
              // second cell gets "_2".
              val newStation = new Pluviometer(0, Some("ERA5 " + c.name + "_" + (idx +1)), Some(new DateTime),
                x = Some(c.x), y = Some(c.y), typeId = Some(16), cityCode = Some(cityCode),
                code = Some(getCoordsCode(c.x, c.y)), jobId = Some(jobExecutionId.toInt), user = Some(user),
                updateDate = Some(new DateTime))
              val (_, id) = pluviometerDao.create(PluviometerWithLinks(newStation))
              JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"Station ${newStation.name.get} created", newStation.code.get)
              // The station was built with id 0, so the copy takes the id returned by create.
              val newWithId = newStation.copy(id = id.toInt)
              allPluvios.append(newWithId)
              newWithId
            })
          })
        })

        // Several cities can resolve to the same weather cell: keep one station per code
        val stations = AlgoUtil.uniqBy(stationsWithReplicas, (s: Pluviometer) => s.code.get)
        JobLogUtil.log(jobExecutionId, JobState.INFO, s"Begin update of ${stations.length} stations", "")
        // A data type is imported only when its flag is true and its type id is set; the types run
        // in the order rain, temperature, radiation, etp, each over all stations.
        if (filters.rain.contains(true) && filters.rainDt.nonEmpty) {
          importDataType("rain", filters.rainDt.get, stations, filters, user)
        }

        if (filters.temperature.contains(true) && filters.temperatureDt.nonEmpty) {
          importDataType("temperature", filters.temperatureDt.get, stations, filters, user)
        }

        if (filters.radiation.contains(true) && filters.radiationDt.nonEmpty) {
          importDataType("radiation", filters.radiationDt.get, stations, filters, user)
        }

        if (filters.etp.contains(true) && filters.etpDt.nonEmpty) {
          importDataType("etp", filters.etpDt.get, stations, filters, user)
        }

        // The comma-joined ids are logged under the STATION_IDS state before being returned.
        JobLogUtil.log(jobExecutionId, JobState.STATION_IDS, stations.map(_.id) mkString ",", "")
        stations.map(_.id)
      }
    )
  }

  def importDataType(dtName: String, typeId: Int, stations: Seq[Pluviometer],
    filters: ERA5Filter, user: String)(implicit jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.INFO, s"Integrating $dtName...", "")
    stations.foreach(s => {
      // An explicit start date in the filters wins. Otherwise REPLACE_HISTO restarts from
      // defaultDate, and any other mode resumes from the last stored date for this station and
      // type id, falling back to defaultDate.
      val startDate = filters.startDate.getOrElse(filters.importMode match {
        case Some(ImportMode.REPLACE_HISTO) => defaultDate
        case _ => QuavoTroDao.getLastDateByStation(StationTypeUtil.PLUVIOMETRY, typeId, s.id).getOrElse(defaultDate)
      })
      val measures = getMeasures(s, filters.daily.getOrElse(false), dtName, Some(startDate), filters.endDate)
      if (measures.nonEmpty) {
        JobLogUtil.log(jobExecutionId, JobState.INFO, s"${measures.length} measures fetched. Integration to DB...",
          s.code.get)
        // Measures are turned into generic data tagged with the type id and imported with the
        // filter's import mode; the returned count is logged.
        val res = QuavoTroDao.importPluviometry(s.id.toString, s.code.get, user, jobExecutionId,
          measures.map(m => m.toGenericData(typeId)), Some(ImportOptions(importMode = filters.importMode)))
        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"$res measures imported.", s.code.get)
      } else {
        JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, s"no new measures.", s.code.get)
      }
    })
  }

  /**
   * Builds the station code from the coordinates, dropping a trailing ".0": x=3.0, y=45.25 gives
   * "X3Y45.25".
   */
  def getCoordsCode(x: Double, y: Double) = "X" + x.toString.stripSuffix(".0") + "Y" + y.toString.stripSuffix(".0")

  def getCityStationsCoordinates(cityCode: String, takePrincipal: Boolean, attempt: Int)
    (implicit jobExecutionId: Long): Seq[ERA5Coordinates] = {
    var url = "https://aqua6bo.example/data/climatic/era5/stations?code=" + cityCode

    url += "&takePrincipal=" + takePrincipal

    // An exception or an empty response counts as a failure. Attempts 1 and 2 wait 10 seconds and
    // recurse with attempt+1; the third logs an error and returns an empty list, so that city adds
    // no stations.
    Try(WSUtil.getWithAuth[Seq[ERA5Coordinates]](url, 4)).toOption.flatten match {
      case None => if (attempt == 3) {
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "3 attempt failed : Error while fetching stations with city code : " + cityCode, cityCode)
        Seq()
      } else {
        JobLogUtil.log(jobExecutionId, JobState.INFO, s"Attempt $attempt failed, waiting 10s : Error while fetching stations with city code : " + cityCode, cityCode)
        Thread.sleep(10 * 1000) // wait 10s before retrying
        getCityStationsCoordinates(cityCode, takePrincipal, attempt+1)
      }
      case Some(coords) => coords
    }

  }

  /**
   * Posts the station's coordinates, data type, daily flag and optional date bounds as JSON; the
   * dates are written with the optional datetime format.
   */
  def getMeasures(station: Pluviometer, daily: Boolean, dataType: String, startDate: Option[DateTime], endDate: Option[DateTime])
                 (implicit jobExecutionId: Long): Seq[DateValueMeasure] = {
    val url = "https://aqua6bo.example/data/climatic/era5/measures"
    val body = Json.obj(
      "x" -> station.x,
      "y" -> station.y,
      "dataType" -> dataType,
      "daily" -> daily,
      "startDate" -> Json.toJsFieldJsValueWrapper(startDate)(DateTimeFormatUtil.datetimeFormatOpt),
      "endDate" -> Json.toJsFieldJsValueWrapper(endDate)(DateTimeFormatUtil.datetimeFormatOpt)
    ).toString()
    // A missing result logs the URL and body used and yields an empty sequence, which
    // importDataType logs as nothing to do.
    WSUtil.postAqua6BO[Seq[DateValueMeasure]](url, body) match {
      case None =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while fetching measures", station.code.get)
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Url used : " + url, station.code.get)
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "body used : " + body, station.code.get)
        Seq()
      case Some(measures) => measures
    }
  }
}
