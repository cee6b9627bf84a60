package model

import Quality.edilabo.model.EdilaboParameters
import Quality.rsde.model.RsdeParameters
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
  * Default values used during the import process
  * if the file doesn't specify some information
  *
  * @param sampler Préleveur
  * @param producer Producteur
  * @param labo Laboratoire
  * @param support Support
  * @param fraction Fraction
  * @param status Statut
  * @param qualification Qualification
  * @param determiner Determinateur
  * @param contactPrev Determinateur prelevement
  * @param contactDeterminateur Determinateur analyse
  * @param method Methode de fractionnement
  * @param stationCodePrefix Prefix pour les code stations
  */
case class ImportQualityDefaultValue(sampler: Option[Int] = None,
                                     producer: Option[Int] = None,
                                     labo: Option[Int] = None,
                                     support: Option[Int] = None,
                                     fraction: Option[Int] = None,
                                     status: Option[Int] = None,
                                     qualification: Option[Int] = None,
                                     determiner: Option[Int] = None,
                                     contactPrev: Option[Int] = None,
                                     contactDeterminateur: Option[Int] = None,
                                     method: Option[Int] = None,
                                     stationCodePrefix: Option[String] = None)

object ImportQualityDefaultValue {

  /**
   * Copies only seven fields from the EDILABO parameters. determiner, contactPrev,
   * contactDeterminateur, method and stationCodePrefix always stay None here.
   */
  def parseFromEDILABOParameters(param: EdilaboParameters) =
    ImportQualityDefaultValue(
      sampler = param.sampler,
      producer = param.producer,
      labo = param.labo,
      support = param.support,
      fraction = param.fraction,
      status = param.status,
      qualification = param.qualification
    )

  /**
   * Same seven-field mapping as parseFromEDILABOParameters, so both importers fill the same
   * defaults. A field added to one mapping should be added to the other.
   */
  def parseFromRsdeParameters(param: RsdeParameters) =
    ImportQualityDefaultValue(
      sampler = param.sampler,
      producer = param.producer,
      labo = param.labo,
      support = param.support,
      fraction = param.fraction,
      status = param.status,
      qualification = param.qualification
    )

  /**
   * Serves both reading and writing. The imported Encoders.encoder supplies the field-name encoder
   * that Jsonx needs. A missing Option field reads as None.
   */
  implicit val jsonReads: Format[ImportQualityDefaultValue] = Jsonx.formatCaseClass[ImportQualityDefaultValue]
}
