/*
 * Describes a station record decoded from JSON, where every field is optional, and turns it into a
 * smaller BHStation. The companion's Reads decode one object, and readsSeq decodes a JSON array of
 * them. The decoded value then feeds toBHStation, which keeps only the code, naming, town,
 * coordinate, projection, date and type fields.
 */
package ixtedor.domain

import ai.x.play.json.Jsonx
import ixtedor.domain.banqueHydro.BHStation
import org.joda.time.DateTime
import play.api.libs.json.Reads

/**
 * stationCode is the only parameter without a default, so code that builds this class must name
 * it, even though None is accepted.
 */
case class IxtedorStationInput(
                              stationName: Option[String]=None,
                              stationCode: Option[String],
                              stationLabel: Option[String]=None,
                              stationType: Option[String]=None,
                              xPosition: Option[Int]=None,
                              yPosition: Option[Int]=None,
                              projectionCode: Option[Int]=None,
                              xCoordinate: Option[Double]=None,
                              yCoordinate: Option[Double]=None,
                              localInfluence: Option[Int]=None,
                              comment: Option[String]=None,
                              altitude: Option[Double]=None,
                              altimetricCode: Option[Int]=None,
                              cityCode: Option[String]=None,
                              cityName: Option[String]=None,
                              departmentCode: Option[String]=None,
                              departmentName: Option[String]=None,
                              regionCode: Option[String]=None,
                              regionName: Option[String]=None,
                              watercourseCode: Option[String]=None,
                              watercourseLabel: Option[String]=None,
                              watercourseURI: Option[String]=None,
                              description: Option[String]=None,
                              updateDate: Option[DateTime]=None,
                              openDate: Option[DateTime]=None,
                              closeDate: Option[DateTime]=None,
                              firstMeasureDate: Option[DateTime]=None,
                              // Partie prétraitements
                              localInfluenceComment: Option[String]=None,
                              systemCode: Option[Int]=None,
                              dataQualification: Option[Int]=None,
                              purposeCode: Option[Int]=None,
                              lawContextType: Option[Int]=None,
                              lawType :Option[Int]=None,
                              sandreCode: Option[Seq[String]]=None,

                              beginRefAltiDate  : Option[DateTime]=None,
                              endRefAltiDate    : Option[DateTime]=None,
                              updateRefAltiDate : Option[DateTime]=None,

                              //Partie data management

                              state : Option[Boolean]=None,
                              error : Option[Int]=None,
                              manager : Option[String]=None,
                              jobExecutionId: Option[Long]=None,
                              typeStation: Option[Int]=None

                             ) {
  /**
   * Copies eleven fields into a BHStation and drops the rest, including the pre-processing and
   * data-management groups.
   */
  def toBHStation(): BHStation={
    // stationCode must be Some, or .get throws NoSuchElementException; cityCode must parse as an
    // Int when present, so "75056" gives 75056 while "2A004" throws NumberFormatException.
    BHStation(
      code = this.stationCode.get ,
      name = this.stationName,
      comment= this.comment ,
      townCode= this.cityCode.map(_.toInt) ,
      townName= this.cityName ,
      x= this.xCoordinate ,
      y= this.yCoordinate,
      projection= this.projectionCode ,
      startDate= this.openDate ,
      endDate= this.closeDate ,
      typeStation= this.typeStation
    )
  }
}

object IxtedorStationInput  {
  
  import fr.aquasys.utils.DateTimeFormatUtil._
  import ai.x.play.json.Encoders._

  /**
   * Jsonx builds the codec for a case class with more than 22 fields, past the play-json macro
   * limit; the wildcard imports above supply implicits it resolves.
   */
  implicit val reads: Reads[IxtedorStationInput] = Jsonx.formatCaseClass[IxtedorStationInput]

  /**
   * Decodes a JSON array with the reads above; any element that fails makes the whole result a
   * JsError.
   */
  val readsSeq = Reads.seq[IxtedorStationInput](reads)
}
