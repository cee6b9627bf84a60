/*
 * Synchronises the local city referential with remote city data for a given code. handleCity looks
 * up one code through Aqua6boCityDao and updates the matching local city or creates it, falling
 * back to a placeholder city when the lookup fails. handleCities does the same for a list of codes
 * through the CityAPI client, using insert and update to map each fetched City onto local records.
 * Failures are reported through ErrorUtil, and progress is logged through the implicit JobLogUtil
 * under the implicit job execution id.
 */
package city.utils

import city.dao.Aqua6boCityDao
import city.model.A6BO_City
import util.Aqua6BOClient.CityAPI
import fr.aquasys.aqua6bo.models.city.City
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.referentials.city.domain.CityInput
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.city.model.CityWithLinks
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import util.ErrorUtil

import scala.util.{Failure, Success, Try}

object CityUtils {
  /**
   * Returns Some(city) only when the remote lookup succeeded and the local update or insert went
   * through. Every other path returns None, including a successful placeholder insert.
   */
  def handleCity(code: String, LogUtil: LogUtil)(implicit jobExecutionId: Long, cityDao: CityDao,
                                                 aqua6boCityDao: Aqua6boCityDao, jobLogUtil: JobLogUtil): Option[A6BO_City] = {
    aqua6boCityDao.get(code, 3) match {
      // When the remote lookup fails, an existing local city is left untouched, and only an
      // unknown code gets a placeholder.
      case Failure(exception) => println(exception)
        cityDao.get(code) match {
          case Some(_) => None
          case None =>
            // placeholder city, only the code and a bracketed name are known
            val city = new CityInput(code, Some(s"<$code>"))

            Try(cityDao.create(city)) match {
              case Failure(exception) =>
                ErrorUtil.error(s"Error inserting city : $code : ${exception.getMessage}", Some(exception), code, LogUtil)
                None
              case Success(_) =>
                jobLogUtil.log(jobExecutionId, JobState.INFO, s"Inserted city : $code", code)
                None
            }
        }
      case Success(city) =>
        cityDao.get(city.cityCode) match {
          // The fetched A6BO_City is applied through its update method to the stored record, which
          // toCity first converts from CityWithLinks.
          case Some(x) => Try(cityDao.update(city.update(CityWithLinks.toCity(x)))) match {
            case Failure(exception) =>
              ErrorUtil.error(s"Error updating city : ${city.cityCode} : ${exception.getMessage}", Some(exception), city.cityCode, LogUtil)
              None
            case Success(_) =>
              Some(city)
          }
          case None => Try(cityDao.create(city.insert())) match {
            case Failure(exception) =>
              ErrorUtil.error(s"Error inserting city : ${city.cityCode} : ${exception.getMessage}", Some(exception), city.cityCode, LogUtil)
              None
            case Success(_) =>
              jobLogUtil.log(jobExecutionId, JobState.INFO, s"Inserted city : ${city.cityCode}", city.cityCode)
              Some(city)
          }
        }
    }
  }

  /**
   * Results are only logged, never returned. distinct stops a code from being fetched or written
   * twice: Seq("A", "B", "A") makes two client calls.
   */
  def handleCities(codes: Seq[String], LogUtil: LogUtil)
                  (implicit jobExecutionId: Long, cityDao: CityDao, client: CityAPI,
                   jobLogUtil: JobLogUtil): Unit = {
    codes.distinct.foreach(code => {
      // The logURL callback lets the client record each URL it calls as an INFO entry under this
      // code.
      client.get(code, Some(logURL(code))) match {
        case Failure(exception) =>
          ErrorUtil.error(s"Error getting city : $code : ${exception.getMessage}", Some(exception), code, LogUtil)

        case Success(opt) => opt match {
          // A successful call that finds no city only logs a warning and writes nothing.
          case None => jobLogUtil.log(jobExecutionId, JobState.WARNING, s"Cannot found city $code", code)
          case Some(city) =>
            cityDao.get(city.code) match {
              // Unlike the insert path, a successful update writes no job log entry.
              case Some(x) => Try(cityDao.update(update(CityWithLinks.toCity(x), city))) match {
                case Failure(exception) =>
                  ErrorUtil.error(s"Error updating city : ${city.code} : ${exception.getMessage}", Some(exception), city.code, LogUtil)
                case Success(_) =>
              }
              case None => Try(cityDao.create(insert(city))) match {
                case Failure(exception) =>
                  ErrorUtil.error(s"Error inserting city : ${city.code} : ${exception.getMessage}", Some(exception), city.code, LogUtil)
                case Success(_) =>
              }
            }
        }
      }
    })
  }

  /**
   * Curried so the implicit job id and logger are bound once, giving a callback that takes only
   * the URL.
   */
  def logURL(code: String)(implicit jobExecutionId: Long, jobLogUtil: JobLogUtil): String => Unit = {
    url: String => jobLogUtil.log(jobExecutionId, JobState.INFO, s"Call : $url", code)
  }

  /**
   * delimitationCode is always set to 16.0, and population is passed through unchanged.
   */
  def insert(city: City): CityInput = {
    CityInput(city.code, Some(city.name), departmentCode = Some(city.departmentCode), surface = Some(city.surface),
      lng = Some(city.center.coordinates.lng), lat = Some(city.center.coordinates.lat), delimitationCode = Some(16.0),
      population = city.population)
  }

  /**
   * Fields not listed here, including the code, keep their stored values. Name, department,
   * surface, coordinates, delimitation code and population are overwritten with the fetched
   * values.
   */
  def update(old: fr.aquasys.daeau.referentials.city.model.City, city: City): fr.aquasys.daeau.referentials.city.model.City = {
    old.copy(name = Some(city.name), departmentCode = Some(city.departmentCode), surface = Some(city.surface),
      lng = Some(city.center.coordinates.lng), lat = Some(city.center.coordinates.lat), delimitationCode = Some(16.0),
      population = city.population)
  }
}
