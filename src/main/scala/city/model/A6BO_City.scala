/*
 * Holds one city record read from JSON and turns it into the referential's city types: a new
 * CityInput to insert, or an updated copy of an existing City.
 */
package city.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.referentials.city.domain.CityInput
import fr.aquasys.daeau.referentials.city.model.City
import play.api.libs.json.Reads

case class A6BO_City (cityCode: String,
                     cityName: Option[String] = None,
                     departmentCode: Option[String] = None,
                     departmentName: Option[String] = None,
                     districtCode: Option[String] = None,
                     districtName: Option[String] = None,
                     xCoodinates: Double,
                     yCoodinates: Double,
                     area: Option[Double] = None,
                     population: Option[Int] = None) {
  /**
   * Maps cityCode to code and wraps both coordinates in Some; district fields are not carried
   * over, and projection is always 16.
   */
  def insert (): CityInput =
    CityInput(code = cityCode, name = cityName, departmentNumber = departmentCode, area = area, x = Some(xCoodinates), y = Some(yCoodinates), projection = Some(16), population = population)

  /**
   * Keeps the old code and any fields not listed, but overwrites name, department, area and
   * population even when they are None here.
   */
  def update (old: City): City =
    old.copy(name = cityName, departmentNumber = departmentCode, area = area, x = Some(xCoodinates), y = Some(yCoodinates), projection = Some(16), population = population)
}

object A6BO_City {
  implicit val readC: Reads[CommonShape] = Jsonx.formatCaseClass[CommonShape]
  implicit val read: Reads[A6BO_City] = Jsonx.formatCaseClass[A6BO_City]
  /**
   * Decodes a JSON array element by element with read, so one invalid element fails the whole
   * sequence.
   */
  implicit val reads: Reads[Seq[A6BO_City]] = Reads.seq(read)
}
